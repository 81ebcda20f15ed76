/*
 * Lets the user edit one song's lyrics, insert ChordPro directives at the cursor, and save the
 * text back through SongDBAdapter. onCreate loads the song named by the "_id" extra into mSong,
 * mSongName and mLyrics. If the stored lyrics are empty, it shows a generated ChordPro template
 * instead. onCreateOptionsMenu builds Tools and Insert submenus and a Save item, and
 * onOptionsItemSelected dispatches on their ids. Insert actions go through insertText, the convert
 * action runs a bundled JavaScript function over the editor text with Rhino, and Save stores the
 * text, sets result 3 and finishes.
 */
package com.app.slh;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.Artist;
import com.app.slh.model.Song;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class LyricEdit extends AppCompatActivity {
    /**
     * These ids are consecutive from Menu.FIRST. onOptionsItemSelected tests them in one if-else
     * chain with R.id.menu_convert_to_chordpro and android.R.id.home, so an equal value would be
     * handled by whichever branch comes first.
     */
    private static final int ID_SAVE = Menu.FIRST;
    private static final int ID_INSERT_TITLE = Menu.FIRST + 1;
    private static final int ID_INSERT_CHORD = Menu.FIRST + 2;
    private static final int ID_INSERT_CHORUS = Menu.FIRST + 3;
    private static final int ID_INSERT_SOCEOC = Menu.FIRST + 4;
    private static final int ID_INSERT_SOTEOT = Menu.FIRST + 5;
    private static final int ID_INSERT_PAUSE = Menu.FIRST + 6;
    private static final int ID_INSERT_COMMENT = Menu.FIRST + 7;
    private static final int ID_INSERT_KEY = Menu.FIRST + 8;
    private static final int ID_INSERT_TEMPO = Menu.FIRST + 9;
    private static final int ID_INSERT_HIGHLIGHT = Menu.FIRST + 10;

    EditText mEditLyricSongLyric = null;
    TextView mEditLyricSongName = null;
    Uri mSongUri;
    String mSongName = null;
    String mLyrics = null;
    /**
     * This stays -1 until onCreate reads the "_id" extra, and it is the row id both for loading
     * the song and for the update on Save.
     */
    long mSongId = -1;
    Song mSong = null;
    MyApplication mApp;

    /**
     * Evaluates the script in Consts.lyricEditConvertToChordPro in a fresh Rhino scope, looks up
     * its global "ugsEditorPlus", and, if that is a function, calls it with mLyrics as the only
     * argument and turns the return value into a string. The caller must set mLyrics first. The
     * method returns null when the global is not a function or when anything throws; in that case
     * the stack trace is printed.
     */
    private String ConvertToChordpro() {
        String result = null;
        Context context = null;

        try {
            // args[0] = lyrics to convert
            Object[] args = {mLyrics};

            context = Context.enter();
            // Level -1 makes Rhino interpret the script instead of compiling it to JVM bytecode,
            // which the Android runtime cannot load.
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initStandardObjects();

            // Evaluate the script
            String script = Consts.lyricEditConvertToChordPro;
            context.evaluateString(scope, script, "JavaScript", 1, null);
            Object obj = scope.get("ugsEditorPlus", scope);

            if (obj instanceof Function) {
                Function function = (Function) obj;
                // Execute the method on function
                obj = function.call(context, scope, scope, args);

                result = Context.toString(obj);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on both success and exception, so every Context.enter is matched by an exit and
            // the thread's Rhino context is released.
            Context.exit();
        }
        return result;
    }

    //ChordPro
    private String createSongLyricsTemplate(Song song) {
        // Builds a starter ChordPro text: title, subtitle (the artist name, or empty when the
        // artist lookup returns null), key and tempo directives, then sample verses and a
        // {soc}/{eoc} chorus. For example, a song "Hey" with key G and tempo 120 starts
        // "{title:Hey}\n{subtitle:...}\n\n{key:G}\n{tempo:120}\n\n[Verse 1]". A null song gives an
        // empty string.
        String template = "";
        if(song != null) {
            String songTitle = song.getName();
            String chordProTitle = String.format("{title:%s}", songTitle);
            String artistName = "";
            Artist artist = ArtistDBAdapter.getArtistByID(getContentResolver(),song.getArtistID());
            if(artist != null) {
                artistName = artist.getName();
            }
            String chordProArtist = String.format("{subtitle:%s}", artistName);
            String chordProKey = String.format("{key:%s}", song.getSongKey());
            String chordProTempo = String.format("{tempo:%s}", song.getTempo());

            template = String.format("%s\n%s\n\n%s\n%s\n\n[Verse 1]\n[A]Sha la la la [D]Sha la\n\n{soc}\n[G]Oh la la \n[A]Oh la la\n{eoc}\n\n[Verse 2]\n[A]Sha la la la [D]Sha la\n\n",
                    chordProTitle, chordProArtist, chordProKey, chordProTempo);
        }
        return template;
    }

    /**
     * Inserts at the selection start, so a selected range is kept and the text goes in front of
     * it. The cursor then moves aOffset characters past the insertion point, which lets callers
     * place it inside the directive they just added. For example, "{comment:}\r\n" with offset 9
     * leaves the cursor between ':' and '}'.
     */
    private void insertText(String aInsert, int aOffset) {
        // Get the current index...
        int index = mEditLyricSongLyric.getSelectionStart();

        // Insert the text
        mEditLyricSongLyric.getText().insert(index, aInsert);

        // Move the cursor to an appropriate location
        mEditLyricSongLyric.setSelection(index + aOffset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initTheme runs before super.onCreate and setContentView, so any theme it applies is in
        // place when the layout inflates.
        mApp = (MyApplication)getApplication();
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lyric_edit);
        mEditLyricSongLyric= (EditText)findViewById(R.id.editLyric);
        mEditLyricSongName= (TextView)findViewById(R.id.songtitle);
        setTitle(R.string.editlyrics);

        // Get the song data that was passed to us...
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mSongUri = extras.getParcelable("vnd.android.cursor.item/setlist");
            // Bundle.getLong returns 0 when "_id" is absent, so a missing key still replaces the
            // -1 default.
            mSongId = extras.getLong("_id");
        }

        ContentResolver resolver = getContentResolver();
        mSong = SongDBAdapter.getSongFromID(resolver, mSongId);
        if (mSong != null) {
            mSongName = SongDBAdapter.getSongName(resolver, mSongId);
            mLyrics = SongDBAdapter.getSongLyrics(resolver, mSongId);

            // A song with no stored lyrics opens on the template. The template reaches the
            // database only if the user presses Save.
            if (mLyrics.equals("")) {
                mLyrics = createSongLyricsTemplate(mSong);
            }

            mEditLyricSongName.setText(mSongName);
            mEditLyricSongLyric.setText(mLyrics);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This flag picks between the light and dark icon variants for the Insert and Save items.
        boolean brightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT;

        // Create a sub menu
        SubMenu tools = menu.addSubMenu(getString(R.string.tools));
        tools.add(Menu.NONE, R.id.menu_convert_to_chordpro, Menu.NONE, R.string.convert_to_chord_pro);

        SubMenu insert = menu.addSubMenu(getString(R.string.insert));
        insert.add(Menu.NONE, ID_INSERT_TITLE, Menu.NONE, R.string.insert_title);
        insert.add(Menu.NONE, ID_INSERT_CHORD, Menu.NONE, R.string.insert_chord);
        insert.add(Menu.NONE, ID_INSERT_CHORUS, Menu.NONE, R.string.insert_chorus);
        insert.add(Menu.NONE, ID_INSERT_HIGHLIGHT, Menu.NONE, R.string.insert_highlight);
        insert.add(Menu.NONE, ID_INSERT_SOTEOT, Menu.NONE, R.string.insert_soteot);
        insert.add(Menu.NONE, ID_INSERT_SOCEOC, Menu.NONE, R.string.insert_soceoc);
        insert.add(Menu.NONE, ID_INSERT_COMMENT, Menu.NONE, R.string.comment);
        insert.add(Menu.NONE, ID_INSERT_PAUSE, Menu.NONE, R.string.pause);
        insert.add(Menu.NONE, ID_INSERT_KEY, Menu.NONE, R.string.key);
        insert.add(Menu.NONE, ID_INSERT_TEMPO, Menu.NONE, R.string.tempo);

        MenuItem toolsItem = tools.getItem();
        toolsItem.setIcon(R.drawable.ic_settings_light);
        toolsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem insertItem = insert.getItem();
        insertItem.setIcon(brightTheme ? R.drawable.ic_insert_chopro : R.drawable.ic_insert_chopro_dark);
        insertItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Save button
        MenuItem item = menu.add(Menu.NONE, ID_SAVE, Menu.NONE, R.string.save);
        item.setIcon(brightTheme ? R.drawable.ic_save : R.drawable.ic_save_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == ID_SAVE) {
            String lyric = mEditLyricSongLyric.getText().toString();
            // processLyricsForSave turns the raw editor text into a SongHolder, and
            // updateSongFromSongHolder writes it to row mSongId. Result code 3 then tells the
            // launching activity that the song was saved.
            SongDBAdapter.SongHolder holder = SongDBAdapter.processLyricsForSave(lyric);
            SongDBAdapter.updateSongFromSongHolder(getContentResolver(), mSongId, holder);

            setResult(3);
            finish();
        } else if (itemId == ID_INSERT_COMMENT) {
            // The offsets place the cursor where the user types next. Comment offset 9 lands
            // before '}', pause offset 12 is the full length and lands after the line break, chord
            // offset 1 lands between the brackets, and chorus offset 10 lands after its line
            // break.
            insertText("{comment:}\r\n", 9);
        } else if (itemId == ID_INSERT_PAUSE) {
            insertText("{pause:10}\r\n", 12);
        } else if (itemId == ID_INSERT_CHORD) {
            insertText("[]", 1);
        } else if (itemId == ID_INSERT_CHORUS) {
            insertText("[CHORUS]\r\n", 10);
        } else if (itemId == ID_INSERT_HIGHLIGHT) {
            // Offset 5 lands between {soh} and {eoh}, so the typed text falls inside the
            // highlight.
            insertText("{soh}{eoh}\r\n", 5);
        } else if (itemId == ID_INSERT_TITLE) {
            String title = mSong != null ? mSong.getName() : "";
            // Offset 7 lands just after "{title:", which is before the song name when one is
            // inserted.
            insertText(String.format("{title:%s}\r\n",title), 7);
        } else if (itemId == ID_INSERT_KEY) {
            // Key and tempo are inserted only when a song was loaded; otherwise the item does
            // nothing.
            if(mSong != null) {
                insertText("{key:" + mSong.getSongKey() + "}\r\n", 5);
            }
        } else if (itemId == ID_INSERT_TEMPO) {
            if(mSong != null) {
                insertText("{tempo:" + mSong.getTempo() + "}\r\n", 7);
            }
        } else if (itemId == ID_INSERT_SOCEOC) {
            // Offset 7 skips "{soc}\r\n" and puts the cursor on the blank line between the start
            // and end markers; the {sot}/{eot} case works the same way.
            insertText("{soc}\r\n\r\n{eoc}\r\n", 7);
        } else if (itemId == ID_INSERT_SOTEOT) {
            insertText("{sot}\r\n\r\n{eot}\r\n", 7);
        } else if (android.R.id.home == itemId) {
            // Up navigation opens MainActivity and finishes without saving, so unsaved edits are
            // dropped.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (itemId == R.id.menu_convert_to_chordpro) {
            // The editor's text is converted.
            mLyrics = mEditLyricSongLyric.getText().toString();
            // The editor text is copied into mLyrics first because ConvertToChordpro reads that
            // field. The result then replaces both the field and the editor, and a null result
            // from a script failure leaves the editor empty.
            String result = ConvertToChordpro();
            mLyrics = result;
            mEditLyricSongLyric.setText(result);
        }

        return true;
    }

    public class ChordProConverter {
        @JavascriptInterface
        public void convertToChordPro(String contents) {
            mLyrics = contents;
            mEditLyricSongLyric.setText(mLyrics);
            Log.i("convert to chord pro", contents);
        }
    }
}
