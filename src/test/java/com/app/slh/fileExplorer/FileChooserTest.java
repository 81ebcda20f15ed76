/*
 * Tests the local-storage source of FileChooserActivity and provides the open, rows and click
 * helpers that DropboxChooserTest reuses. Before each test, storage permissions are granted and
 * Songs/Blues, Songs/grace.pro and notes.txt are created under the app's helper directory. Folder
 * mode lists only folders and returns the absolute path of the folder chosen. File mode returns
 * the absolute path of the clicked file and finishes.
 */
package com.app.slh.fileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.app.slh.MyApplication;
import com.app.slh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    private File mRoot;

    @Before
    public void grantStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        mRoot = new File(MyApplication.getSetlistHelperDirectory(app));
        new File(mRoot, "Songs/Blues").mkdirs();
        new File(mRoot, "Songs/grace.pro").createNewFile();
        new File(mRoot, "notes.txt").createNewFile();
    }

    /**
     * sdCardOnly is false and isDirectory picks folder or file mode. setup() runs the activity to
     * resumed, and idling runs any work it posted so the list is filled before rows() reads it.
     */
    static FileChooserActivity open(boolean isDirectory) {
        Intent intent = new Intent().putExtra("isDirectory", isDirectory).putExtra("sdCardOnly", false);
        FileChooserActivity a = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Uses each adapter item's toString, so folders read as "Songs/" and the parent entry as "..".
     */
    static List<String> rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.file_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /**
     * Fails with the current row list when the row is missing. Otherwise it clicks by position
     * with a null view and the position as id, then idles so the resulting navigation or finish
     * takes effect.
     */
    static void click(Activity a, String row) {
        ListView list = (ListView) a.findViewById(R.id.file_list);
        int position = rows(a).indexOf(row);
        assertTrue(row + " in " + rows(a), position >= 0);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickLocalFolderAndLocalFile() {
        FileChooserActivity folders = open(true);
        assertTrue(rows(folders).toString(), rows(folders).contains("Songs/"));
        assertTrue(!rows(folders).contains("notes.txt"));
        click(folders, "Songs/");
        // After entering Songs in folder mode, grace.pro is hidden and ".." is added.
        assertEquals("[.., Blues/]", rows(folders).toString());
        folders.findViewById(R.id.choose_folder).performClick();
        ShadowActivity result = shadowOf(folders);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(new File(mRoot, "Songs").getAbsolutePath(), result.getResultIntent().getStringExtra("filepath"));

        FileChooserActivity files = open(false);
        click(files, "Songs/");
        assertEquals("[.., Blues/, grace.pro]", rows(files).toString());
        click(files, "grace.pro");
        // Picking a file ends the activity with its result.
        assertTrue(files.isFinishing());
        assertEquals(new File(mRoot, "Songs/grace.pro").getAbsolutePath(),
                shadowOf(files).getResultIntent().getStringExtra("filepath"));
    }
}
