/*
 * Drives the lyric search screen end to end: a submitted query loads a web search into the
 * WebView, then the test calls the JavaScript interface registered on that WebView as the page's
 * scripts would. It then checks that the add-song controls, the song name dialog and the stored
 * song all follow from that one call. The first test saves a new song and its artist. The second
 * starts the activity with an existing song's id, so saving updates that song, and then recreates
 * the activity while the name dialog is open. The main looper is idled after each click that shows
 * a dialog fragment, because the fragment can only be found by its tag once the posted transaction
 * has run.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.app.slh.Fragments.LyricSearchFragment;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 28: search, the page's result arrives through the JS bridge, add it as a new song. */
@RunWith(RobolectricTestRunner.class)
public class LyricSearchTest {

    @Test
    public void addsTheFoundLyricsAsANewSong() throws Exception {
        LyricSearchActivity activity = Robolectric.buildActivity(LyricSearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.searchtext)).setText("swing low");
        activity.findViewById(R.id.searchbutton).performClick();
        WebView page = activity.findViewById(R.id.lyricsview);
        // The query is percent-encoded and " lyrics" is appended, so "swing low" becomes
        // "swing%20low%20lyrics" in the loaded URL; the URL also serves as the assertion message.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://www.google.com/#q=swing%20low%20lyrics"));

        // what the injected find_song_name / find_artist / find_lyrics hand to the bridge
        LyricSearchFragment.LyricsParser bridge = (LyricSearchFragment.LyricsParser) shadowOf(page).getJavascriptInterface("LYRICSPARSER");
        // The title arrives with a trailing " Lyrics", which the add description below shows
        // stripped to "Swing Low".
        bridge.getLyrics("Swing Low Lyrics", "Wallace Willis", "[D]Swing low, sweet [G]chari[D]ot\n");
        StartTest.waitFor(() -> activity.findViewById(R.id.searchlyricbuttons).getVisibility() == View.VISIBLE);
        assertEquals("Add \"Swing Low\" as a new song", ((TextView) activity.findViewById(R.id.add_song_desc)).getText().toString());

        activity.findViewById(R.id.addnew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up by its "song_name_dialog" tag, and its artist field is already
        // filled with the artist that was passed to the bridge.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("song_name_dialog");
        assertEquals("Wallace Willis", ((TextView) dialog.getDialog().findViewById(R.id.artist_name)).getText().toString());
        dialog.getDialog().findViewById(R.id.save).performClick();

        Song song = SongDBAdapter.getSongFromName(activity.getContentResolver(), "Swing Low");
        // The saved lyrics start with a title directive and a subtitle directive holding the name
        // and the artist, each ended by CRLF, then a blank line, then the page's lyrics.
        assertTrue(song.getLyrics(), song.getLyrics().startsWith("{title:Swing Low}\r\n{subtitle:Wallace Willis}\r\n\r\n[D]Swing low"));
        assertEquals("Wallace Willis", ArtistDBAdapter.getArtistByID(activity.getContentResolver(), song.getArtistID()).getName());
        // After saving, the next started activity carries the new song's id as the "songid" extra.
        assertEquals(song.getID().longValue(), shadowOf(activity).getNextStartedActivity().getLongExtra("songid", -1));
    }

    @Test
    public void foundLyricsKeepTheSongsVideoLinkAndTheDialogItsNamesOnRotation() throws Exception {
        Song old = new Song(0L, "Shenandoah", 0L);
        old.setYouTubeUrl("https://video.example/shenandoah");
        // The song is inserted first so that its id can be passed in the "songid" extra; saving
        // then writes the found lyrics into that row and leaves its video link unchanged.
        long id = SongDBAdapter.insertSong(ScreenTestUtil.cr(), old);
        ActivityController<LyricSearchActivity> controller = Robolectric.buildActivity(LyricSearchActivity.class,
                new Intent().putExtra("songid", id)).setup();
        LyricSearchActivity activity = controller.get();
        WebView page = activity.findViewById(R.id.lyricsview);
        ((LyricSearchFragment.LyricsParser) shadowOf(page).getJavascriptInterface("LYRICSPARSER"))
                .getLyrics("Shenandoah", "Traditional", "Oh Shenandoah\n");
        StartTest.waitFor(() -> activity.findViewById(R.id.searchlyricbuttons).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.addnew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("song_name_dialog");
        dialog.getDialog().findViewById(R.id.save).performClick();

        Song song = SongDBAdapter.getSongFromID(activity.getContentResolver(), id);
        assertTrue(song.getLyrics(), song.getLyrics().contains("Oh Shenandoah"));
        assertEquals("https://video.example/shenandoah", song.getYouTubeUrl());

        // the name dialog shown again and rotated keeps its names
        activity.findViewById(R.id.addnew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() tears down and rebuilds the activity as a rotation would; the second idle
        // lets the restored dialog fragment attach before it is read.
        LyricSearchActivity rotated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("song_name_dialog");
        assertEquals("Traditional", ((TextView) dialog.getDialog().findViewById(R.id.artist_name)).getText().toString());
    }
}
