/*
 * Opens LyricEdit on a stored song through the "_id" extra and edits its lyrics field as a user
 * would, using the menu to convert, insert and save. The first test checks that a chord line above
 * a lyric line becomes inline ChordPro chords, that Insert items put the cursor inside the
 * directive they add, and that Save reads title, subtitle, key, tempo and tags directives into the
 * song, its artist and a tag link, storing lines with CRLF. The second checks the template an
 * empty song starts from.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricEditTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private LyricEdit open(long id) {
        return Robolectric.buildActivity(LyricEdit.class, new Intent().putExtra("_id", id)).setup().get();
    }

    @Test
    public void convertInsertAndSaveAppliesDirectives() {
        Song song = new Song(0L, "Grace");
        song.setLyrics("to be typed over");
        long id = SongDBAdapter.insertSong(cr, song);
        // The tag exists before saving, so the {tags:hymns} directive can link the song to it.
        long tag = TagDBAdapter.insertTag(cr, "hymns", -1);

        LyricEdit edit = open(id);
        EditText lyrics = (EditText) edit.findViewById(R.id.editLyric);
        assertEquals("Grace", ((TextView) edit.findViewById(R.id.songtitle)).getText().toString());
        lyrics.setText("G       C\nAmazing grace how sweet\nthe sound");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_convert_to_chordpro));
        // The chords sit at columns 0 and 8, and "Amazing " is 8 characters long, so [G] goes
        // before "Amazing" and [C] before "grace"; a trailing newline is added.
        assertEquals("[G]Amazing [C]grace how sweet\nthe sound\n", lyrics.getText().toString());

        lyrics.setSelection(0);
        shadowOf(edit).clickMenuItem(Menu.FIRST + 7); // Insert > Comment
        // The cursor lands after "{comment:", which is 9 characters, so the text typed next fills
        // the directive.
        assertEquals(9, lyrics.getSelectionStart());
        lyrics.getText().insert(9, "slowly");
        lyrics.setSelection(lyrics.length());
        shadowOf(edit).clickMenuItem(Menu.FIRST + 4); // Insert > Chorus: typing goes on its own line
        lyrics.getText().insert(lyrics.getSelectionStart(), "Leave the light on");
        lyrics.getText().insert(0, "{title:Amazing Grace}\n{subtitle:John Newton}\n{key:G}\n{tempo:80}\n{tags:hymns}\n");
        shadowOf(edit).clickMenuItem(Menu.FIRST); // Save
        // Save returns result code 3 and closes the editor.
        assertEquals(3, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());

        song = SongDBAdapter.getSongFromID(cr, id);
        assertEquals("Amazing Grace", song.getName());
        assertEquals("G", song.getSongKey());
        assertEquals(80L, (long) song.getTempo());
        assertEquals("John Newton", ArtistDBAdapter.getArtistByID(cr, song.getArtistID()).getName());
        assertTrue(TagSongsDBAdapter.findTagSong(cr, tag, id) > 0);
        // The comment inserted at the start sits above the converted chord line, and stored lines
        // end in CRLF.
        assertTrue(song.getLyrics(), song.getLyrics().contains("{comment:slowly}\r\n[G]Amazing [C]grace"));
        assertTrue(song.getLyrics(), song.getLyrics().contains("{soc}\r\nLeave the light on\r\n{eoc}"));
    }

    @Test
    public void emptyLyricsStartFromTheTemplate() {
        Song song = new Song(0L, "Blank");
        song.setSongKey("D");
        long id = SongDBAdapter.insertSong(cr, song);
        String text = ((EditText) open(id).findViewById(R.id.editLyric)).getText().toString();
        // The template takes the song's title and key, leaves the subtitle empty, fills in tempo
        // 120 and starts a [Verse 1] section.
        assertTrue(text, text.startsWith("{title:Blank}\n{subtitle:}\n\n{key:D}\n{tempo:120}\n\n[Verse 1]"));
    }
}
