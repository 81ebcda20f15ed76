/*
 * Tests the song catalog fragment that MainActivity shows in its frame container, over the four
 * seeded sample songs. start() rebuilds the activity and waits until the loader has filled the
 * list with the expected number of rows and the list view is shown. Menu ids are passed straight
 * to onOptionsItemSelected, row options are opened through each row's options button and chosen
 * with pick(), and filter() fills in and saves the filter dialog fragment. Paid features are
 * checked first without the purchase, then again after setPaid.
 */
package com.app.slh;

import static com.app.slh.ScreenTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagSongsProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Jobs 4, 5 (entry), 6, 7, 8: the song catalog MainActivity opens on, with the sample songs. */
@RunWith(RobolectricTestRunner.class)
public class SongCatalogTest {
    private MainActivity activity;
    private SongCatalogFragment catalog;

    /**
     * The wait checks visibility as well as the count, so the list is shown rather than the empty
     * view.
     */
    private ListView start(int rows) throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        catalog = (SongCatalogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        waitFor(() -> catalog.getListAdapter() != null && catalog.getListAdapter().getCount() == rows
                && catalog.getListView().getVisibility() == View.VISIBLE);
        return catalog.getListView();
    }

    @Test
    public void songListShowsDetailsCountAndOpensASong() throws Exception {
        setPaid();
        ListView list = start(4);
        assertEquals(Arrays.asList("A Good Man Is Hard to Find", "Amazing Grace", "Oh Aint I Got the Blues!", "Read 'Em and Weep"),
                column(list, R.id.song_name));
        View first = row(list, 0);
        // Reads the first row's artist, key, tempo and length, joined by spaces; a hidden view
        // reads as "".
        assertEquals("Eddie Green A 90 3:50", text(first, R.id.artist_name) + " " + text(first, R.id.song_key)
                + " " + text(first, R.id.song_tempo) + " " + text(first, R.id.song_length));
        assertEquals("4 songs", ((TextView) catalog.getView().findViewById(R.id.line1)).getText().toString());
        // Sections are the distinct first letters, so the two "A" titles share one section, and
        // section 1, "O", starts at row 2.
        assertEquals(Arrays.asList("A", "O", "R"), Arrays.asList(((SectionIndexer) list.getAdapter()).getSections()));
        assertEquals(2, ((SectionIndexer) list.getAdapter()).getPositionForSection(1));

        list.performItemClick(row(list, 1), 1, list.getAdapter().getItemId(1));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LyricActivity.class.getName(), opened.getComponent().getClassName());
        // The id is passed as a serializable Long "songid" extra equal to Amazing Grace's id.
        assertEquals(SongDBAdapter.getSongFromName(cr(), "Amazing Grace").getID(), opened.getSerializableExtra("songid"));
    }

    @Test
    public void rowOptionsAddToSetlistAndTagThenRemove() throws Exception {
        // The tag is created before the catalog starts, so it is offered in the add-to-tag list.
        long live = TagDBAdapter.insertTag(cr(), "Live", -1L);
        ListView list = start(4);
        long grace = list.getAdapter().getItemId(1);

        row(list, 1).findViewById(R.id.song_options).performClick();
        pick(1);                                   // Add to setlist
        pick(0);                                   // "Sample Setlist"
        ok();
        long setlist = SetlistDBAdapter.getSetlistIdFromName(cr(), "Sample Setlist");
        // Amazing Grace is already in the sample setlist, so after adding it again its id appears
        // twice; adding does not skip a song that is already listed.
        assertEquals(2, Arrays.stream(SetlistSongDBAdapter.getSongIdsInSetlist(cr(), setlist).split(","))
                .filter(id -> id.trim().equals(String.valueOf(grace))).count());

        row(list, 1).findViewById(R.id.song_options).performClick();
        pick(2);                                   // Add to tag
        pick(0);                                   // "Live"
        ok();
        Cursor tagged = cr().query(TagSongsProvider.CONTENT_URI, null, "song_id=? and tag_id=?",
                new String[]{String.valueOf(grace), String.valueOf(live)}, null);
        // Exactly one tag-song row links Amazing Grace to "Live".
        assertEquals(1, tagged.getCount());
        tagged.close();

        row(list, 0).findViewById(R.id.song_options).performClick();
        pick(3);                                   // Remove
        waitFor(() -> catalog.getListAdapter().getCount() == 3);
        // Removing "A Good Man Is Hard to Find" at row 0 moves Amazing Grace up to the top.
        assertEquals("Amazing Grace", text(row(list, 0), R.id.song_name));

        catalog.filterTags(String.valueOf(live));  // with a saved tag filter Remove still deletes
        // Only Amazing Grace carries "Live", so the filtered list has one row, and removing that
        // song empties it.
        waitFor(() -> catalog.getListAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.song_options).performClick();
        pick(3);
        waitFor(() -> catalog.getListAdapter().getCount() == 0);
        catalog.filterTags("");
        waitFor(() -> catalog.getListView().getVisibility() == View.VISIBLE);
        // An empty value clears the tag filter, and two of the four songs remain after the two
        // removals.
        assertEquals(2, catalog.getListAdapter().getCount());
    }

    @Test
    public void addSongAndEditSongOpenSongEdit() throws Exception {
        ListView list = start(4);
        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.addsong));
        assertEquals(SongEdit.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        row(list, 1).findViewById(R.id.song_options).performClick();
        pick(0);                                   // Edit
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongEdit.class.getName(), edit.getComponent().getClassName());
        // Edit passes the row's adapter id as the "_id" long extra.
        assertEquals(list.getAdapter().getItemId(1), edit.getLongExtra("_id", -1));
    }

    @Test
    public void searchSortAndFiltersNeedThePurchaseThenSort() throws Exception {
        ListView list = start(4);
        int[] paid = {R.id.menu_search, R.id.menu_sort, R.id.menu_filter, R.id.menu_tag_filter};
        String[] names = {"Search", "Sort", "Filter", "Filter"};
        for (int i = 0; i < paid.length; i++) {
            catalog.onOptionsItemSelected(new RoboMenuItem(paid[i]));
            // Each paid item opens the same "Purchase" dialog, whose message starts with the
            // feature's name; both filter items are named "Filter".
            assertEquals("Purchase", shadowOf(dialog()).getTitle().toString());
            assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(names[i] + " is a paid feature"));
        }
        // The refused items leave the list in its default name order.
        assertEquals(Arrays.asList("A Good Man Is Hard to Find", "Amazing Grace", "Oh Aint I Got the Blues!", "Read 'Em and Weep"),
                column(list, R.id.song_name));

        setPaid();
        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        pick(1);                                   // Artist
        // The chosen sort is saved in the default shared preferences under "sortby", as a column
        // expression.
        assertEquals("ARTIST.name", PreferenceManager.getDefaultSharedPreferences(activity).getString("sortby", ""));
        waitFor(() -> "Oh Aint I Got the Blues!".equals(column(catalog.getListView(), R.id.song_name).get(0)));
        // Sorted by artist, A. A. Chapman, Al Bernard and Eddie Green come first, with Amazing
        // Grace's row last.
        assertEquals(Arrays.asList("Oh Aint I Got the Blues!", "Read 'Em and Weep", "A Good Man Is Hard to Find", "Amazing Grace"),
                column(catalog.getListView(), R.id.song_name));

        long slow = TagDBAdapter.insertTag(cr(), "Slow", -1L);
        // After the artist sort, row 3 is Amazing Grace, so only that song gets the tag.
        TagDBAdapter.addSongTags(cr(), list.getAdapter().getItemId(3), String.valueOf(slow));
        catalog.filterTags(String.valueOf(slow));
        waitFor(() -> catalog.getListAdapter().getCount() == 1);
        assertEquals("Amazing Grace", text(row(catalog.getListView(), 0), R.id.song_name));
        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_filter));
        // Clear filter brings back all four rows.
        waitFor(() -> catalog.getListAdapter().getCount() == 4);

        filter(3, "");                             // tempo equals nothing: no song
        waitFor(() -> catalog.getView().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        SongDBAdapter.insertSong(cr(), new Song(-1L, "Rock & Roll"));
        filter(0, "& Roll");                       // title: "&" stays in the value
        waitFor(() -> catalog.getListView().getVisibility() == View.VISIBLE);
        // The title filter takes the place of the tempo filter, so the new song shows and the
        // empty view is gone.
        assertEquals(Arrays.asList("Rock & Roll"), column(catalog.getListView(), R.id.song_name));
    }

    private void filter(int item, String value) {
        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        // The dialog fragment is committed by a posted transaction, so it can be found by its
        // "filter_dialog" tag only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("filter_dialog")).getView();
        ((Spinner) dialog.findViewById(R.id.song_item)).setSelection(item);
        // Idling lets any posted selection handling run before the value is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.filter_value)).setText(value);
        dialog.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showAndHideDeactivatedSongs() throws Exception {
        ListView list = start(4);
        ContentValues off = new ContentValues();
        off.put("depricated", 1);
        cr().update(SongProvider.CONTENT_URI, off, "name=?", new String[]{"Amazing Grace"});
        // The flag is written straight through SongProvider, and notifyChange makes the catalog
        // reload, hiding Amazing Grace.
        cr().notifyChange(SongProvider.CONTENT_URI, null);
        waitFor(() -> catalog.getListAdapter().getCount() == 3);

        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.show_deactivated));
        waitFor(() -> catalog.getListAdapter().getCount() == 4);
        // With deactivated songs shown again, Amazing Grace is back at row 1 in name order.
        assertEquals("Amazing Grace", text(row(catalog.getListView(), 1), R.id.song_name));
        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.hide_deactivated));
        waitFor(() -> catalog.getListAdapter().getCount() == 3);
    }
}
