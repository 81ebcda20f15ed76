/*
 * Tests the preferences screen through its preferences' click listeners. choose() stands in for
 * the file chooser by answering the started request with a path, so backup and restore run against
 * a JUnit temporary folder. The theme is checked on the application object. The restore is checked
 * by deleting a seeded song and getting it back from the backup file.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.app.slh.data.SongDBAdapter;
import com.app.slh.fileExplorer.FileChooserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 29: the theme preference reaches the app; backup and restore of the database. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Taps the preference, then picks path in the file chooser it opens. */
    private static void choose(PreferencesActivity activity, String key, String path) {
        Preference preference = activity.findPreference(key);
        // The click listener is called directly rather than through a view click. It must start
        // FileChooserActivity for a result, and the reply carries the chosen path in the
        // "filepath" extra.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("filepath", path));
    }

    @Test
    public void themeAndBackupRestore() throws Exception {
        // The main activity is started first so the database holds the sample songs, "Amazing
        // Grace" among them.
        MainActivity main = StartTest.start();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        ((ListPreference) activity.findPreference("theme")).setValue("1");
        // The list value "1" selects the dark theme.
        assertEquals(Consts.THEME_DARK, ((MyApplication) activity.getApplication()).getTheTheme());

        File dir = folder.newFolder("backup");
        choose(activity, "backup", dir.getPath());
        File[] backups = dir.listFiles();
        // Backing up into an empty folder must leave exactly one file there.
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith("setList.db"));

        SongDBAdapter.removeSong(main.getContentResolver(), SongDBAdapter.getSongFromName(main.getContentResolver(), "Amazing Grace").getID());
        assertNull(SongDBAdapter.getSongFromName(main.getContentResolver(), "Amazing Grace"));
        choose(activity, "restore", backups[0].getPath());
        assertNotNull(SongDBAdapter.getSongFromName(main.getContentResolver(), "Amazing Grace"));
        // A path that does not exist restores nothing; a toast naming the file is shown instead.
        choose(activity, "restore", new File(dir, "missing.db").getPath());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.db"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Pressing back finishes the preferences screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
