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

import java.io.File;
import java.nio.file.Files;

import dropboxserver.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxChooserTest {

    private DropboxServer mServer;

    @Before
    public void linkDropbox() throws Exception {
        File folder = Files.createTempDirectory("dropbox").toFile();
        new File(folder, "Songs/Blues").mkdirs();
        Files.write(new File(folder, "Songs/Grace.pro").toPath(), "{t:Grace}".getBytes());
        new File(folder, "readme.txt").createNewFile();
        // a page of 2 makes the chooser follow the listing's cursor
        mServer = DropboxServer.start(folder, null, 0, 2);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dropbox_access_token", "token-1")
                .putString("dropbox_server_url", mServer.baseUrl()).commit();
    }

    @After
    public void stop() {
        mServer.stop();
    }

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
        assertEquals("[Songs/, readme.txt]", FileChooserTest.rows(files).toString());
        FileChooserTest.click(files, "Songs/");
        waitFor(files, "[DROPBOX]/songs");
        assertEquals("[.., Blues/, Grace.pro]", FileChooserTest.rows(files).toString());
        FileChooserTest.click(files, "Grace.pro");
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        assertEquals("[DROPBOX]/songs/grace.pro", shadowOf(files).getResultIntent().getStringExtra("filepath"));
        assertTrue(shadowOf(files).getResultIntent().getStringExtra("dbx_file_revision").matches("[0-9a-f]{15}"));

        FileChooserActivity folders = FileChooserTest.open(true);
        folders.findViewById(R.id.source_dropbox).performClick();
        waitFor(folders, "[DROPBOX]");
        assertEquals("[Songs/]", FileChooserTest.rows(folders).toString());
        folders.findViewById(R.id.choose_folder).performClick();
        assertEquals("[DROPBOX]", shadowOf(folders).getResultIntent().getStringExtra("filepath"));
    }
}
