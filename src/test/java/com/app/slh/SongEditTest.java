/*
 * Drives the song editor activity under Robolectric and checks what its saves store. Each test
 * opens the editor with an intent, fills fields through their views, and clicks save. It then
 * reads the stored song back through the data adapters and the shared content resolver. The
 * helpers run in that order: open builds and sets up the activity, type writes text into a field
 * by view id, and save clicks the button and returns the song id the activity hands back. Intent
 * extras choose the mode: none or tags for a new song, _id for an existing one, song_type for a
 * break.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SongEditTest {

    /**
     * Resolver of the Robolectric application, used both to seed rows before the editor opens and
     * to check what a save stored.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private SongEdit open(Intent intent) {
        return Robolectric.buildActivity(SongEdit.class, intent).setup().get();
    }

    private void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * A save must finish the activity with RESULT_OK; the songid extra falls back to -1 when
     * absent, so a missing id shows up as -1 in the later lookups.
     */
    private long save(SongEdit a) {
        a.findViewById(R.id.btnsave).performClick();
        ShadowActivity shadow = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getLongExtra("songid", -1);
    }

    @Test
    public void addSongWithNewArtistAndGenreThenEditIt() {
        long tag = TagDBAdapter.insertTag(cr, "live", -1);
        SongEdit add = open(new Intent().putExtra("tags", String.valueOf(tag)));
        // A new song starts with a tempo of 120 before anything is typed.
        assertEquals("120", ((EditText) add.findViewById(R.id.edit_tempo)).getText().toString());
        type(add, R.id.edit_songname, "Night Train");
        type(add, R.id.autocomplete_artist, "New Artist");
        type(add, R.id.autocomplete_genre, "New Genre");
        type(add, R.id.edit_minute, "3");
        type(add, R.id.edit_second, "25");
        long id = save(add);

        Song song = SongDBAdapter.getSongFromID(cr, id);
        assertEquals("Night Train", song.getName());
        // Length is stored in seconds: 3 minutes and 25 seconds give 3 * 60 + 25 = 205.
        assertEquals(205L, (long) song.getSongLength());
        // No key was typed, so A is the key the new song gets.
        assertEquals("A", song.getSongKey());
        // Typed artist and genre names that match no existing row are stored as new artists and
        // genres and linked to the song by id.
        assertEquals("New Artist", ArtistDBAdapter.getArtistByID(cr, song.getArtistID()).getName());
        assertEquals("New Genre", GenreDBAdapter.getGenreByID(cr, song.getGenreID()).getName());
        // The tag id passed in the tags extra is applied to the new song on save.
        assertTrue(TagSongsDBAdapter.findTagSong(cr, tag, id) > 0);

        // Transpose is set outside the editor, so the check after the edit shows that saving keeps
        // a field the form does not show.
        SongDBAdapter.updateTranspose(cr, id, 2L);
        SongEdit edit = open(new Intent().putExtra("_id", id));
        assertEquals("New Artist", ((TextView) edit.findViewById(R.id.autocomplete_artist)).getText().toString());
        assertEquals("25", ((TextView) edit.findViewById(R.id.edit_second)).getText().toString());
        type(edit, R.id.edit_songname, "Night Train (live)");
        type(edit, R.id.edit_tempo, "96");
        // Opened with _id, the save updates that row and hands back the same id.
        assertEquals(id, save(edit));

        song = SongDBAdapter.getSongFromID(cr, id);
        assertEquals("Night Train (live)", song.getName());
        assertEquals(96L, (long) song.getTempo());
        // Still one song, so the edit did not insert a second row.
        assertEquals(1, SongDBAdapter.getSongCount(cr, true));
        // the existing song's lyrics are regenerated with its details
        assertTrue(song.getLyrics(), song.getLyrics().contains("{tempo:96}"));
        assertEquals(2L, song.getTranspose());
    }

    @Test
    public void addBreakHidesSongOnlyFields() {
        // A song_type of 1 opens the editor for a break, which hides every area listed below.
        SongEdit add = open(new Intent().putExtra("song_type", 1L));
        for (int area : new int[]{R.id.artist_layout, R.id.genre_area, R.id.audio_area, R.id.doc_area,
                R.id.tempo_area, R.id.time_signature_area, R.id.key_area, R.id.other_layout,
                R.id.youtube_area, R.id.depreciated_area})
            assertEquals(View.GONE, add.findViewById(area).getVisibility());
        type(add, R.id.edit_songname, "End of set 2");
        long id = save(add);
        assertEquals(1L, SongDBAdapter.getSongType(cr, id).longValue());

        // rotating keeps the break's type and hidden fields
        ActivityController<SongEdit> edit = Robolectric.buildActivity(SongEdit.class,
                new Intent().putExtra("_id", id).putExtra("song_type", 1L)).setup().recreate();
        // recreate rebuilds the activity as a rotation does, and the tempo area is still hidden
        // afterwards.
        assertEquals(View.GONE, edit.get().findViewById(R.id.tempo_area).getVisibility());
        // Saving after the rebuild still updates the break's row and keeps type 1.
        assertEquals(id, save(edit.get()));
        assertEquals(1L, SongDBAdapter.getSongType(cr, id).longValue());
    }

    @Test
    public void emptyNameAndEmptyNumberFieldsStillSave() {
        SongEdit add = open(new Intent());
        // Blank number fields must not stop the save.
        type(add, R.id.edit_tempo, "");
        type(add, R.id.edit_time_signature_top, "");
        long id = save(add);
        Song song = SongDBAdapter.getSongFromID(cr, id);
        assertEquals("", song.getName());
        // A blank tempo is stored as 0 and no length gives 0 seconds, while a blank top of the
        // time signature still leaves 4 beats.
        assertEquals(0L, (long) song.getTempo());
        assertEquals(0L, (long) song.getSongLength());
        assertEquals(4L, song.getTimeSignature().beats.longValue());
    }
}
