/*
 * Starts the main activity under Robolectric and checks the first screen, the navigation drawer
 * and the what's-new dialog. The static helpers are shared with other tests. start builds, shows
 * and idles the activity. idle and waitFor drain the main looper between sleeps so results posted
 * from background loaders arrive. runStartedService plays the system's part for a service the app
 * asked to start. The checks read the app's state through its views, its content provider or its
 * default shared preferences.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.app.slh.Fragments.LyricSearchFragment;
import com.app.slh.Fragments.SetlistFragment;
import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.Fragments.SyncFragment;
import com.app.slh.Fragments.TagListFragment;
import com.app.slh.contentprovider.SetlistProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Jobs 1-3: the app starts on the catalog with the samples seeded once; the drawer; what's new. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Every call builds a new activity, so a second call acts like a second launch over the same
     * stored data.
     */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle(activity);
        return activity;
    }

    /** Runs posted work and lets the loaders' background threads finish. */
    static void idle(MainActivity activity) throws InterruptedException {
        // Thirty rounds of a 10 ms sleep followed by a looper drain, about 300 ms in all, give
        // background threads time to post their results.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs posted work until done holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s; the condition is checked before each sleep and
        // once more for the assertion, so a condition already true costs no waiting.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the service the app last started, as the system would. */
    static void runStartedService(Class<? extends Service> service) {
        // Takes the next started-service intent the test has not consumed yet and checks it names
        // the expected service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // startCommand runs after create with flags 0 and start id 1, the order the system uses.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void opensOnTheCatalogWithTheSamplesSeededOnce() throws Exception {
        MainActivity activity = start();

        assertEquals("Song Catalog", activity.getSupportActionBar().getTitle().toString());
        // On a first launch the drawer is open while the catalog is shown.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .isDrawerOpen(activity.findViewById(R.id.list_slidermenu)));
        ListAdapter drawer = ((ListView) activity.findViewById(R.id.list_slidermenu)).getAdapter();
        // Nine drawer rows; row 0 is a header showing the app name and version.
        assertEquals(9, drawer.getCount());
        assertEquals("Setlist Helper 4.14", Start.rowText(drawer, 0));
        assertEquals("Tags", Start.rowText(drawer, 3));

        StringBuilder rows = new StringBuilder();
        ListView catalog = activity.findViewById(R.id.frame_container).findViewById(android.R.id.list);
        // Each catalog row is flattened to its visible texts on one line, so the check can search
        // for every sample title.
        for (int i = 0; i < catalog.getAdapter().getCount(); i++) {
            rows.append(Start.rowText(catalog.getAdapter(), i)).append('\n');
        }
        for (String song : new String[]{"A Good Man Is Hard to Find", "Amazing Grace", "Oh Aint I Got the Blues!", "Read 'Em and Weep"}) {
            assertTrue(rows.toString(), rows.toString().contains(song));
        }

        // A second launch must not seed the samples again, so the sample setlist exists exactly
        // once.
        start();
        assertEquals(1, countSetlists("Sample Setlist"));
    }

    private static int countSetlists(String name) {
        // The ? placeholder passes the name as a selection argument rather than inside the SQL.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SetlistProvider.CONTENT_URI,
                null, "name = ?", new String[]{name}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void eachDrawerRowOpensItsScreen() throws Exception {
        MainActivity activity = start();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        // Both arrays are indexed by drawer row; index 0 is the header row, which opens no screen.
        Class<?>[] screens = {null, SongCatalogFragment.class, SetlistFragment.class, TagListFragment.class,
                LyricSearchFragment.class, SyncFragment.class};
        String[] titles = {null, "Song Catalog", "Setlists", "Tags", "Lyric Search", "Sync"};
        // Goes from row 5 down to row 1, checking the fragment in the frame and the action bar
        // title after each click.
        for (int row = 5; row >= 1; row--) {
            drawer.performItemClick(null, row, row);
            idle(activity);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            assertEquals(screens[row], shown.getClass());
            assertEquals(titles[row], activity.getSupportActionBar().getTitle().toString());
        }

        // Rows 7 and 8 start outside viewers with ACTION_VIEW instead of swapping a fragment.
        drawer.performItemClick(null, 7, 7);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://help.bandapp.example/", help.getDataString());
        drawer.performItemClick(null, 8, 8);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Row 6 is checked last because it finishes the main activity and starts the preferences
        // activity.
        drawer.performItemClick(null, 6, 6);
        assertTrue(activity.isFinishing());
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsNewShowsOnceForAnOlderVersion() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        start();
        // A start that finds the stored version current shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("3.74", prefs.getString("currentVersion", ""));

        // Storing an older version makes the next start show what's new.
        prefs.edit().putString("currentVersion", "3.50").commit();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("What's new", shadowOf(dialog).getTitle().toString());
        // The legacy auto scroll setting is already on while the dialog is open, before any button
        // is pressed.
        assertTrue(prefs.getBoolean("use_legacy_auto_scroll", false));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the positive button stores the current version, so the dialog will not show at
        // the next start.
        assertEquals("4.14", prefs.getString("currentVersion", ""));
    }
}
