/*
 * Exercises the app's data layer under Robolectric through the application's ContentResolver and
 * the DB adapter classes. Each test makes its own rows, mostly with the song helper, reads them
 * back through the adapters and checks names, order, links or column values. The tests cover the
 * catalog search, sort, filter and tag queries; setlist ordering and cloning; tag linking; lyric
 * directives on save and on export; schema upgrades from versions 9 and 1 to 13; and the purchase
 * flags.
 */
package com.app.slh.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.slh.Consts;
import com.app.slh.MyApplication;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.model.MetronomeValues;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.Song;
import com.app.slh.model.Tag;
import com.app.slh.viewmodel.SongViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Resolver of the Robolectric application, so every adapter call below reaches the app's own
     * content providers and database.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Creates or reuses the artist and genre by name, even for "", then inserts a Song with id 0
     * and returns the id the adapter reports. In these tests type 1 marks a break and 0 a normal
     * song.
     */
    private long song(String name, String artist, String genre, long type) {
        Song song = new Song(0L, name, type);
        song.setArtistID(ArtistDBAdapter.getArtistIdNewOrExisting(cr, artist));
        song.setGenreID(GenreDBAdapter.getGenreIdNewOrExisting(cr, genre));
        return SongDBAdapter.insertSong(cr, song);
    }

    /**
     * Reads from the cursor's current position onward, so a cursor that was already moved must be
     * rewound first. A null cursor gives an empty list. The cursor is closed here.
     */
    private List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor != null && cursor.moveToNext())
            names.add(SongDBAdapter.getSongViewModelFromCursor(cursor).getName());
        if (cursor != null) cursor.close();
        return names;
    }

    @Test
    public void catalogQueryFindsSavedSongWithSearchSortFilterAndTags() {
        // Alpha and Gamma share "New Artist"; Beta has a blank artist and genre, and Interval is a
        // break.
        long alpha = song("Alpha", "New Artist", "New Genre", 0);
        song("Beta", "", "", 0);
        long gamma = song("Gamma", "New Artist", "", 0);
        song("Interval", "", "", 1);

        // Searching "new art" is expected to match the artist "New Artist" without regard to case,
        // and so return Alpha then Gamma. The first row also carries the joined artist and genre
        // names.
        Cursor cursor = SongDBAdapter.getSongsWithParameters(cr, null, "new art", "", "", "", false);
        cursor.moveToFirst();
        SongViewModel first = SongDBAdapter.getSongViewModelFromCursor(cursor);
        assertEquals("Alpha", first.getName());
        assertEquals("New Artist", first.getArtistName());
        assertEquals("New Genre", first.getGenreName());
        // moveToFirst already consumed the first row, and names() starts with moveToNext, so the
        // cursor is set back before the first row.
        cursor.moveToPosition(-1);
        assertEquals(Arrays.asList("Alpha", "Gamma"), names(cursor));

        // blank genres sort last; a break is never a catalog row
        SongDBAdapter.updateSongKey(cr, alpha, "D");
        SongDBAdapter.updateSongKey(cr, gamma, "C");
        // Sorting on song_key puts Gamma (C) before Alpha (D), and Beta, which has no key, last.
        // Interval is not listed.
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"),
                names(SongDBAdapter.getSongsWithParameters(cr, null, "", "song_key", "", "", false)));
        // The filter is passed as a raw condition on Genre.name. Only Alpha has a non-blank genre
        // ("New Genre"), and it is the only row expected.
        assertEquals(Arrays.asList("Alpha"),
                names(SongDBAdapter.getSongsWithParameters(cr, null, "", "", "Genre.name like '~Genre'", "", false)));
        // Checks that '&' survives both the search and the filter: "k & r" is a case-insensitive
        // substring of "Rock & Roll" ("ck & Ro").
        song("Rock & Roll", "", "R&B", 0);
        assertEquals(Arrays.asList("Rock & Roll"),
                names(SongDBAdapter.getSongsWithParameters(cr, null, "k & r", "", "Genre.name like 'R&B'", "", false)));

        // addSongTags takes tag ids as a string. Passing that id string to the query keeps only
        // songs linked to the tag, here Alpha.
        long tag = TagDBAdapter.insertTag(cr, "live", -1);
        TagDBAdapter.addSongTags(cr, alpha, String.valueOf(tag));
        assertEquals(Arrays.asList("Alpha"),
                names(SongDBAdapter.getSongsWithParameters(cr, null, "", "", "", String.valueOf(tag), false)));
    }

    @Test
    public void setlistSongsComeBackInOrderRenumberedAndCloned() {
        // Three songs and one break (type 1). A and C are appended first, so B and the break have
        // to be placed between them.
        long a = song("A", "", "", 0), b = song("B", "", "", 0), brk = song("Pause", "", "", 1), c = song("C", "", "", 0);
        long setlist = SetlistDBAdapter.insertSetlist(cr, new SetlistItem(0L, "Gig"));
        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, a);
        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlist, c);
        // B and the break are inserted after song a. The break's id has a leading space, which the
        // call is expected to tolerate.
        SetlistSongDBAdapter.insertSongs(setlist, new ArrayList<>(Arrays.asList(String.valueOf(b), " " + brk)), a, cr);

        Cursor cursor = SetlistSongDBAdapter.getSetlistSongs(cr, setlist);
        StringBuilder order = new StringBuilder();
        while (cursor.moveToNext())
            order.append(cursor.getString(cursor.getColumnIndex("name"))).append(' ')
                    .append(cursor.getLong(cursor.getColumnIndex("sequencenumber"))).append('/')
                    .append(cursor.getLong(cursor.getColumnIndex("displaysequencenumber"))).append(' ');
        cursor.close();
        // sequencenumber counts every row 1 to 4. displaysequencenumber does not advance past the
        // break: Pause shows 3 and C, the next song, also shows 3 while its sequence number is 4.
        assertEquals("A 1/1 B 2/2 Pause 3/3 C 4/3 ", order.toString());
        assertEquals(4L, (long) SetlistSongDBAdapter.getMaxSequenceNumber(cr, setlist));

        SetlistDBAdapter.cloneSetlist(cr, setlist);
        // The clone is looked up by the original name plus " clone"; its song ids must match the
        // original's in the same order.
        long clone = SetlistDBAdapter.getSetlistIdFromName(cr, "Gig clone");
        assertEquals(SetlistSongDBAdapter.getSongIdsInSetlist(cr, setlist), SetlistSongDBAdapter.getSongIdsInSetlist(cr, clone));
    }

    @Test
    public void tagsLinkAndUnlinkSongs() {
        long song = song("Tagged", "", "", 0);
        long live = TagDBAdapter.insertTag(cr, "live", -1);
        // Tag ids go in as one comma-and-space separated string, here "<live>, <slow>".
        TagDBAdapter.addSongTags(cr, song, live + ", " + TagDBAdapter.insertTag(cr, "slow", -1));
        // Asking for an existing tag name returns the existing id instead of adding a second
        // "live".
        assertEquals(live, TagDBAdapter.getTagIdNewOrExisting(cr, "live"));
        assertEquals(2, TagSongsDBAdapter.getSongTags(cr, song).length);

        // Removing only "live" must leave "slow" linked.
        TagDBAdapter.removeSongTags(cr, song, String.valueOf(live));
        Tag[] left = TagSongsDBAdapter.getSongTags(cr, song);
        assertEquals(1, left.length);
        assertEquals("slow", left[0].getName());
    }

    @Test
    public void savedDirectivesLinkExistingTagsAndKeepTranspose() {
        long song = song("Plain", "", "", 0);
        long live = TagDBAdapter.insertTag(cr, "live", -1);
        // processLyricsForSave reads the title, tags and transpose directives from the text, and
        // the result is written to the existing row. The tags directive must link the "live" tag
        // made above, which the id check confirms.
        SongDBAdapter.updateSongFromSongHolder(cr, song,
                SongDBAdapter.processLyricsForSave("{title:Renamed}\n{tags:live}\n{transpose:2}\n[C]Words"));

        Song saved = SongDBAdapter.getSongFromID(cr, song);
        assertEquals("Renamed", saved.getName());
        assertEquals(2, saved.getTranspose());
        assertEquals(live, (long) TagSongsDBAdapter.getSongTags(cr, song)[0].getID());

        // Every text field is set to "" and only beats is set on the metronome values. The
        // expected "3/4" therefore gets its 4 from the conversion, not from this song.
        Song threeFour = new Song(0L, "Waltz");
        threeFour.setSongKey("");
        threeFour.setLyrics("");
        threeFour.setDocumentLocation("");
        threeFour.setAudioLocation("");
        threeFour.setYouTubeUrl("");
        threeFour.setOther("");
        threeFour.setBlob("");
        MetronomeValues signature = new MetronomeValues();
        signature.beats = 3L;
        threeFour.setTimeSignature(signature);
        assertTrue(SongDBAdapter.updateLyricsFromSong(cr, threeFour).contains("{timesignature:3/4}"));
    }

    @Test
    public void versionNineDatabaseIsUpgraded() {
        SetlistHelperDatabase helper = new SetlistHelperDatabase(RuntimeEnvironment.getApplication());
        // In-memory database with bare songs and Tag tables, so onUpgrade runs directly from 9 to
        // 13 without going through the open helper.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table songs (_id integer primary key autoincrement, name text)");
        db.execSQL("create table Tag (_id integer primary key autoincrement, name text)");
        helper.onUpgrade(db, 9, 13);
        Cursor cursor = db.rawQuery("select deleted from Tag", null);
        // Only one column is selected, so index 0 proves that the upgrade added "deleted" to Tag.
        assertEquals(0, cursor.getColumnIndexOrThrow("deleted"));
        cursor.close();
        assertTrue(db.rawQuery("select lyrics_scale, dbx_audio_rev from songs", null).getColumnCount() == 2);
    }

    @Test
    public void versionOneDatabaseIsUpgraded() {
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath(SetlistHelperDatabase.DATABASE_NAME);
        // The databases folder may not exist yet in a fresh Robolectric app, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table songs (_id integer primary key autoincrement, cloud_id long, name text not null, creation_date long, song_type long, artist_id long, genre_id long, tempo long, "
                + "song_length long, notes text, private_notes long, lyrics text, created_by_username text, song_key text, last_edit long, depricated long)");
        old.execSQL("create table setlist (_id integer primary key autoincrement, cloud_id long, name text not null, creation_date long, last_edit long, make_public long, created_by_user text not null, gig_location text not null, gig_date long)");
        old.execSQL("create table ARTIST (_id integer primary key autoincrement, cloud_id long, last_edit long, name text not null)");
        old.execSQL("create table Genre (_id integer primary key autoincrement, cloud_id long, last_edit long, name text not null)");
        // The file is stamped as version 1 and closed, so opening it through the helper makes
        // SQLiteOpenHelper run the upgrade path up to 13.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new SetlistHelperDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(13, db.getVersion());
        // A catalog query on the upgraded file must return a cursor, which shows the schema it
        // needs is present.
        Cursor cursor = SongDBAdapter.getAllSongsItemsExCursor(db, "", null, false, "", "", "1");
        assertTrue(cursor != null);
        cursor.close();
    }

    @Test
    public void featureFlagsReadUnpaidUntilAPurchaseIsWritten() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The test refreshes the purchase info after each write before it reads any flag. With no
        // purchase written yet, setlist features are off.
        app.updatePurchaseInfo();
        assertFalse(app.getIsSetlistFeaturesEnabled());

        // A setlist purchase turns on setlist features but not lyrics features.
        PurchaseProvider.updatePurchasedState(cr, Consts.PurchaseState.PURCHASED, "setlist");
        app.updatePurchaseInfo();
        assertTrue(app.getIsSetlistFeaturesEnabled());
        assertFalse(app.getIsLyricsFeaturesEnabled());

        // An override of the full subscription turns the lyrics features on as well.
        PurchaseProvider.updatePurchasedState(cr, Consts.PurchaseState.OVERRIDE_PURCHASE, "override_full_subscription");
        app.updatePurchaseInfo();
        assertTrue(app.getIsLyricsFeaturesEnabled());

        // Writing CANCELED with "none" turns setlist features off again.
        PurchaseProvider.updatePurchasedState(cr, Consts.PurchaseState.CANCELED, "none");
        app.updatePurchaseInfo();
        assertFalse(app.getIsSetlistFeaturesEnabled());
    }
}
