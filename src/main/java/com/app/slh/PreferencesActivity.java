/*
 * A settings screen built from R.xml.preferences that also starts backup and restore of the song
 * database. Both go through FileChooserActivity: backup asks for a directory and restore asks for
 * a file. The request code tells onActivityResult which SetlistHelperDatabase call to make with
 * the returned "filepath".
 */
package com.app.slh;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.fileExplorer.FileChooserActivity;

/**
 * The app's settings, with backup and restore of the song database. MainActivity finishes before
 * opening this screen, so leaving it starts MainActivity again, with the theme now chosen.
 */
public class PreferencesActivity extends PreferenceActivity {

    /**
     * Request codes that match the chooser's result to either a backup or a restore.
     */
    static final int BACKUP_DIRECTORY = 1;
    static final int RESTORE_FILE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((MyApplication) getApplication()).initTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        EditTextPreference documentsDirectory = (EditTextPreference) findPreference("documents_directory");
        // Fills in a default documents folder under the storage root the first time, while no
        // value is stored.
        if (documentsDirectory.getText() == null) {
            documentsDirectory.setText(MyApplication.getSetlistHelperDirectory(this) + "/SetlistHelper/");
        }

        findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                chooseFile(true, BACKUP_DIRECTORY);
                return true;
            }
        });
        findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                chooseFile(false, RESTORE_FILE);
                return true;
            }
        });
    }

    private void chooseFile(boolean isDirectory, int requestCode) {
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtra("isDirectory", isDirectory);
        // Passed to the chooser as extras; directory mode is on only for backups.
        intent.putExtra("sdCardOnly", true);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or a result without data does nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String filePath = data.getStringExtra("filepath");
        // A missing or empty path is also ignored.
        if (filePath == null || filePath.length() == 0) {
            return;
        }
        if (requestCode == BACKUP_DIRECTORY) {
            SetlistHelperDatabase.backupDatabase(this, filePath);
        } else if (requestCode == RESTORE_FILE) {
            SetlistHelperDatabase.importDatabase(this, filePath);
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action: a new MainActivity is started and this screen is
        // closed.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
