/*
 * Runs a full sync cycle against a local sync server started for each test. The server's base URL
 * goes into the sync_server_url preference before the activity starts, and the server stops after
 * the test. The test registers and logs in through the web helper to get a token, hands that token
 * to the Sync screen as the login activity's result, and then runs the started sync service. A
 * first sync uploads a local song and the lyric style colours; after the local data is wiped, a
 * second sync restores them. The account screen and logout are then reached through the Sync
 * screen's menu.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.slh.Fragments.Accounts;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Song;
import com.app.slh.services.SyncService;
import com.app.slh.web.WebHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syncserver.SyncServer;

/** Jobs 25-27: log in on the Sync screen, sync both ways, see the account, log out. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; baseUrl then reports where it listens.
        server = SyncServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("sync_server_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Drawer row 5 is the Sync screen; the idle lets its fragment attach before the test looks up
     * its views.
     */
    private static MainActivity openSync(MainActivity activity) throws Exception {
        ((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, 5, 5);
        StartTest.idle(activity);
        return activity;
    }

    /**
     * The service is run by hand because Robolectric only records the start; the wait ends when
     * the info text contains the app's sync-successful string, and times out after about 10 s.
     */
    private static void waitForSync(MainActivity activity) throws Exception {
        StartTest.runStartedService(SyncService.class);
        String done = activity.getString(R.string.sync_successful);
        StartTest.waitFor(() -> ((TextView) activity.findViewById(R.id.text_sync_info)).getText().toString().contains(done));
    }

    @Test
    public void syncUploadsThenRestoresTheSongs() throws Exception {
        WebHelper.registerUser(RuntimeEnvironment.getApplication(), "ann@example.com", "ann", "Secret1", "device", true);
        // The JSON response holds the access token and its expiry, which the login result below
        // carries.
        JSONObject token = new JSONObject(WebHelper.loginUser(RuntimeEnvironment.getApplication(), "ann", "Secret1", "device", "", false, true));
        MainActivity activity = openSync(StartTest.start());
        // the lyric styles of this device go to the cloud with the first sync
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // These four colour keys are what the second sync is checked to bring back.
        prefs.edit().putString("print_songpart_font_color", "#444444").putString("print_songchords_font_color", "#333333")
                .putString("print_songtitle_font_color", "#111111").putString("print_songtitle_font_background_color", "#222222").commit();
        // the samples stay on the device; a song of the user's own goes to the cloud
        SongDBAdapter.insertSong(activity.getContentResolver(), new Song(-1L, "My Song", 0L, -1L, -1L, 100L, 200L, "",
                0L, "[C]la la", "ann", 0L, "C", -1L, DateConverter.getCurrentUTCDate()));

        // the login screen answers the Sync screen; the login then syncs at once
        activity.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        // 2008 is the request code the Sync screen expects from the login activity; the result
        // carries the user name, access token and expiry, and receiving it starts a sync.
        shadowOf(activity).receiveResult(login, 2008, new Intent().putExtra("username", "ann")
                .putExtra("access_token", token.getString("access_token")).putExtra("expires_in", token.getString("expires_in")));
        waitForSync(activity);
        // A positive cloud id shows the song reached the server.
        assertTrue(SongDBAdapter.getSongFromName(activity.getContentResolver(), "My Song").getCloudID() > 0);

        // a device without the songs and styles gets them back
        SetlistHelperDatabase.deleteAllItems(activity.getContentResolver());
        // Two of the four colours are removed along with all rows, to act as a device without
        // them.
        prefs.edit().remove("print_songchords_font_color").remove("print_songtitle_font_background_color").commit();
        assertNull(SongDBAdapter.getSongFromName(activity.getContentResolver(), "My Song"));
        openSync(activity).findViewById(R.id.start_sync_button).performClick();
        // the Sync screen shown again is the only one following the sync's progress
        assertEquals(1, ((MyApplication) activity.getApplication()).getSyncObserver().countObservers());
        waitForSync(activity);
        // The lyrics come back unchanged from the server.
        assertEquals("[C]la la", SongDBAdapter.getSongFromName(activity.getContentResolver(), "My Song").getLyrics());
        assertEquals("#333333", prefs.getString("print_songchords_font_color", ""));
        assertEquals("#222222", prefs.getString("print_songtitle_font_background_color", ""));

        // the account screen, from the Sync screen's menu
        shadowOf(activity).clickMenuItem(R.id.menu_accounts);
        StartTest.idle(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Accounts);
        assertEquals("Logged in as ann", ((TextView) activity.findViewById(R.id.account_name)).getText().toString());

        // log out from the Sync screen's menu
        openSync(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_logout_sync);
        // After logout the stored token counts as expired, and the login button shows again.
        assertTrue(SyncService.isTokenExpired(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    }
}
