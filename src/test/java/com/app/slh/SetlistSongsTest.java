/*
 * Tests a setlist's song screen and the catalog selector it starts. The first test seeds the
 * sample setlist by starting MainActivity, then drives SetlistSongsFragment through its menu ids:
 * a break or catalog songs come back as activity results and are appended, a row's options remove
 * a song, and drag mode moves a row through the list's drop listener. The second test starts
 * SongCatalogSelectorActivity with the ids already in the setlist and checks several things: only
 * other songs are offered, ticked ids come back in click order and survive recreation, and tag
 * filter, search, Clear filter, Show all and sort combine as expected. Rows are read by building
 * each one through the adapter, and every database change is waited for.
 */
package com.app.slh;

import static com.app.slh.ScreenTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.app.slh.Fragments.SetlistSongsFragment;
import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.Fragments.SongCatalogSelectFragment;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.model.Song;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Jobs 13 and 14: a setlist's songs, and the catalog selector that adds to it. */
@RunWith(RobolectricTestRunner.class)
public class SetlistSongsTest {

    /**
     * The footer lines live in the fragment's own layout, so this needs the fragment's view to
     * exist.
     */
    private static String footer(SetlistSongsFragment songs, int id) {
        return ((TextView) songs.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void setlistSongsNumberedWithTotalsAddRemoveReorder() throws Exception {
        // The setlist features are marked as purchased before any screen starts.
        setPaid();
        Robolectric.buildActivity(MainActivity.class).setup();     // first start seeds "Sample Setlist"
        long blueMoon = SongDBAdapter.insertSong(cr(), new Song(-1L, "Blue Moon"));
        long setlist = SetlistDBAdapter.getSetlistIdFromName(cr(), "Sample Setlist");

        SetlistSongsActivity activity = Robolectric.buildActivity(SetlistSongsActivity.class,
                new Intent().putExtra("_id", setlist)).setup().get();
        assertEquals("Sample Setlist", activity.getTitle().toString());
        SetlistSongsFragment songs = (SetlistSongsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // Rows load asynchronously; the five rows are the sample setlist's four songs and one
        // break.
        waitFor(() -> songs.getListAdapter() != null && songs.getListAdapter().getCount() == 5);
        ListView list = songs.getListView();
        assertEquals(Arrays.asList("Amazing Grace", "Oh Aint I Got the Blues!", "End of set 1", "A Good Man Is Hard to Find", "Read 'Em and Weep"),
                column(list, R.id.song_name));
        // Breaks get an empty number and do not advance the count, so the songs after "End of set
        // 1" continue at 3.
        assertEquals(Arrays.asList("1", "2", "", "3", "4"), column(list, R.id.sequence_number));
        assertEquals("Total time 16:50", footer(songs, R.id.line1));
        assertEquals("4 songs, 1 break", footer(songs, R.id.line2));
        View recycled = row(list, 2);              // the break shows its set's total
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.totalSonglength).getVisibility());
        // The break's view is passed back as the recycled view for song row 3, and the set total
        // must be hidden again, so a reused row never keeps a break's total.
        list.getAdapter().getView(3, recycled, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.totalSonglength).getVisibility());

        // Add break: SongEdit returns the new break, which is appended.
        long encore = SongDBAdapter.insertSong(cr(), new Song(-1L, "Encore", 1L));
        songs.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 4));
        Intent addBreak = shadowOf(activity).getNextStartedActivity();
        assertEquals(1L, addBreak.getLongExtra("song_type", -1));
        // Answering with the inserted "Encore" row's id appends it as the sixth row.
        shadowOf(activity).receiveResult(addBreak, Activity.RESULT_OK, new Intent().putExtra("songid", encore));
        waitFor(() -> songs.getListAdapter().getCount() == 6);

        // Add from catalog: the selector gets the songs already listed, its result is appended and
        // numbered after the last song.
        songs.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
        Intent selector = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongCatalogSelectorActivity.class.getName(), selector.getComponent().getClassName());
        shadowOf(activity).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("songids", String.valueOf(blueMoon)));
        waitFor(() -> songs.getListAdapter().getCount() == 7);
        assertEquals("Blue Moon", text(row(list, 6), R.id.song_name));
        // Blue Moon follows the new break and is numbered 5, one after the last song before it.
        assertEquals(Arrays.asList("1", "2", "", "3", "4", "", "5"), column(list, R.id.sequence_number));
        assertEquals("5 songs, 2 breaks", footer(songs, R.id.line2));

        // Remove "Oh Aint I Got the Blues!" through its options; the rest are renumbered.
        row(list, 1).findViewById(R.id.song_options).performClick();
        // Entry 2 of the row's options is remove. The wait checks both the row count and the new
        // number on row 3, so the assertion below runs on the reloaded list.
        pick(2);
        waitFor(() -> songs.getListAdapter().getCount() == 6 && "3".equals(text(row(songs.getListView(), 3), R.id.sequence_number)));
        assertEquals(Arrays.asList("1", "", "2", "3", "", "4"), column(songs.getListView(), R.id.sequence_number));

        // Reorder: drag the last song to the top.
        songs.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 5));
        shadowOf(Looper.getMainLooper()).idle();
        // The drop listener is private to DragSortListView, so it is read by reflection and called
        // with from and to positions, as a finished drag would call it.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(songs.getListView(), "mDropListener");
        Long last = SetlistSongDBAdapter.getMaxSequenceNumber(cr(), setlist);
        drop.drop(0, 0);                           // dropped on its own place: nothing moves
        // Dropping a row on its own position must not renumber anything; the highest sequence
        // number stays the same.
        assertEquals(last, SetlistSongDBAdapter.getMaxSequenceNumber(cr(), setlist));
        // Moving from 5 to 0 takes "Blue Moon", the last row after the removal, to the top and
        // shifts every other row down by one.
        drop.drop(5, 0);
        waitFor(() -> "Blue Moon".equals(text(row(songs.getListView(), 0), R.id.song_name)));
        assertEquals(Arrays.asList("Blue Moon", "Amazing Grace", "End of set 1", "A Good Man Is Hard to Find", "Read 'Em and Weep", "Encore"),
                column(songs.getListView(), R.id.song_name));
        ((ActionMode) ReflectionHelpers.getField(activity.getDelegate(), "mActionMode")).finish();
        waitFor(() -> !text(row(songs.getListView(), 1), R.id.artist_name).isEmpty());   // details again
    }

    @Test
    public void selectorOffersOnlySongsNotListedAndReturnsThemInClickOrder() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        long grace = SongDBAdapter.getSongFromName(cr(), "Amazing Grace").getID();
        long man = SongDBAdapter.getSongFromName(cr(), "A Good Man Is Hard to Find").getID();
        long weep = SongDBAdapter.getSongFromName(cr(), "Read 'Em and Weep").getID();
        // The selector gets the setlist's song ids, Amazing Grace and A Good Man, as a
        // comma-joined string, with isTagSongsView set to false.
        Intent intent = new Intent().putExtra("songsinlist", grace + "," + man).putExtra("isTagSongsView", false);
        SongCatalogSelectorActivity selector = Robolectric.buildActivity(SongCatalogSelectorActivity.class, intent).setup().get();
        ListView list = selector.findViewById(android.R.id.list);
        // Of the four seeded songs, only the two not in "songsinlist" are offered, each shown as
        // name and artist.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Oh Aint I Got the Blues! - A. A. Chapman", "Read 'Em and Weep - Al Bernard"),
                column(list, android.R.id.text1));

        selector.findViewById(R.id.btnadd).performClick();
        assertEquals("No songs selected", ShadowToast.getTextOfLatestToast());

        // A tick survives rotation.
        ActivityController<SongCatalogSelectorActivity> turned = Robolectric.buildActivity(SongCatalogSelectorActivity.class, intent).setup();
        ListView before = turned.get().findViewById(android.R.id.list);
        waitFor(() -> before.getAdapter() != null && before.getAdapter().getCount() == 2);
        // The tick is given with weep's song id as the item id; after recreate(), the rebuilt list
        // has to restore it, because nothing is clicked again before Add.
        before.performItemClick(row(before, 1), 1, weep);
        turned.recreate();
        ListView after = turned.get().findViewById(android.R.id.list);
        waitFor(() -> after.getAdapter() != null && after.getAdapter().getCount() == 2);
        turned.get().findViewById(R.id.btnadd).performClick();
        assertEquals(String.valueOf(weep), shadowOf(turned.get()).getResultIntent().getStringExtra("songids"));

        list.performItemClick(row(list, 1), 1, weep);
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
        selector.findViewById(R.id.btnadd).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The ids come back joined with ", " in the order they were clicked, so Read 'Em and Weep
        // comes first even though it is shown second.
        assertEquals(weep + ", " + list.getAdapter().getItemId(0), shadowOf(selector).getResultIntent().getStringExtra("songids"));

        // With a tag filter on, search stays inside the tag, and Clear filter drops the tag too.
        setPaid();
        // The new tag's id is saved as the tag filter, then both Read 'Em and Weep and the
        // already-listed Amazing Grace are tagged with it.
        SongCatalogFragment.setTagFilterPreferenceValue(selector, String.valueOf(TagDBAdapter.insertTag(cr(), "Slow", 0)));
        TagDBAdapter.addSongTags(cr(), weep, SongCatalogFragment.getTagFilterPreferenceValue(selector));
        TagDBAdapter.addSongTags(cr(), grace, SongCatalogFragment.getTagFilterPreferenceValue(selector));
        SongCatalogSelectorActivity tagged = Robolectric.buildActivity(SongCatalogSelectorActivity.class, intent).setup().get();
        SongCatalogSelectFragment select = (SongCatalogSelectFragment) tagged.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        ListView taggedList = tagged.findViewById(android.R.id.list);
        select.filterTags(SongCatalogFragment.getTagFilterPreferenceValue(selector));   // leaves out listed songs
        waitFor(() -> taggedList.getVisibility() == View.VISIBLE);
        assertEquals(1, taggedList.getAdapter().getCount());
        // A PopupMenu supplies a real Menu for the fragment to inflate into, so the search item
        // has an action view to type into.
        Menu menu = new PopupMenu(tagged, taggedList).getMenu();
        select.onCreateOptionsMenu(menu, tagged.getMenuInflater());
        select.onOptionsItemSelected(menu.findItem(R.id.menu_search));
        ((EditText) menu.findItem(R.id.menu_search).getActionView()).setText("blues");
        // The only tagged song that is not listed has no "blues" in it, so searching inside the
        // tag leaves no row.
        waitFor(() -> taggedList.getAdapter().getCount() == 0);
        select.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_filter));
        // Both unlisted songs return; if "blues" were still applied, only one would match, so
        // clearing resets the search as well.
        waitFor(() -> taggedList.getAdapter().getCount() == 2);
        menu.clear();
        select.onCreateOptionsMenu(menu, tagged.getMenuInflater());
        assertNull(menu.findItem(R.id.menu_clear_filter));

        // Show all: sort and search keep the listed songs.
        select.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_all));
        // Show all adds the two listed songs back, for four rows.
        waitFor(() -> taggedList.getAdapter().getCount() == 4);
        select.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        pick(1);                                   // Artist
        // Sorted by artist, "Oh Aint I Got the Blues!" by A. A. Chapman comes first, and all four
        // rows stay.
        waitFor(() -> column(taggedList, android.R.id.text1).get(0).startsWith("Oh Aint"));
        assertEquals(4, taggedList.getAdapter().getCount());
        select.onOptionsItemSelected(menu.findItem(R.id.menu_search));
        ((EditText) menu.findItem(R.id.menu_search).getActionView()).setText("grace");
        // Search also keeps listed songs: "grace" finds the listed Amazing Grace.
        waitFor(() -> taggedList.getAdapter().getCount() == 1);
    }
}
