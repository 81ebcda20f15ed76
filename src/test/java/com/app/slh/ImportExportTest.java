/*
 * Drives the catalog's import and export menu items end to end. Each one opens FileChooserActivity
 * in directory mode, gets the chosen folder back as the "filepath" result extra, runs
 * ImportExportService and waits for its completion toast. Import must find a ChordPro file in a
 * subfolder, parse its directives into a song, and record a non-ChordPro file as a document.
 * Export writes one .pro file per song with CRLF line endings, overwrites a file already in the
 * folder, and posts a notification whose pending intent is immutable.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.app.slh.data.SongDBAdapter;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.model.Song;
import com.app.slh.services.ImportExportService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 9: import a folder of ChordPro files from the catalog menu, then export the songs. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Picks a menu item of the catalog, chooses dir in the file chooser and runs the service. */
    private static void importExport(MainActivity activity, int menuId, File dir, String toast) throws Exception {
        shadowOf(activity).clickMenuItem(menuId);
        // The menu click is expected to start the chooser for a result, so the intent is taken
        // from the started-for-result queue.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(chooser.getBooleanExtra("isDirectory", false));
        // Answering with RESULT_OK and a "filepath" extra stands in for the user picking dir.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("filepath", dir.getPath()));
        // The service started by the result is run here before the test waits for the toast it
        // shows when done.
        StartTest.runStartedService(ImportExportService.class);
        StartTest.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void importsChordProFolderAndExportsSongs() throws Exception {
        // The file goes one level down, in "in/sub", while the import is given "in", so it is only
        // found if the import walks subfolders.
        File in = folder.newFolder("in", "sub");
        Files.write(new File(in, "blue.pro").toPath(),
                "{title:Blue Moon}\n{subtitle:Rodgers}\n{key:D}\n{tempo:80}\n[D]Blue moon, you saw me\n{start_of_chorus}\nMoon\n{end_of_chorus}".getBytes(StandardCharsets.UTF_8));
        // An empty picture file that is not ChordPro; the import is expected to list it as a
        // document rather than a song.
        new File(in, "cover.jpeg").createNewFile();
        MainActivity activity = StartTest.start();
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        StartTest.idle(activity);

        importExport(activity, R.id.menu_import, in.getParentFile(), "Songs imported");
        // The song is looked up by its {title} directive, not by the file name "blue.pro".
        Song song = SongDBAdapter.getSongFromName(activity.getContentResolver(), "Blue Moon");
        assertEquals("D", song.getSongKey());
        assertTrue(song.getLyrics().contains("[D]Blue moon"));
        assertTrue(SongDBAdapter.findDocument(activity.getContentResolver(), "cover.jpeg") > 0);

        File out = folder.newFolder("out");
        // a file left by an earlier export is written again
        Files.write(new File(out, "AmazingGrace.pro").toPath(), "{t:Amazing Grace}\r\nold".getBytes(StandardCharsets.UTF_8));
        importExport(activity, R.id.menu_export, out, "Songs exported");
        // Notification id 1 is the one the export posts when it finishes.
        Notification done = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue(shadowOf(done.contentIntent).isImmutable());
        // Besides "Blue Moon", the export is expected to write a song "Amazing Grace" by John
        // Newton in F, replacing the stale "old" text with a title line followed by a subtitle
        // line.
        String exported = new String(Files.readAllBytes(new File(out, "AmazingGrace.pro").toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.startsWith("{t:Amazing Grace}\r\n{st:John Newton}\r\n"));
        assertTrue(exported, exported.contains("{key:F}"));
        exported = new String(Files.readAllBytes(new File(out, "BlueMoon.pro").toPath()), StandardCharsets.UTF_8);
        // The chorus was imported with "\n" line breaks and is expected back with "\r\n".
        assertTrue(exported, exported.contains("{start_of_chorus}\r\nMoon\r\n{end_of_chorus}"));
    }
}
