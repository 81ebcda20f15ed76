/*
 * Holds process-wide state: a static reference to itself set in onCreate, the sync and auto-play
 * observers, a lazily built AppComponent and the purchase flags. Theme and list size are read from
 * the default preferences on each call, where they are stored as strings and parsed to ints.
 * initTheme applies the theme to an activity, and the activities here call it before
 * super.onCreate. The Dropbox token is cached in preferences the first time Dropbox's Auth returns
 * one. The feature getters report false until updatePurchaseInfo has run.
 */
package com.app.slh;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.app.slh.Observers.AutoPlayObserver;
import com.app.slh.Observers.SyncObserver;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.utility.SystemUtil;
import com.dropbox.core.android.Auth;

import java.util.Map;

public class MyApplication extends Application {

    /**
     * Preference key under which the Dropbox token is cached.
     */
    private static final String DROPBOX_TOKEN = "dropbox_access_token";

    /**
     * Both flags stay false until updatePurchaseInfo runs.
     */
    private boolean mIsSetlistFeaturesEnabled = false;
    private boolean mIsLyricsFeaturesEnabled = false;
    private final SyncObserver mSyncObserver = new SyncObserver();
    private final AutoPlayObserver mAutoPlayObserver = new AutoPlayObserver();
    private AppComponent mComponent;

    /**
     * Null until onCreate runs.
     */
    private static MyApplication sInstance;

    /**
     * The running application, for code that is handed no Context (DropboxClientFactory).
     */
    public static MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * The storage root the app keeps its folders in, without a trailing slash.
     */
    public static String getSetlistHelperDirectory(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static AppComponent component(Context context) {
        // Reaches this class through the application context, so any Context of the app works. The
        // component is built on first use and shared afterwards.
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (app.mComponent == null) {
            app.mComponent = new AppComponent();
        }
        return app.mComponent;
    }

    public Map<String, String> getAllStorageLocations() {
        return SystemUtil.getAllStorageLocations(this);
    }

    /**
     * The Dropbox token, kept once Dropbox's sign-in hands it over; null while Dropbox is not linked.
     */
    public static String getAccessToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString(DROPBOX_TOKEN, null);
        // Auth is asked only when nothing is cached. Once a token is stored, the stored one is
        // returned from then on.
        if (token == null) {
            token = Auth.getOAuth2Token();
            if (token != null)
                prefs.edit().putString(DROPBOX_TOKEN, token).apply();
        }
        return token;
    }

    public int getTheTheme() {
        // The preference holds the number as a string and defaults to the light theme's value.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("theme", String.valueOf(Consts.THEME_LIGHT)));
    }

    public int getTheListSize() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("list_size", String.valueOf(Consts.LIST_SIZE_MEDIUM)));
    }

    public void initTheme(Activity activity) {
        // Only THEME_DARK selects the dark style; every other value gets AppTheme.
        activity.setTheme(getTheTheme() == Consts.THEME_DARK ? R.style.AppThemeDark : R.style.AppTheme);
    }

    public SyncObserver getSyncObserver() {
        return mSyncObserver;
    }

    public AutoPlayObserver getAutoPlayObserver() {
        return mAutoPlayObserver;
    }

    public boolean getIsSetlistFeaturesEnabled() {
        return mIsSetlistFeaturesEnabled;
    }

    public boolean getIsLyricsFeaturesEnabled() {
        return mIsLyricsFeaturesEnabled;
    }

    /**
     * Reads the purchased table: the "setlist" product unlocks the setlist features, an override
     * unlocks everything. Without a purchased or override row the app is unpaid.
     */
    public void updatePurchaseInfo() {
        // Both flags start false on each call, so a row that has since gone no longer enables its
        // feature.
        boolean setlist = false, lyrics = false;
        Cursor cursor = getContentResolver().query(PurchaseProvider.CONTENT_URI,
                PurchaseProvider.PURCHASED_COLUMNS, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                // The state column holds a PurchaseState ordinal.
                if (state == Consts.PurchaseState.OVERRIDE_PURCHASE.ordinal()) {
                    // An override is the only row that turns on the lyrics features; it turns on
                    // the setlist features as well.
                    setlist = lyrics = true;
                } else if (state == Consts.PurchaseState.PURCHASED.ordinal()
                        && "setlist".equals(cursor.getString(cursor.getColumnIndexOrThrow("productId")))) {
                    setlist = true;
                }
            }
            cursor.close();
        }
        mIsSetlistFeaturesEnabled = setlist;
        mIsLyricsFeaturesEnabled = lyrics;
    }
}
