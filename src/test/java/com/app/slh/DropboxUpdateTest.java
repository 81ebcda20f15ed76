/*
 * Serves a temporary folder through a local DropboxServer, points the app's default preferences at
 * it, and stores a song whose document location starts with "[DROPBOX]" and whose local copy holds
 * older text under a fixed revision. Clicking the catalog's update menu item must then overwrite
 * the local file with the served text and store a different revision. The server is stopped in the
 * finally block, so a failed assertion or timeout does not leave it running.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import androidx.drawerlayout.widget.DrawerLayout;

import com.app.slh.data.SongDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dropboxserver.DropboxServer;

/** Job 10: "Update Dropbox files" refreshes the local copy of a song's changed Dropbox document. */
@RunWith(RobolectricTestRunner.class)
public class DropboxUpdateTest {

    /**
     * TemporaryFolder makes fresh directories for each test and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refreshesChangedDocument() throws Exception {
        // newFolder("dropbox", "songs") creates dropbox/songs, and its parent is what the server
        // serves, so the request path /songs/a.pdf reaches this file.
        File dropbox = folder.newFolder("dropbox", "songs");
        Files.write(new File(dropbox, "a.pdf").toPath(), "new copy".getBytes(StandardCharsets.UTF_8));
        DropboxServer server = DropboxServer.start(dropbox.getParentFile(), null, 0);
        File documents = folder.newFolder("documents");
        // The test expects "[DROPBOX]/songs/a.pdf" to resolve to Dropbox/songs/a.pdf below the
        // documents directory set in the preferences.
        File local = new File(documents, "Dropbox/songs/a.pdf");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "old copy".getBytes(StandardCharsets.UTF_8));
        // commit() writes synchronously, so the server URL, token and documents path are in place
        // before the activity starts; the documents path is stored with a trailing "/".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("dropbox_server_url", server.baseUrl()).putString("dropbox_access_token", "token")
                .putString("documents_directory", documents.getPath() + "/").commit();
        try {
            MainActivity activity = StartTest.start();
            Song song = new Song(-1L, "Doc Song", 0L, -1L, -1L, 100L, 200L, "", 0L, "", "ann", 0L, "C", -1L,
                    DateConverter.getCurrentUTCDate());
            song.setDocumentLocation("[DROPBOX]/songs/a.pdf");
            // A known revision lets the last assertion tell that the update stored the new one.
            song.setDbxDocumentRev("0123456789");
            long id = SongDBAdapter.insertSong(activity.getContentResolver(), song);
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();

            shadowOf(activity).clickMenuItem(R.id.menu_update_dropbox);
            // The toast marks the end of the update, so the file and database are checked only
            // after it appears.
            StartTest.waitFor(() -> "Dropbox files updated".equals(ShadowToast.getTextOfLatestToast()));

            assertEquals("new copy", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
            assertNotEquals("0123456789", SongDBAdapter.getSongFromID(activity.getContentResolver(), id).getDbxDocumentRev());
        } finally {
            server.stop();
        }
    }
}
