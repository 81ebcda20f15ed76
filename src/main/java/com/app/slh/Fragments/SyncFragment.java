/*
 * Runs the sync screen. It reads the saved user name, login state and help flag from the default
 * shared preferences. It then shows either the login and register buttons or a start-sync button,
 * and hands the sync to SyncService. The login and register activities are started for a result,
 * and onActivityResult turns the returned token and lifetime into an expiration date for
 * completeLogin. Sync progress arrives through the application's SyncObserver and is appended to
 * the info text on the UI thread, while SyncHandler reports a failed sync with a toast. Most
 * methods use the activity, views and handler that onCreateView assigns, so they rely on it having
 * run.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.Observers.SyncObserver;
import com.app.slh.R;
import com.app.slh.UserLoginActivity;
import com.app.slh.UserRegisterActivity;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.services.SyncService;
import com.app.slh.utility.ObscuredSharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class SyncFragment extends Fragment implements INavDrawerFragment, Observer {
    String mCurrentUserName;
    /**
     * Starts out from token expiry in getPreferences, is changed by saveLogin and logout, and is
     * the flag setControlVisibility branches on.
     */
    Boolean mIsLoggedIn;
    Button mLoginButton;
    MainActivity mMainActivity;
    Button mRegisterButton;
    /**
     * Holds the "synchelp" preference, defaulting to "no"; stopShowingSyncHelpMessage writes
     * "yes".
     */
    String mShowSyncHelp;
    TextView mStartSyncMessage;
    View mStartSyncSection;
    Button mSyncButton;
    /**
     * Passed to SyncService.syncSetlist so the sync result comes back as a Message.
     */
    private SyncHandler mSyncHandler;
    TextView mSyncInfo;
    SyncObserver mSyncObserver;
    View mSyncScrollView;
    MyApplication myApplication;

    /**
     * If any step throws, the info text shows a login error and the fields not yet reached keep
     * their earlier values.
     */
    private void getPreferences() {
        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
            this.mCurrentUserName = sharedPreferences.getString("username", "");
            // Logged in means the stored token has not expired; a stored user name alone does not
            // count.
            this.mIsLoggedIn = !SyncService.isTokenExpired(this.mMainActivity.getApplicationContext());
            this.mShowSyncHelp = sharedPreferences.getString("synchelp", "no");
        } catch (Exception ex) {
            this.mSyncInfo.setText(R.string.could_not_login_sync);
        }
    }

    public static SyncFragment newInstance() {
        return new SyncFragment();
    }

    /**
     * Does nothing when logged out or when the sync service is already running, so a second tap
     * does not start a second sync.
     */
    private void startSync() {
        if (!this.mIsLoggedIn || SyncService.isMyServiceRunning(this.mMainActivity)) {
            return;
        }
        SyncService.syncSetlist(this.mMainActivity, false, mSyncHandler);
    }

    /**
     * When no user name is stored, or the same user logs in again, the login is saved and a sync
     * starts at once. A different user gets a yes/no dialog. Yes deletes every local item through
     * SetlistHelperDatabase before saving and syncing, so the new account starts from an empty
     * local database. No calls logout, which clears the token. Exceptions are only logged.
     */
    public void completeLogin(String username, String access_token, Date expiration) {
        Context context;
        try {
            context = mMainActivity;

            new ObscuredSharedPreferences(
                    mMainActivity.getApplicationContext(), mMainActivity.getSharedPreferences("slhprefs", Context.MODE_PRIVATE));

            // mCurrentUserName is read in getPreferences with default "", so a first login has
            // length 0 and skips the dialog.
            if (mCurrentUserName.length() == 0 || mCurrentUserName.equals(username)) {
               saveLogin(username, access_token, expiration, context);
                mIsLoggedIn = true;
                startSync();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.newuseralert, username)).setTitle(context.getString(R.string.login)).setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SetlistHelperDatabase.deleteAllItems(context.getContentResolver());
                    saveLogin(username, access_token, expiration,context);
                    startSync();
                }
            }).setNegativeButton(context.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    logout();
                }
            });
            // show returns at once; saving and syncing happen later, in the button callbacks.
            builder.create().show();
        } catch (Exception e) {
            Log.e("syncSetlist", String.format("Could not get prefernces. Error:%s", e.getMessage()));
        }
    }


    public void createOptionsMenu(Menu menu, MenuInflater menuInflater, Boolean isLightTheme) {

        // The logout and account items are added only while the token is unexpired.
        if (!SyncService.isTokenExpired(mMainActivity.getApplicationContext())) {
            menu.add(0, R.id.menu_logout_sync, 0, R.string.logout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.id.menu_accounts, 0, R.string.accounts);
        }
    }

    /**
     * Clears the token and writes 0 as the expiration, but keeps the stored user name. A later
     * login under another name therefore still reaches the confirm dialog in completeLogin.
     */
    public void logout() {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(mMainActivity.getApplicationContext());
            prefs.edit().putString("access_token", "").apply();
            prefs.edit().putLong("expriationDate", 0).apply();
            mIsLoggedIn = false;
            mSyncInfo.setText("");
            mStartSyncMessage.setText("");
            setControlVisibility();
        } catch (Exception e) {
            Toast.makeText(mMainActivity, "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@example.com if you continue to have problems.", Toast.LENGTH_LONG).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login and register result codes are treated as a finished login; any other result leaves
        // the screen unchanged.
        if (resultCode == UserLoginActivity.USER_LOGIN || resultCode == UserRegisterActivity.USER_REGISTER) {
            Bundle extras = data.getExtras();
            String username = extras.getString("username");
            String access_token = extras.getString("access_token");
            // expires_in is a count of seconds sent as a string, defaulting to "0"; a non-numeric
            // value makes Integer.parseInt throw.
            String expires_in = extras.getString("expires_in", "0");
            Calendar calendar = Calendar.getInstance();
            // Field 13 is Calendar.SECOND, so with expires_in "3600" the expiration is one hour
            // after now.
            calendar.add(13, Integer.parseInt(expires_in));
            // The start controls are hidden here because completeLogin saves the login and starts
            // the sync without showing them again.
            this.mSyncInfo.setText(getString(R.string.successful_login));
            this.mSyncButton.setVisibility(View.GONE);
            this.mLoginButton.setVisibility(View.GONE);
            this.mRegisterButton.setVisibility(View.GONE);
            this.mStartSyncMessage.setVisibility(View.GONE);
            completeLogin(username, access_token, calendar.getTime());
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.sync_fragment, container, false);
        this.mMainActivity = (MainActivity) getActivity();
        // Created here because it holds the activity, which is only known once the fragment is
        // attached.
        this.mSyncHandler = new SyncHandler(mMainActivity);
        this.mSyncInfo = (TextView) layout.findViewById(R.id.text_sync_info);
        this.mSyncScrollView = layout.findViewById(R.id.sync_scroll_view);
        this.mStartSyncSection = layout.findViewById(R.id.start_sync_section);
        this.mStartSyncMessage = (TextView) layout.findViewById(R.id.start_sync_message);
        this.mSyncButton = (Button) layout.findViewById(R.id.start_sync_button);
        this.mLoginButton = (Button) layout.findViewById(R.id.login_button);
        this.mRegisterButton = (Button) layout.findViewById(R.id.register_button);
        this.myApplication = (MyApplication) this.mMainActivity.getApplication();
        this.mSyncObserver = this.myApplication.getSyncObserver();
        this.mSyncObserver.addObserver(this);
        // Must come before setControlVisibility, which reads mIsLoggedIn, mCurrentUserName and
        // mShowSyncHelp.
        getPreferences();
        setControlVisibility();
        this.mLoginButton.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {
                Intent intent = new Intent(SyncFragment.this.mMainActivity.getApplicationContext(), UserLoginActivity.class);
                // Both buttons use request code 0; onActivityResult tells login and register apart
                // by result code instead.
                SyncFragment.this.startActivityForResult(intent, 0);
            }
        });
        this.mRegisterButton.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {
                Intent intent = new Intent(SyncFragment.this.mMainActivity.getApplicationContext(), UserRegisterActivity.class);
                SyncFragment.this.startActivityForResult(intent, 0);
            }
        });
        this.mSyncButton.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {
                // Swaps the start section for the scrolling progress area before the sync begins.
                SyncFragment.this.mSyncScrollView.setVisibility(View.VISIBLE);
                SyncFragment.this.mStartSyncSection.setVisibility(View.GONE);
                SyncFragment.this.mStartSyncMessage.setVisibility(View.GONE);
                SyncFragment.this.startSync();
            }
        });

        return layout;

    }

    /**
     * onCreateView adds this fragment to the SyncObserver again each time its view is created.
     */
    public void onDestroyView() {
        super.onDestroyView();
        this.mSyncObserver.deleteObserver(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_logout_sync) {
           logout();
        }
        // Returns true for every item, not only for logout.
        return true;
    }

    /**
     * Writes the token, the expiration in epoch milliseconds and the user name in one apply. It
     * also updates the in-memory fields, so the next completeLogin check and setControlVisibility
     * see the new user.
     */
    public void saveLogin(String username, String access_token, Date expiration, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("access_token", access_token);
        editor.putLong("expriationDate", expiration.getTime());
        editor.putString("username", username);
        this.mCurrentUserName = username;
        this.mIsLoggedIn = true;
        editor.apply();
    }

    /**
     * When logged in, only the sync button and the "logged in as" message are shown. When logged
     * out, the login button is always shown, while the register button and the description text
     * appear only while the help flag is still "no".
     */
    public void setControlVisibility() {

        if (mIsLoggedIn) {

            mSyncButton.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.GONE);
            mRegisterButton.setVisibility(View.GONE);
            mStartSyncMessage.setVisibility(View.VISIBLE);
            if (mCurrentUserName.length() != 0) {
                mStartSyncMessage.setText(String.format(getString(R.string.logged_in_as), mCurrentUserName));
            }
        } else {
            this.mSyncButton.setVisibility(View.GONE);
            this.mLoginButton.setVisibility(View.VISIBLE);
            if (this.mShowSyncHelp.equals("no")) {
                this.mStartSyncMessage.setText(getString(R.string.sync_description));
                this.mRegisterButton.setVisibility(View.VISIBLE);
                return;
            }
            this.mRegisterButton.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is only read into mShowSyncHelp by getPreferences, so the change shows once the
     * view is created again.
     */
    public void stopShowingSyncHelpMessage() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.mMainActivity).edit();
        editor.putString("synchelp", "yes");
        editor.apply();
    }

    /**
     * The observer may notify from another thread, so the append is posted with runOnUiThread.
     * Each call adds the observer's current value, so the info text builds up a running log.
     */
    public void update(Observable o, Object arg) {
        this.mMainActivity.runOnUiThread(new Runnable() {


            public void run() {
                SyncFragment.this.mSyncInfo.append(SyncFragment.this.mSyncObserver.getValue());
            }
        });
    }

    /**
     * Static, and holding the activity weakly, so a pending message does not keep a destroyed
     * activity alive.
     */
    private static class SyncHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        SyncHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            if (activity != null) {
                Object obj = msg.obj;
                // A toast appears when arg1 is not RESULT_OK or no payload is attached; a
                // successful result shows nothing.
                if (msg.arg1 != Activity.RESULT_OK || obj == null) {
                    Toast.makeText(activity, activity.getString(R.string.badsync), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
