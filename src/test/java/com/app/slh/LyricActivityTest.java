/*
 * Tests LyricActivity by driving its menus, key events, dialogs and buttons against songs,
 * setlists and purchase states written through the application's content resolver. Helpers insert
 * songs, open the activity with "songid" and "setlistsongid" extras and idle the main looper.
 * Further helpers reach the LyricFragment on the pager's current page and read the HTML last
 * loaded into its WebView. Each check reads its result back from the database, the default shared
 * preferences, view text or that HTML. Paid features are first tried unpaid, then again in a new
 * activity after buy() has stored a purchase state.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.app.slh.Fragments.LyricFragment;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Jobs 16-22: the lyrics viewer driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricActivityTest {

    /**
     * Every insert and every read-back in these tests goes through this one resolver.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * A device answers getDuration() of a player with no file with 0; Robolectric's player needs a
     * media info for that.
     */
    @Before
    public void idlePlayerHasNoDuration() {
        // The listener runs for each MediaPlayer created; it registers a "none" data source with
        // zero duration, sets it on the player and puts the player in IDLE.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            DataSource none = DataSource.toDataSource("none");
            ShadowMediaPlayer.addMediaInfo(none, new ShadowMediaPlayer.MediaInfo(0, 0));
            shadow.doSetDataSource(none);
            shadow.setState(ShadowMediaPlayer.State.IDLE);
        });
    }

    /**
     * Builds the song with only its name set by the constructor, then its lyrics, tempo, audio and
     * document paths, and returns the id the insert gives.
     */
    private long song(String name, String lyrics, long tempo, String audio, String document) {
        Song song = new Song(0L, name, 0L);
        song.setLyrics(lyrics);
        song.setTempo(tempo);
        song.setAudioLocation(audio);
        song.setDocumentLocation(document);
        return SongDBAdapter.insertSong(cr, song);
    }

    private long song(String name, String lyrics) {
        // Tempo 0 and empty audio and document paths.
        return song(name, lyrics, 0L, "", "");
    }

    /**
     * Tests pass -1 as setlistSongId when the song is opened outside a setlist.
     */
    private LyricActivity open(long songId, long setlistSongId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LyricActivity.class);
        intent.putExtra("songid", songId);
        intent.putExtra("setlistsongid", setlistSongId);
        // setup() takes the activity through create, start and resume, and the looper idle then
        // runs the work it posted, so the first page has loaded its HTML.
        LyricActivity activity = Robolectric.buildActivity(LyricActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private LyricFragment page(LyricActivity activity) {
        // The adapter hands out the fragment at the current position, so every helper below reads
        // the page being shown.
        return ((LyricActivity.LyricAdapter) activity.mPager.getAdapter()).getFragment(activity.mPager.getCurrentItem());
    }

    private ShadowWebView web(LyricActivity activity) {
        // The shadow of the lyrics WebView records what the page loaded.
        return Shadow.extract(page(activity).getView().findViewById(R.id.lyricsview));
    }

    private String html(LyricActivity activity) {
        // Only the data of the last loadDataWithBaseURL call is kept, so this returns the newest
        // render of the page.
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    private void menu(LyricActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling after the click lets dialogs and dialog fragments posted by the menu handler
        // appear before the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialogView(LyricActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private void buy(String product, Consts.PurchaseState state) {
        // Writes the purchase state for the product through the provider, where a later activity
        // reads it.
        PurchaseProvider.updatePurchasedState(cr, state, product);
    }

    @Test
    public void viewerRendersChordProAndPagesThroughSetlist() {
        long a = song("Alpha", "{title:Alpha}\n{key:G}\n[G]Hello [C]world\n{soc}\nLa la\n{eoc}");
        long b = song("Beta", "Second song");
        // The setlist built below runs Alpha, Intermission, Beta.
        long pause = SongDBAdapter.insertSong(cr, new Song(0L, "Intermission", 1L));
        long setlist = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(0L, "Gig"));
        long first = SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, a);
        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, pause);
        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, b);

        LyricActivity activity = open(a, first);
        assertEquals("Alpha", activity.getSupportActionBar().getTitle());
        String page = html(activity);
        // The key directive's chord is expected in its own div and {soc}...{eoc} as an element of
        // class chorus.
        assertTrue(page.contains(">G</div>") && page.contains("Hello") && page.contains("class='chorus'"));
        TextView info = page(activity).getView().findViewById(R.id.setlist_song_info);
        // Only two of the three setlist items are counted as songs, so Intermission is not
        // numbered but is still named as next.
        assertEquals("Song 1 of 2 - Next: Intermission", info.getText().toString());

        // The pedal's scroll down at the end of the page turns to the next song; a break's bar
        // tells only what comes next.
        activity.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 holds Intermission, the second setlist item.
        assertEquals(1, activity.mPager.getCurrentItem());
        assertEquals("Intermission", activity.getSupportActionBar().getTitle());
        // The page changed, so the info view is looked up again on the new current fragment.
        info = page(activity).getView().findViewById(R.id.setlist_song_info);
        assertEquals("Next: Beta", info.getText().toString());
    }

    @Test
    public void transposeTextSizeAndShowDialogChangeThePage() {
        long a = song("Alpha", "{title:Alpha}\n[G]Hello");
        LyricActivity activity = open(a, -1);

        menu(activity, R.id.menu_transpose);
        // The list item at index 13 is expected to store a transpose of 2 and send it to the page
        // as a JavaScript call.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(13);
        assertEquals(2, SongDBAdapter.getTransposeValue(cr, a));
        assertEquals("javascript:window.convert('2',true);", web(activity).getLastLoadedUrl());

        menu(activity, R.id.menu_text_size);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // List item 0 is expected to store a scale of 1, which the reloaded HTML carries as a
        // viewport initial-scale of 0.4.
        assertEquals(1, SongDBAdapter.getLyricsScale(cr, a));
        assertTrue(html(activity).contains("initial-scale=0.4"));

        menu(activity, R.id.menu_show_lyric_items);
        View show = dialogView(activity, "lyric_visibility");
        show.findViewById(R.id.show_lyrics_only).performClick();
        show.findViewById(R.id.show_title).performClick();
        show.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After "lyrics only" and the title toggle are saved, the header is left out of the HTML
        // and other items are hidden with display:none.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_lyrics", false));
        assertFalse(html(activity).contains("lyricsHeader"));
        assertTrue(html(activity).contains("display:none"));

        // The Actions dialog saves nothing while unpaid.
        menu(activity, R.id.menu_actions);
        View actions = dialogView(activity, "actions");
        actions.findViewById(R.id.start_metronome).performClick();
        actions.findViewById(R.id.save).performClick();
        // An absent key shows that Save stored nothing while unpaid.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("start_metronome_on_play"));
    }

    @Test
    public void autoscrollIsPaidAndToggles() {
        long a = song("Alpha", "[G]Hello");
        LyricActivity unpaid = open(a, -1);
        menu(unpaid, R.id.autoscroll);
        assertFalse(page(unpaid).isAutoScrolling());
        // Unpaid, the menu item offers a purchase instead of scrolling.
        assertEquals(unpaid.getString(R.string.purchase), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        buy("override_full_subscription", Consts.PurchaseState.OVERRIDE_PURCHASE);
        // A new activity is opened so the purchase state is read afresh.
        LyricActivity paid = open(a, -1);
        // Checked before the looper runs: Robolectric's page has no height, so the first step ends it.
        shadowOf(paid).clickMenuItem(R.id.autoscroll);
        assertTrue(page(paid).isAutoScrolling());
        // mScrollMode is set while scrolling runs, and the second click stops it.
        assertNotNull(paid.mScrollMode);
        shadowOf(paid).clickMenuItem(R.id.autoscroll);
        assertFalse(page(paid).isAutoScrolling());
    }

    @Test
    public void playerPlaysAndPausesTheSongsAudio() throws Exception {
        File audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        new FileOutputStream(audio).close();
        // The empty file is registered with 125000 ms, so the duration shown is 125 s, that is
        // 2:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        long a = song("Alpha", "[G]Hello", 0L, audio.getAbsolutePath(), "");
        ActivityController<LyricActivity> controller = Robolectric.buildActivity(LyricActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LyricActivity.class).putExtra("songid", a)).setup();
        LyricActivity activity = controller.get();

        // A song with audio shows the player fragment.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_content).getVisibility());
        activity.findViewById(R.id.btnPlay).performClick();
        assertTrue(activity.mMediaPlayer.isPlaying());
        // rotating goes on playing, and only the new player page observes auto play
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mMediaPlayer.isPlaying());
        assertEquals(1, ((MyApplication) activity.getApplication()).getAutoPlayObserver().countObservers());
        // Idling 200 ms runs the player's posted updates, so the time text has been written before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("0:00/2:05", ((TextView) activity.findViewById(R.id.duration)).getText().toString());
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(activity.mMediaPlayer.isPlaying());

        menu(activity, R.id.menu_hide_audio_player);
        // Hiding the player also stores "showaudioplayer" as false, so the choice outlasts this
        // activity.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_content).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showaudioplayer", true));
    }

    @Test
    public void metronomeIsPaidShowsTempoAndSavesEdits() {
        long a = song("Alpha", "[G]Hello", 100L, "", "");
        // Beta's tempo 80 is what the metronome must show after paging away from Alpha.
        song("Beta", "[C]Bye", 80L, "", "");
        LyricActivity unpaid = open(a, -1);
        menu(unpaid, R.id.menu_metronome);
        // Without a purchase the metronome stays hidden.
        assertEquals(View.GONE, unpaid.findViewById(R.id.metronome_container).getVisibility());

        // Buying the "setlist" product unlocks the metronome.
        buy("setlist", Consts.PurchaseState.PURCHASED);
        LyricActivity activity = open(a, -1);
        menu(activity, R.id.menu_metronome);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.metronome_container).getVisibility());
        assertTrue(activity.mMetronomeFragment.isPlaying());
        assertEquals("100 bpm", ((TextView) activity.findViewById(R.id.metronome_tempo)).getText().toString());

        activity.findViewById(R.id.metronome_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View edit = dialogView(activity, "metronome_edit");
        ((TextView) edit.findViewById(R.id.edit_tempo)).setText("90");
        ((TextView) edit.findViewById(R.id.edit_time_signature_top)).setText("3");
        edit.findViewById(R.id.save).performClick();
        // The edit is saved to the song, and the shown time signature takes the new top 3 over a
        // bottom of 4.
        assertEquals(90, SongDBAdapter.getTempo(cr, a));
        assertEquals("90 bpm", ((TextView) activity.findViewById(R.id.metronome_tempo)).getText().toString());
        assertEquals("3/4", ((TextView) activity.findViewById(R.id.metronome_time_signature)).getText().toString());
        // a cleared tempo gives the default 120
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.metronome_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit = dialogView(activity, "metronome_edit");
        ((TextView) edit.findViewById(R.id.edit_tempo)).setText("");
        edit.findViewById(R.id.save).performClick();
        assertEquals("120 bpm", ((TextView) activity.findViewById(R.id.metronome_tempo)).getText().toString());

        // a cleared beats field in Actions saves the default 4
        menu(activity, R.id.menu_actions);
        View actions = dialogView(activity, "actions");
        ((TextView) actions.findViewById(R.id.metronome_beats)).setText("");
        actions.findViewById(R.id.save).performClick();
        // The -1 fallback separates a missing key from the stored default of 4.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getLong("play_metronome_beats", -1));

        menu(activity, R.id.menu_hide_metronome);
        // Hiding the metronome also stops it.
        assertFalse(activity.mMetronomeFragment.isPlaying());

        // After paging, the metronome plays the tempo of the song shown.
        activity.mPager.setCurrentItem(1 - activity.mPager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        menu(activity, R.id.menu_metronome);
        assertEquals("80 bpm", ((TextView) activity.findViewById(R.id.metronome_tempo)).getText().toString());
    }

    @Test
    public void metronomeEditSavesAfterRotation() {
        long a = song("Alpha", "[G]Hello", 100L, "", "");
        buy("setlist", Consts.PurchaseState.PURCHASED);
        ActivityController<LyricActivity> controller = Robolectric.buildActivity(LyricActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LyricActivity.class).putExtra("songid", a)).setup();
        menu(controller.get(), R.id.menu_metronome);
        controller.get().findViewById(R.id.metronome_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating with the edit dialog open checks that the restored dialog still saves into
        // the new activity's views.
        LyricActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        View edit = dialogView(activity, "metronome_edit");
        ((TextView) edit.findViewById(R.id.edit_tempo)).setText("90");
        edit.findViewById(R.id.save).performClick();
        assertEquals(90, SongDBAdapter.getTempo(cr, a));
        assertEquals("90 bpm", ((TextView) activity.findViewById(R.id.metronome_tempo)).getText().toString());
    }

    @Test
    public void insertSongFromCatalogAddsAPageAfterThePageShown() {
        long a = song("Alpha", "one"), b = song("Beta", "two");
        song("Gamma", "three");
        long setlist = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(0L, "Gig"));
        long first = SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, a);
        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, b);
        LyricActivity activity = open(a, first);
        // The setlist is Alpha, Beta; moving to page 1 shows Beta.
        activity.mPager.setCurrentItem(1);         // the song goes after the page shown
        shadowOf(Looper.getMainLooper()).idle();

        menu(activity, R.id.insert_song);
        // Item 0 is the choice that lists the catalog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog catalog = ShadowAlertDialog.getLatestAlertDialog();
        // Of the three songs only Gamma is offered, since Alpha and Beta are already in the
        // setlist.
        assertEquals(1, catalog.getListView().getAdapter().getCount());
        shadowOf(catalog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, activity.mPager.getAdapter().getCount());
        TextView info = page(activity).getView().findViewById(R.id.setlist_song_info);
        // The pager grows to 3, the shown page stays second, and Gamma lands right after Beta as
        // next.
        assertEquals("Song 2 of 3 - Next: Gamma", info.getText().toString());
    }

    @Test
    public void documentSongShowsPictureAndOtherFilesGoToAnotherApp() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chart.png");
        new FileOutputStream(picture).close();
        long a = song("Chart", "", 0L, "", picture.getAbsolutePath());
        LyricActivity activity = open(a, -1);
        // A picture document is drawn into the page as an img tag with its absolute path.
        assertTrue(html(activity).contains("<img") && html(activity).contains(picture.getAbsolutePath()));

        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        new FileOutputStream(text).close();
        // A non-picture document is handed to another app with ACTION_VIEW, a MIME type from its
        // extension, and a content URI rather than a file path.
        LyricFragment.openDocument(activity, text.getAbsolutePath());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
    }
}
