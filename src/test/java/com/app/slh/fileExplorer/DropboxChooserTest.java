/*
 * Drives the file chooser's Dropbox source and the Dropbox uploader against an in-process
 * DropboxServer that serves a temporary folder. Before each test the folder is filled with
 * Songs/Blues, Songs/Grace.pro and readme.txt, the server is started to accept any token, and the
 * default preferences point the app at it with a token. Listing and uploading finish off the main
 * thread, so the tests poll with short sleeps and idle the main looper until the expected state
 * appears. The chooser helpers come from FileChooserTest.
 */
package com.app.slh.fileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.slh.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dropboxserver.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxChooserTest {

    private DropboxServer mServer;
    private File mFolder;

    @Before
    public void linkDropbox() throws Exception {
        // Kept in a field so the upload test can read what arrived in Songs.
        File folder = mFolder = Files.createTempDirectory("dropbox").toFile();
        new File(folder, "Songs/Blues").mkdirs();
        Files.write(new File(folder, "Songs/Grace.pro").toPath(), "{t:Grace}".getBytes());
        new File(folder, "readme.txt").createNewFile();
        // a page of 2 makes the chooser follow the listing's cursor
        mServer = DropboxServer.start(folder, null, 0, 2);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit() writes synchronously, so the token and server URL are stored before any
        // activity or client reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dropbox_access_token", "token-1")
                .putString("dropbox_server_url", mServer.baseUrl()).commit();
    }

    @After
    public void stop() {
        mServer.stop();
    }

    /**
     * Polls at most 250 times at 20 ms, about 5 seconds, and idles the main looper each time so
     * posted listing results reach the views. It stops when the path label matches and the list
     * has rows. On timeout the final assert fails with the label actually shown.
     */
    private static void waitFor(Activity a, String path) throws InterruptedException {
        TextView current = (TextView) a.findViewById(R.id.current_path);
        for (int i = 0; i < 250 && !(current.getText().toString().equals(path)
                && FileChooserTest.rows(a).size() > 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(path, current.getText().toString());
    }

    @Test
    public void browseDropboxAndPickFileOrRoot() throws Exception {
        FileChooserActivity files = FileChooserTest.open(false);
        files.findViewById(R.id.source_dropbox).performClick();
        waitFor(files, "[DROPBOX]");
        // Rows keep the display case and mark folders with a trailing "/". The path label and the
        // returned path use the lower-case form, as in "[DROPBOX]/songs".
        assertEquals("[Songs/, readme.txt]", FileChooserTest.rows(files).toString());
        FileChooserTest.click(files, "Songs/");
        waitFor(files, "[DROPBOX]/songs");
        // Inside a subfolder the ".." row comes first.
        assertEquals("[.., Blues/, Grace.pro]", FileChooserTest.rows(files).toString());
        FileChooserTest.click(files, "Grace.pro");
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        assertEquals("[DROPBOX]/songs/grace.pro", shadowOf(files).getResultIntent().getStringExtra("filepath"));
        // 15 lower-case hex digits is the form of rev that the server derives from the file's
        // content.
        assertTrue(shadowOf(files).getResultIntent().getStringExtra("dbx_file_revision").matches("[0-9a-f]{15}"));

        FileChooserActivity folders = FileChooserTest.open(true);
        folders.findViewById(R.id.source_dropbox).performClick();
        waitFor(folders, "[DROPBOX]");
        // In folder mode readme.txt is hidden. Choosing at the root returns just "[DROPBOX]".
        assertEquals("[Songs/]", FileChooserTest.rows(folders).toString());
        folders.findViewById(R.id.choose_folder).performClick();
        assertEquals("[DROPBOX]", shadowOf(folders).getResultIntent().getStringExtra("filepath"));
    }

    @Test
    public void uploaderSendsEveryPathAndReportsAFailure() throws Exception {
        FileChooserActivity activity = FileChooserTest.open(false);
        File one = File.createTempFile("one", ".db");
        File two = File.createTempFile("two", ".db");
        Files.write(one.toPath(), "one".getBytes());
        Files.write(two.toPath(), "two".getBytes());
        DropboxClientFactory.init("token-1");
        // Both temp files are uploaded into "/Songs". Their names carry random digits from
        // createTempFile, so the loop compares sorted contents rather than names.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()));
        new DropboxFileUploader(activity, DropboxClientFactory.getClient(), paths, "/Songs").execute();
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 250 && !sent.toString().equals("[one, two]"); i++) {
            Thread.sleep(20);
            sent.clear();
            for (File f : new File(mFolder, "Songs").listFiles((d, name) -> name.endsWith(".db")))
                sent.add(new String(Files.readAllBytes(f.toPath())));
            Collections.sort(sent);
        }
        assertEquals("[one, two]", sent.toString());

        // a file that cannot be read shows the error
        new DropboxFileUploader(activity, DropboxClientFactory.getClient(),
                new ArrayList<>(Arrays.asList(new File(mFolder, "gone.db").getPath())), "/Songs").execute();
        // A path that was never created under the folder must end in a toast that starts with
        // "Error uploading file: ".
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error uploading file: "));
    }
}
