/*
 * Takes one tag from the drawer's Tags screen through its whole life. The tag is created and
 * renamed through the tag dialog, then its songs screen is opened. Catalog songs are added to it,
 * filtered, and one is untagged, and finally the tag is removed. Most steps click a view or pass a
 * menu item to a fragment, then poll with waitFor until the list shows the expected count or text,
 * because the lists load in the background. The tag list fragment and the tag songs activity are
 * both kept in locals, so the end of the test goes back to the first list after working in the
 * second.
 */
package com.app.slh;

import static com.app.slh.ScreenTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.Fragments.TagListFragment;
import com.app.slh.data.SongDBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Collections;

/** Job 15: tags from the drawer: create, rename, a tag's songs (add from catalog, remove), remove. */
@RunWith(RobolectricTestRunner.class)
public class TagTest {
    /**
     * Set at the start of the test, before nameTag looks up the dialog through this activity's
     * fragment manager.
     */
    private MainActivity activity;

    private void nameTag(String name) {
        // Adding and editing both show the dialog under the tag_dialog tag, so one helper fills it
        // for both.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_dialog");
        ((EditText) dialog.getView().findViewById(R.id.tag_name)).setText(name);
        dialog.getView().findViewById(R.id.save).performClick();
        // Draining the looper runs the work the save click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createRenameOpenAndRemoveATag() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Drawer row 3 opens the Tags screen; its fragment is read from the frame container.
        TagListFragment tags = (TagListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);

        tags.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addtag));
        shadowOf(Looper.getMainLooper()).idle();
        nameTag("Live");
        // The new tag appears only once the list reload finishes, so the test polls instead of
        // checking at once.
        waitFor(() -> tags.getListAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("Live"), column(tags.getListView(), R.id.text1));

        row(tags.getListView(), 0).findViewById(R.id.icon_open).performClick();
        pick(0);                                   // Edit
        nameTag("Live set");
        waitFor(() -> "Live set".equals(text(row(tags.getListView(), 0), R.id.text1)));

        ListView list = tags.getListView();
        // The row click passes the tag's row id; the started TagSongsActivity intent is only
        // recorded, so the test launches it by hand next.
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagSongsActivity.class.getName(), open.getComponent().getClassName());

        TagSongsActivity tagSongs = Robolectric.buildActivity(TagSongsActivity.class, open).setup().get();
        // The renamed tag's name is the songs screen's title.
        assertEquals("Live set", tagSongs.getTitle().toString());
        SongCatalogFragment songs = (SongCatalogFragment) tagSongs.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // The empty view shows once the loader reports that the new tag has no songs.
        waitFor(() -> songs.getView().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);

        long grace = SongDBAdapter.getSongFromName(cr(), "Amazing Grace").getID();
        long weep = SongDBAdapter.getSongFromName(cr(), "Read 'Em and Weep").getID();
        songs.onOptionsItemSelected(new RoboMenuItem(R.id.menu_addtag));   // Add from catalog
        Intent selector = shadowOf(tagSongs).getNextStartedActivity();
        assertNotNull(selector);
        // The selector's result lists song ids separated by a comma and a space.
        shadowOf(tagSongs).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("songids", grace + ", " + weep));
        waitFor(() -> songs.getListAdapter().getCount() == 2);
        // Both chosen songs are now tagged and listed by name.
        assertEquals(Arrays.asList("Amazing Grace", "Read 'Em and Weep"), column(songs.getListView(), R.id.song_name));
        setPaid();
        Menu menu = new PopupMenu(tagSongs, songs.getListView()).getMenu();
        songs.createOptionsMenu(menu, tagSongs.getMenuInflater(), false);
        MenuItem search = menu.findItem(R.id.menu_search);
        // Opening search and typing grace narrows the tag's two songs to the one whose name
        // matches.
        songs.onOptionsItemSelected(search);
        ((EditText) search.getActionView()).setText("grace");
        waitFor(() -> songs.getListAdapter().getCount() == 1);
        search.collapseActionView();                                        // keeps the tag's scope
        waitFor(() -> songs.getListAdapter().getCount() == 2);

        row(songs.getListView(), 0).findViewById(R.id.song_options).performClick();
        pick(3);                                   // Remove: only untags
        waitFor(() -> songs.getListAdapter().getCount() == 1);
        // After removal from the tag's list the song still exists in the catalog.
        assertNotNull(SongDBAdapter.getSongFromName(cr(), "Amazing Grace"));
        songs.onOptionsItemSelected(new RoboMenuItem(R.id.show_deactivated));   // keeps the tag's scope
        waitFor(() -> songs.getListView().getVisibility() == View.VISIBLE);
        // The count stays at 1 once the list shows again, so the untagged song does not return.
        assertEquals(1, songs.getListAdapter().getCount());
        songs.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_filter));   // keeps the tag's scope
        waitFor(() -> songs.getListView().getVisibility() == View.VISIBLE);
        assertEquals(1, songs.getListAdapter().getCount());

        row(tags.getListView(), 0).findViewById(R.id.icon_open).performClick();
        pick(1);                                   // Remove
        // Removing the tag empties the tag list.
        waitFor(() -> tags.getListAdapter().getCount() == 0);
    }
}
