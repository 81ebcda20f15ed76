/*
 * Reads and writes song rows: static helpers query, insert, update and delete the songs table,
 * mostly through a ContentResolver on SongProvider.CONTENT_URI, while a few run raw SQL joins on a
 * passed SQLiteDatabase for setlist and filtered list screens. Cursor rows become Song or
 * SongViewModel objects through the two cursor mappers. File paths are stored with storage roots
 * swapped for placeholders by setReplacementFilePath and expanded again by getReplacementFilePath
 * on read. ChordPro-style lyrics are parsed into a SongHolder by processLyricsForSave, applied by
 * updateSongFromSongHolder, and rebuilt from the row's fields by updateLyricsFromSong. Display
 * scale is kept both in dedicated columns and in a comma-separated key:value blob, and most
 * writers also stamp LAST_EDIT_DATE with the current UTC time.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.Adapter;

import com.app.slh.contentprovider.SongProvider;
import com.app.slh.fileExplorer.DbxFile;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;
import com.app.slh.model.Genre;
import com.app.slh.model.MetronomeValues;
import com.app.slh.model.Song;
import com.app.slh.model.Tag;
import com.app.slh.utility.GeneralUtil;
import com.app.slh.viewmodel.SongViewModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;

public class SongDBAdapter {
    /**
     * Values pulled out of directive lines by processLyricsForSave; an empty string, transpose -1
     * and tempo 120 mean "not given", and updateSongFromSongHolder keeps the stored value in those
     * cases, so a directive that sets tempo to exactly 120 has the same effect as no tempo
     * directive.
     */
    public static class SongHolder {
        public String songKey = "";
        public String title = "";
        public String lyrics = "";
        public String artist = "";
        public String audioPath = "";
        public String documentPath = "";
        public String songTags = "";
        public String lyricTagIds = "";
        public String youTube = "";
        public String genre = "";
        public String notes = "";
        public String other = "";
        /**
         * -1 is the "no transpose directive" marker checked in updateSongFromSongHolder; a
         * directive with an unparsable number yields 0 instead.
         */
        public Long transpose = -1L;
        public String timesignature = "";
        /**
         * 120 is the "no tempo directive" marker checked in updateSongFromSongHolder.
         */
        public Long tempo = 120L;
    }

    /**
     * Column names of the songs table; "_id" is the row key used by the "_id=" and KEY_SONG_ID
     * selections throughout.
     */
    public static final String KEY_SONG_ID = "_id";
    public static final String DATABASE_TABLE_SONGS = "songs";
    public static final String SONG_NAME = "name";
    /**
     * Rows with song_type 1 are left out of the list query and of getSongCount, and
     * getSongLengthFromSongID only reports a length when the type is 0.
     */
    public static final String SONG_TYPE = "song_type";
    public static final String SONG_CREATION_DATE = "creation_date";
    public static final String ARTIST_ID = "artist_id";
    public static final String GENRE_ID = "genre_id";
    public static final String TEMPO = "tempo";
    public static final String SONG_KEY = "song_key";
    public static final String SONG_LENGTH = "song_length";
    public static final String LYRICS = "lyrics";
    public static final String NOTES = "notes";
    public static final String PRIVATE_NOTES = "private_notes";
    public static final String CREATED_BY_USERNAME = "created_by_username";
    /**
     * A value of 1 hides the song from getAllSongsItemsExCursor unless showDeactivated is set, and
     * from getSongCount unless includeDeprecated is set.
     */
    public static final String DEPRICATED = "depricated";
    /**
     * Soft-delete flag set to 1 by removeSong; most read filters use "!= 1 or IS NULL" so rows
     * with no value still count as live.
     */
    public static final String DELETED = "deleted";
    public static final String LAST_EDIT_DATE = "last_edit";
    public static final String AUTO_SCROLL_SPEED = "auto_scroll_speed";
    public static final String WEBVIEW_SCALE = "webview_scale";
    public static final String EXCLUDE_FROM_SYNC = "exclude_from_sync";
    public static final String TRANSPOSE = "transpose";
    public static final String OTHER = "other";
    public static final String AUDIO_LOCATION = "audio_location";
    public static final String DOCUMENT_LOCATION = "document_location";
    /**
     * Top and bottom of the time signature, carried in code as MetronomeValues.beats and
     * noteValue.
     */
    public static final String TIME_SIGNATURE_BEATS = "time_signature_top";
    public static final String TIME_SIGNATURE_NOTE_VALUE = "time_signature_bottom";
    /**
     * Free-form key:value string built by updateBlob from the BLOB_* keys below and parsed back by
     * getBlob.
     */
    public static final String BLOB = "blob";
    public static final String DBX_DOCUMENT_REV = "dbx_document_rev";
    public static final String DBX_AUDIO_REV = "dbx_audio_rev";
    public static final String LYRICS_SCALE = "lyrics_scale";

    /**
     * A value of 0, -1, NULL or empty marks a song that has not been given a cloud id;
     * getAllSongsNotInTheCloud and removeSong test for these.
     */
    public static final String CLOUD_ID = "cloud_id";
    public static final String YOUTUBE_URL = "youtube_url";

    /**
     * Keys inside the BLOB string; scale holds the legacy or PDF scale, x and y the offsets,
     * newscale the lyrics scale mirrored from LYRICS_SCALE.
     */
    public static final String BLOB_Y = "y";
    public static final String BLOB_X = "x";
    public static final String BLOB_SCALE = "scale";
    public static final String BLOB_NEW_SCALE = "newscale";

    /**
     * Projection for full-row queries; getSongItemFromCursor reads its columns by name from this
     * set, so a column it reads must stay listed here or the lookup yields index -1 and the read
     * fails.
     */
    public static String[] allColumnsProjection = { KEY_SONG_ID, CLOUD_ID,
            SONG_NAME, SONG_CREATION_DATE, SONG_TYPE, ARTIST_ID, GENRE_ID,
            TEMPO, SONG_LENGTH, NOTES, PRIVATE_NOTES, LYRICS,
            CREATED_BY_USERNAME, DEPRICATED, SONG_KEY, LAST_EDIT_DATE,
            WEBVIEW_SCALE, EXCLUDE_FROM_SYNC, AUTO_SCROLL_SPEED, TRANSPOSE, OTHER,
            AUDIO_LOCATION, YOUTUBE_URL, DOCUMENT_LOCATION, TIME_SIGNATURE_BEATS,
            TIME_SIGNATURE_NOTE_VALUE, DELETED, BLOB, DBX_DOCUMENT_REV, DBX_AUDIO_REV, LYRICS_SCALE };

    /**
     * Created in the constructor; only open() and close() use it, the static helpers go through a
     * ContentResolver or a caller-supplied database instead.
     */
    private SetlistHelperDatabase dbHelper;

    private final Context context;

    /**
     * Set only by open(), so close() must not be called before open().
     */
    private SQLiteDatabase db;

    public SongDBAdapter(Context ctx) {
        this.context = ctx;
        dbHelper = new SetlistHelperDatabase(context);
    }

    /**
     * If opening for writing throws, a read-only handle is taken instead, so a caller may end up
     * holding a database on which writes fail.
     */
    public void open() throws SQLiteException {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    public void close() {
        db.close();
    }

    /**
     * Finds the id of a live song whose document file name equals fileName, ignoring case; returns
     * 0 when none matches.
     */
    public static Long findDocument(ContentResolver resolver, String fileName) {
        Long songId = 0L;

        // The LIKE substring filter narrows candidates in SQL, with quotes doubled to stay inside
        // the literal; "%" or "_" inside fileName act as LIKE wildcards, which is harmless because
        // each candidate is compared exactly below.
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { KEY_SONG_ID, DOCUMENT_LOCATION }, DOCUMENT_LOCATION
                        + " like '%" + fileName.replace("'", "''") + "%' and (" + DELETED + " != 1 or " + DELETED + " IS NULL)" ,
                null, null);
        if (cursor != null && !(cursor.getCount() == 0) && cursor.moveToFirst()) {
            if (cursor.getCount() > 1)
                Log.i("cursor count", "Break on the cursor count");
            do {
                String documentLocation = cursor.getString(cursor
                        .getColumnIndex(SongDBAdapter.DOCUMENT_LOCATION));
                Long foundSongId = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.KEY_SONG_ID));

                // Exact comparison on the last path segment only: for fileName "Song.pdf",
                // "/docs/song.pdf" matches, while "/docs/MySong.pdf" passed the LIKE filter but
                // fails here.
                if (FilenameUtils.equals(FilenameUtils.getName(documentLocation),
                        fileName, false, IOCase.INSENSITIVE)) {
                    songId = foundSongId;
                    // The cursor is closed before the early return, since the shared close at the
                    // end is skipped on this path.
                    cursor.close();
                    return songId;
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return songId;
    }

    /**
     * Returns an open cursor that the caller must close, or null rather than an empty cursor when
     * there are no live songs.
     */
    public static Cursor getAllSongs(ContentResolver resolver) {
        Cursor cursor = resolver.query(Uri.parse(SongProvider.CONTENT_URI + "/"),
                allColumnsProjection, " (" + DELETED + " != 1 or " + DELETED + " IS NULL)", null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                return cursor;
            }
                cursor.close();
        }
        return null;
    }

    /**
     * Delegates with -1, which the overload below treats as "all sequence numbers".
     */
    public static Cursor getAllSongsInSetlistItemsCursor(
            SQLiteDatabase sqLiteDatabase, Long setlistId) {
        return getAllSongsInSetlistItemsCursor(sqLiteDatabase, setlistId,
                -1L);
    }

    /**
     * Joins the setlist's entries with their songs and optional artist and genre names, ordered by
     * sequencenumber; the ids are concatenated straight into the SQL, and any SQLiteException
     * yields null instead of a cursor.
     */
    public static Cursor getAllSongsInSetlistItemsCursor(
            SQLiteDatabase sqLiteDatabase, Long setlistId, Long sequenceNumber) {
        String query = " where setlist._id = " + setlistId;
        // -1 skips the sequence filter; any other value narrows the result to the one entry at
        // that position.
        if (sequenceNumber != -1) {
            query = query + " and setlistsong.sequencenumber = " + sequenceNumber;
        }

        try {
            // The setlistsong.songid column produced here is what getSongIdsInSetlist reads from
            // each adapter row, and the artist_name and genre_name aliases are what
            // getSongViewModelFromCursor looks for.
            return sqLiteDatabase
                    .rawQuery(
                            "select setlistsong.songid, songs.name, ARTIST.name as artist_name, "
                                    + "Genre.name as genre_name, songs.creation_date, songs.song_type, "
                                    + "songs.song_key, songs.tempo, songs.time_signature_top, "
                                    + "songs.time_signature_bottom, songs.song_length, songs.transpose, "
                                    + "songs.notes, songs.other, songs.blob, dbx_document_rev, dbx_audio_rev, "
                                    + "lyrics_scale, setlistsong._id, setlistsong.displaysequencenumber, "
                                    + "setlistsong.sequencenumber, setlistsong.setlistid from songs "
                                    + "inner join setlistsong on setlistsong.songid=songs._id "
                                    + "inner join setlist on setlist._id=setlistsong.setlistid "
                                    + "left outer join ARTIST on ARTIST._id=songs.artist_id "
                                    + "left outer join Genre on Genre._id=songs.genre_id"
                                    + query + " order by setlistsong.sequencenumber asc", null);
        } catch (SQLiteException ex) {
            return null;
        }
    }

    /**
     * Builds the filtered song list: search text, excluded ids, a raw column filter and a tag-id
     * list each add a condition to one WHERE clause; search must be non-null because its quotes
     * are replaced unconditionally.
     */
    public static Cursor getAllSongsItemsExCursor(SQLiteDatabase sqLiteDatabase, String search,
                                                  String songIdsToExclude, boolean showDeactivated, String sortColumn, String columnFilter, String tagIdFilter) {
        // With no sort column the list is ordered by songs.name.
        if(sortColumn == null || sortColumn.isEmpty()) {
            sortColumn = SongDBAdapter.DATABASE_TABLE_SONGS + "."
                    + SongDBAdapter.SONG_NAME;
        }

        // Quotes in the search text are doubled so they stay inside the SQL literal
        String escapedSearch = search.replace("'", "''");

        // The search term is matched as a substring of either the song name or the artist name; an
        // empty search adds no condition.
        String query = " where " + SongDBAdapter.SONG_TYPE + " != 1 " +
                ((showDeactivated) ? "" : " and " + DEPRICATED + " != 1") +
                " and (" + SongDBAdapter.DELETED + " != 1 or " + SongDBAdapter.DELETED + " IS NULL)" +
                (!search.isEmpty() ? " and (songs.name like '%" + escapedSearch
                        + "%' or ARTIST.name like '%" + escapedSearch + "%')"
                        : "");

        // songIdsToExclude is a comma list such as "3,7", giving " and songs._id NOT IN (3,7)";
        // getSongIdsInSetlist produces strings in this form.
        if (songIdsToExclude != null && !songIdsToExclude.isEmpty()) {
            query += String.format(" and %s.%s NOT IN (%s)",
                    DATABASE_TABLE_SONGS, KEY_SONG_ID, songIdsToExclude);
        }

        if(columnFilter != null && !columnFilter.isEmpty()) {
            // A "~" in the filter text is turned into "%", so "songs.name like 'A~'" becomes a
            // LIKE prefix match; the resulting text is appended to the WHERE clause as given.
            columnFilter = columnFilter.replace('~', '%');
            query += String.format(" and %s", columnFilter);
        }

        String tagJoin = "";
        String tagQuery = "";
        // "-1" means no tag filter; otherwise the TagSongs join limits rows to songs carrying one
        // of the listed tag ids.
        if(tagIdFilter != null && !tagIdFilter.isEmpty() && !tagIdFilter.equals("-1")) {
            tagQuery = String.format(" and ts.tag_id IN (%s)", tagIdFilter);
            tagJoin = "inner join TagSongs ts on ts.song_id=songs._id";
        }

        try {
            // DISTINCT collapses the duplicate rows the tag join produces when a song carries
            // several of the requested tags.
            return sqLiteDatabase
                    .rawQuery(
                            "select DISTINCT songs._id, songs.name, ARTIST.name as artist_name,  "
                                    + "Genre.name as genre_name, songs.creation_date, songs.song_type, "
                                    + "songs.tempo,  songs.time_signature_top, songs.time_signature_bottom, "
                                    + "songs.song_key, songs.song_length, songs.notes, songs.other, "
                                    + "songs.blob, songs.dbx_document_rev,  songs.dbx_audio_rev, "
                                    + "songs.transpose from songs "
                                    + tagJoin
                                    + " left outer join ARTIST on ARTIST._id=songs.artist_id"
                                    + " left outer join Genre on Genre._id=songs.genre_id"
                                    + query
                                    + tagQuery
                                    + " ORDER BY CASE WHEN "
                                    + sortColumn + "= '' THEN 1 ELSE 0 END, "
                                    + sortColumn
                                    + " COLLATE NOCASE asc", null);
        } catch (SQLiteException ex) {
            return null;
        }
    }

    /**
     * Returns songs without a cloud id: ifnull(length(...), 0) = 0 is true for both NULL and '',
     * and -1 is matched separately; DELETED is not part of this filter.
     */
    public static Cursor getAllSongsNotInTheCloud(ContentResolver resolver) {
        Cursor cursor = resolver.query(Uri.parse(SongProvider.CONTENT_URI + "/"),
                allColumnsProjection, " ifnull(length(" + CLOUD_ID + "), 0) = 0 or " + CLOUD_ID + " = -1" , null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                return cursor;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Opens the file with a MediaPlayer and prepares it synchronously, so this blocks for the time
     * the file takes to load.
     */
    public static int getAudioDurationInSeconds(String songLocation) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        int seconds = 0;
        try {
            mediaPlayer
                    .setDataSource(songLocation);
            mediaPlayer.prepare();
            // getDuration reports milliseconds; the division below truncates, so 185999 ms gives
            // 185 s, and a failure in any caught step leaves 0.
            seconds = mediaPlayer.getDuration();
            mediaPlayer.release();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return seconds / 1000;
    }

    /**
     * Returns the stored audio path with placeholders expanded by getReplacementFilePath, or ""
     * when the row is missing or the query returns no cursor.
     */
    public static String getAudioLocation(ContentResolver resolver,
                                          Long songId, Map<String, String> appSettings) {
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { AUDIO_LOCATION }, "_id=" + songId,
                null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                String audioLocation = cursor.getString(cursor
                        .getColumnIndex(SongDBAdapter.AUDIO_LOCATION));
                cursor.close();
                return getReplacementFilePath(audioLocation, appSettings);
            } else {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Returns the saved speed, or 6 when the row is missing, the query fails, or the stored value
     * is 0; a NULL column is read by getInt as 0 and so also maps to 6.
     */
    public static int getAutoScrollSpeed(ContentResolver resolver, Long songId) {

        int scrollSpeed = 6;
        try {
            Cursor cursor = resolver.query(
                    Uri.parse(SongProvider.CONTENT_URI + "/"),
                    new String[]{AUTO_SCROLL_SPEED}, "_id=" + songId,
                    null, null);
            if (cursor != null) {
                if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                    int savedSpeed = cursor.getInt(cursor
                            .getColumnIndex(SongDBAdapter.AUTO_SCROLL_SPEED));
                    cursor.close();
                    return (savedSpeed == 0) ? scrollSpeed : savedSpeed;
                } else {
                    cursor.close();
                    return 6;
                }
            }
        }catch (Exception e) {
            Log.e("getAutoScrollSpeed", "Problem getting scroll speed from getAutoScrollSpeed");
        }

        return 6;
    }

    /**
     * Parses the blob via GeneralUtil.parseCSVString; updateBlob writes it as pairs such as
     * "scale:125,x:0,y:0,newscale:0", and updateLegacyViewScale, updateNewViewScale and
     * updatePDFImgScale read those keys back.
     */
    public static Map<String, String> getBlob(ContentResolver resolver,
                                              Long songId) {
        String blob = getBlobString(resolver, songId);
        if (blob == null) {
            return new HashMap<String, String>();
        }

        return GeneralUtil.parseCSVString(blob);
    }

    /**
     * Yields "" when the row is missing, the cursor is null, or the column is NULL, so callers
     * never see null from here.
     */
    public static String getBlobString(ContentResolver resolver,
                                       Long songId) {
        String blob = "";
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { BLOB }, "_id=" + songId,
                null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                blob = cursor.getString(cursor
                        .getColumnIndex(SongDBAdapter.BLOB));
                if (blob == null)
                    blob = "";
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return blob;
    }

    /**
     * Same lookup as getAudioLocation but for the document column, expanding placeholders and
     * returning "" when the row is missing.
     */
    public static String getDocumentLocation(ContentResolver resolver,
                                             Long songId, Map<String, String> appSettings) {
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { DOCUMENT_LOCATION }, "_id=" + songId,
                null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                String documentLocation = cursor.getString(cursor
                        .getColumnIndex(SongDBAdapter.DOCUMENT_LOCATION));
                cursor.close();
                return getReplacementFilePath(documentLocation, appSettings);
            } else {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Collects the distinct upper-cased first characters of SONG_NAME across the cursor and
     * returns them sorted and concatenated; for names "beta", "Alpha", "bravo" the result is "AB",
     * and an empty cursor gives "".
     */
    public static String getFirstCharOfAllSongs(Cursor cursor) {
        ArrayList<String> list = new ArrayList<String>();
        try {

            // The caller's cursor is rewound here and left past the last row when the loop ends.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String songName = cursor.getString(cursor
                        .getColumnIndex(SongDBAdapter.SONG_NAME));

                // Empty names contribute no letter; upper-casing uses the device's default locale,
                // so the letters produced can vary by locale.
                if (!songName.isEmpty()) {
                    // Pull the first char
                    String firstChar = String.valueOf(
                            songName.charAt(0))
                            .toUpperCase(Locale.getDefault());

                    // Add to list if not already in the list
                    if (!list.contains(firstChar))
                        list.add(firstChar);

                }

                cursor.moveToNext();
            }

            // Sort the letters
            Collections.sort(list.subList(0, list.size()));

            StringBuilder sb = new StringBuilder();
            for (String s : list) {

                sb.append(s);
            }
            return sb.toString();

        } catch (Exception ex) {
            Log.i(SongDBAdapter.class.toString(), ex.getMessage());
            // If reading the cursor throws, a fixed letter string is returned instead of the
            // computed one.
            return " ABCDEFGHIJKLMNOPQRTSUVWXYZ";
        }
    }

    /**
     * Returns the stored lyrics scale, 0 when the row is missing or the column is NULL, and -1
     * only when the query returns no cursor.
     */
    public static long getLyricsScale(ContentResolver resolver,
                                             Long songId) {
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { LYRICS_SCALE }, "_id=" + songId,
                null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                long lyricsScale = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.LYRICS_SCALE));
                cursor.close();
                return lyricsScale;
            } else {
                cursor.close();
                return 0;
            }
        }
        return -1;
    }

    /**
     * Returns the map's value for key, or defaultValue when the key is absent or mapped to null;
     * parsedBlob itself must be non-null.
     */
    public static String getMapValueOrDefault(Map<String, String> parsedBlob, String key, String defaultValue) {
        if (parsedBlob.get(key) != null) {
            defaultValue = parsedBlob.get(key);
        }
        return defaultValue;
    }

    /**
     * Expands the placeholders that setReplacementFilePath stored; a null path or null settings
     * map gives "" rather than the path.
     */
    public static String getReplacementFilePath(String filePath, Map<String, String> appSettings) {
        String replacementString = "";
        if (filePath == null) return replacementString;
        if (appSettings == null) return replacementString;

        // Each placeholder is looked up in the original path
        String iSDC;
        String replacementPath;
        try{
            // When the path holds "[InternalSDCard]" but the setting is absent, replace is given
            // null and throws, and the path is returned unchanged by the handler below.
            iSDC = appSettings.get("[InternalSDCard]");
            if (filePath.contains("[InternalSDCard]")) {
                replacementPath = filePath.replace("[InternalSDCard]", iSDC);
            } else {
                replacementPath = filePath;
            }
        } catch (Exception ex){
            Log.e("getReplacementAudioPath", "problem replacing path");
            return filePath;
        }

        try{
            // A legacy "/sdcard" segment is also mapped to the internal root: with that setting
            // "/storage/emulated/0", "/sdcard/Music/a.mp3" becomes
            // "/storage/emulated/0/Music/a.mp3".
            if (filePath.contains("/sdcard")) {
                replacementPath = filePath.replace("/sdcard", iSDC);
            }

            String eSDC = appSettings.get("[ExternalSDCard]");
            // The external placeholder is expanded from the same original path; if its setting is
            // missing the exception is logged and whatever replacementPath already holds is
            // returned.
            if (filePath.contains("[ExternalSDCard]")) {
                replacementPath = filePath.replace("[ExternalSDCard]", eSDC);
            }
        } catch (Exception ex){
            Log.e("getReplacementAudioPath", "problem replacing path");
        }

        return replacementPath;
    }

    /**
     * Counts rows whose song_type is not 1 and whose DELETED is not 1, adding the DEPRICATED
     * condition only when includeDeprecated is false; a null cursor counts as 0.
     */
    public static int getSongCount(ContentResolver resolver, boolean includeDeprecated) {
        String whereClause = "";

        if (!includeDeprecated)
            whereClause += " and " + DEPRICATED + " != 1";

        whereClause += " and " + DELETED + " != 1";

        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { KEY_SONG_ID }, SONG_TYPE
                        + "!= 1" + whereClause, null, null);

        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Maps the first row with this cloud id, without filtering on DELETED; returns null when none
     * exists.
     */
    public static Song getSongFromCloudID(ContentResolver resolver, Long cloudId) {
        Cursor cursor = resolver.query(Uri.parse(SongProvider.CONTENT_URI + "/"), allColumnsProjection,
                CLOUD_ID + "=" + cloudId, null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                Song item = getSongItemFromCursor(cursor);
                cursor.close();
                return item;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps the row with this id whether or not it is soft-deleted, so removeSong can still find a
     * song that was already flagged.
     */
    public static Song getSongFromID(ContentResolver resolver, Long songId) {
        Cursor cursor = resolver.query(Uri.parse(SongProvider.CONTENT_URI + "/"), allColumnsProjection,
                KEY_SONG_ID + "=" + songId, null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                Song item = getSongItemFromCursor(cursor);
                cursor.close();
                return item;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the name with quotes doubled; only live rows qualify, the
     * first one found is returned, and any exception is logged and turned into null.
     */
    public static Song getSongFromName(ContentResolver resolver, String songName) {
        try {
            Cursor cursor = resolver.query(
                    Uri.parse(SongProvider.CONTENT_URI + "/"),
                    allColumnsProjection, SONG_NAME + "= '"
                            + songName.replaceAll("'", "''") + "' and (" + DELETED + " != 1 or " + DELETED + " IS NULL)", null, null);

            if (cursor != null) {
                if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                    Song item = getSongItemFromCursor(cursor);
                    cursor.close();
                    return item;
                } else {
                    cursor.close();
                    return null;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("getSongFromName api", songName);
        }

        return null;
    }

    /**
     * Reads the "songid" column from each adapter item, so the adapter must be backed by a cursor
     * such as getAllSongsInSetlistItemsCursor; three rows give "12,5,9" and an empty adapter gives
     * "".
     */
    public static String getSongIdsInSetlist(Adapter adapter) {
        String songIds = "";
        for (int i = 0; i < adapter.getCount(); i++) {

            Cursor cursor = (Cursor) adapter.getItem(i);

            long songId = cursor.getLong(cursor
                    .getColumnIndex("songid"));

            if (songIds.length() > 0) {
                songIds += "," + songId;
            } else {
                songIds += songId;
            }
        }
        return songIds;
    }

    /**
     * Maps the cursor's current row to a Song; the caller must have positioned the cursor, and
     * only null or empty cursors are rejected with SQLException.
     */
    public static Song getSongItemFromCursor(Cursor cursor)
            throws SQLException {

        if (cursor == null) {
            throw new SQLException("The song item cursor can't be null.");
        } else if (cursor.getCount() == 0) {
            throw new SQLException("The song item cursor can't be empty");
        }

        long songId = cursor.getInt(cursor.getColumnIndex(KEY_SONG_ID));
        String songName = cursor.getString(cursor.getColumnIndex(SONG_NAME));
        long creationDate = cursor.getLong(cursor
                .getColumnIndex(SONG_CREATION_DATE));
        long songType = cursor.getLong(cursor.getColumnIndex(SONG_TYPE));
        long artistId = cursor.getLong(cursor.getColumnIndex(ARTIST_ID));
        long genreId = cursor.getLong(cursor.getColumnIndex(GENRE_ID));
        long songTempo = cursor.getLong(cursor.getColumnIndex(TEMPO));
        long songTimeSigBeats = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_BEATS));
        long songTimeSigNoteVal = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_NOTE_VALUE));
        long songLength = cursor.getLong(cursor.getColumnIndex(SONG_LENGTH));
        String songNotes = cursor.getString(cursor.getColumnIndex(NOTES));
        long songPrivateNotes = cursor.getLong(cursor
                .getColumnIndex(PRIVATE_NOTES));
        String songLyrics = cursor.getString(cursor.getColumnIndex(LYRICS));
        String createdByUsername = cursor.getString(cursor
                .getColumnIndex(CREATED_BY_USERNAME));
        long deprecated = cursor.getLong(cursor.getColumnIndex(DEPRICATED));

        long deleted = cursor.getLong(cursor.getColumnIndex(DELETED));
		
        String key = cursor.getString(cursor.getColumnIndex(SONG_KEY));
        long cloudId = cursor.getLong(cursor.getColumnIndex(CLOUD_ID));

        long lastEdit = cursor.getLong(cursor.getColumnIndex(LAST_EDIT_DATE));
        String other = cursor.getString(cursor.getColumnIndex(OTHER));
        long transpose = cursor.getLong(cursor.getColumnIndex(TRANSPOSE));
        String youTubeUrl = cursor.getString(cursor.getColumnIndex(YOUTUBE_URL));
        String audioLocation = cursor.getString(cursor.getColumnIndex(AUDIO_LOCATION));
        // Null paths become "" here and below so that callers such as updateLyricsFromSong and
        // updateSongFromSongHolder can call equals or isEmpty on them without null checks.
        if (audioLocation == null) audioLocation = "";
        String documentLocation = cursor.getString(cursor.getColumnIndex(DOCUMENT_LOCATION));
        String blob = cursor.getString(cursor.getColumnIndex(BLOB));
        String dbxDocRev = cursor.getString(cursor.getColumnIndex(DBX_DOCUMENT_REV));
        String dbxAudioRev = cursor.getString(cursor.getColumnIndex(DBX_AUDIO_REV));
        Long lyricsScale = cursor.getLong(cursor.getColumnIndex(LYRICS_SCALE));

        if (documentLocation == null) documentLocation = "";

        // Both dates are rebuilt from stored epoch milliseconds; a NULL column is read as 0 and
        // becomes the 1970 epoch.
        Song song = new Song(songId, songName,
                new Date(creationDate), songType, artistId, genreId, songTempo, songLength,
                songNotes, songPrivateNotes, songLyrics, createdByUsername,
                deprecated, key, cloudId, new Date(lastEdit));
        song.setOther(other);
        song.setTranspose(transpose);
        song.setAudioLocation(audioLocation);
        song.setDocumentLocation(documentLocation);
        song.setYouTubeUrl(youTubeUrl);

        song.setDeleted(deleted);
		
        song.setBlob(blob);
        song.setDbxDocumentRev(dbxDocRev);
        song.setDbxAudioRev(dbxAudioRev);
        song.setLyricsScale(lyricsScale);
        // Tempo goes into the Song constructor, while beats and note value travel separately in a
        // MetronomeValues object.
        MetronomeValues mSign = new MetronomeValues();
        mSign.beats = songTimeSigBeats;
        mSign.noteValue = songTimeSigNoteVal;
        song.setTimeSignature(mSign);
        return song;

    }

    /**
     * Returns the stored length only for songs whose song_type is 0; a missing row or a null
     * cursor also yields -1.
     */
    public static long getSongLengthFromSongID(ContentResolver resolver,
                                               Long songId) {
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { SONG_TYPE, SONG_LENGTH }, SongDBAdapter.KEY_SONG_ID
                        + "=" + songId, null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                long songLength = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.SONG_LENGTH));
                long songType = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.SONG_TYPE));
                cursor.close();
                if (songType == 0) {
                    return songLength;
                }
                } else {
                cursor.close();
            }
        }
        // Not found, or not a regular song
        return -1;
    }

    /**
     * A NULL lyrics column comes back as null rather than "", while a missing row gives "".
     */
    public static String getSongLyrics(ContentResolver resolver, Long songId) {
        String songLyrics = "";
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { LYRICS }, SongDBAdapter.KEY_SONG_ID
                        + "=" + songId, null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {

                songLyrics = cursor.getString(cursor
                        .getColumnIndex(SongDBAdapter.LYRICS));
                cursor.close();
                return songLyrics;

            } else {
                cursor.close();
            }

        }
        return "";
    }

    /**
     * Queries the item URI for the id; when no row exists, moveToFirst fails, the read throws, and
     * the swallowed exception leaves "".
     */
    public static String getSongName(ContentResolver resolver, Long songId) {
        String songName = "";
        Cursor cursor = resolver
                .query(Uri.parse(SongProvider.CONTENT_URI + "/" + songId),
                        new String[] { SONG_NAME }, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                songName = cursor.getString(cursor
                        .getColumnIndex(SongDBAdapter.SONG_NAME));
            } catch (Exception ex) {
            }
            cursor.close();
        }
        return songName;
    }

    /**
     * Same pattern as getSongName: a missing row leaves the default type 0.
     */
    public static Long getSongType(ContentResolver resolver, Long songId) {
        Uri songUri = Uri.parse(SongProvider.CONTENT_URI + "/" + songId);

        Long songType = new Long(0);
        Cursor cursor = resolver.query(songUri,
                new String[] { SONG_TYPE }, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                songType = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.SONG_TYPE));
            } catch (Exception ex) {
            }
            cursor.close();
        }
        return songType;
    }

    /**
     * Maps a row of the join queries above to a SongViewModel; artist_name and genre_name are
     * aliases those joins produce, and when a cursor lacks them, or holds NULL from the outer
     * join, the names stay "".
     */
    public static SongViewModel getSongViewModelFromCursor(Cursor cursor)
            throws SQLException {

        if (cursor == null) {
            throw new SQLException("The song item cursor can't be null.");
        } else if (cursor.getCount() == 0) {
            throw new SQLException("The song item cursor can't be empty");
        }


        long songId = cursor.getLong(cursor.getColumnIndex(KEY_SONG_ID));
        String songName = cursor.getString(cursor.getColumnIndex(SONG_NAME));
        String key = cursor.getString(cursor.getColumnIndex(SONG_KEY));
        String notes = cursor.getString(cursor.getColumnIndex(NOTES));
        String other = cursor.getString(cursor.getColumnIndex(OTHER));

        String blob = cursor.getString(cursor.getColumnIndex(BLOB));
        String dbxDocRev = cursor.getString(cursor.getColumnIndex(DBX_DOCUMENT_REV));
        String dbxAudioRev = cursor.getString(cursor.getColumnIndex(DBX_AUDIO_REV));
        long creationDate = cursor.getLong(cursor.getColumnIndex(SONG_CREATION_DATE));
        long songType = cursor.getLong(cursor.getColumnIndex(SONG_TYPE));
        long songLength = cursor.getLong(cursor.getColumnIndex(SONG_LENGTH));
        long tempo = cursor.getLong(cursor.getColumnIndex(TEMPO));
        long songTimeSigBeats = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_BEATS));
        long songTimeSigNoteVal = cursor.getLong(cursor.getColumnIndex(TIME_SIGNATURE_NOTE_VALUE));
        long transpose = cursor.getLong(cursor.getColumnIndex(TRANSPOSE));

        String songArtist = "";
        if (cursor.getColumnIndex("artist_name") != -1) {
            songArtist = cursor.getString(cursor.getColumnIndex("artist_name"));
            if(songArtist == null) {
                songArtist = "";
            }
        }

        String songGenre = "";
        if (cursor.getColumnIndex("genre_name") != -1) {
            songGenre = cursor.getString(cursor.getColumnIndex("genre_name"));

            if(songGenre == null) {
                songGenre = "";
            }
        }

        SongViewModel song = new SongViewModel(songId, songName, songArtist, songGenre,
                new Date(creationDate), songType, songLength, notes, key, tempo, transpose);
        song.setOther(other);
        song.setBlob(blob);
        song.setDbxDocumentRev(dbxDocRev);
        song.setDbxAudioRev(dbxAudioRev);
        MetronomeValues mSign = new MetronomeValues();
        mSign.beats = songTimeSigBeats;
        mSign.noteValue = songTimeSigNoteVal;
        song.setTimeSignature(mSign);
        return song;
    }

    /**
     * Packs the filters into the query string of the provider's "/EX" path, URI-encoding each text
     * value and sending the flag as 1 or 0; returns null rather than an empty cursor, and the
     * caller must close a returned cursor.
     */
    public static Cursor getSongsWithParameters(ContentResolver resolver, String[] projection, String searchString, String sort, String columnFilter, String tagFilter, Boolean includeDeprecated) {
        String uri = SongProvider.CONTENT_URI + "/EX"
                + String.format("?search=%s&sort=%s&filter=%s&tags=%s&showdeactivated=%s", Uri.encode(searchString), Uri.encode(sort), Uri.encode(columnFilter), Uri.encode(tagFilter), Long.toString((includeDeprecated) ? 1 : 0));

        Cursor cursor = resolver.query(Uri.parse(uri), projection, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                return cursor;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * A NULL tempo column is read as 0, not the 120 default, which only applies when no row is
     * found.
     */
    public static long getTempo(ContentResolver resolver, Long songId) {
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { TEMPO }, "_id=" + songId,
                null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                long tempo = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.TEMPO));
                cursor.close();
                return tempo;
            } else {
                cursor.close();
            }
        }

        // If you could not find the tempo (May have been deleted) return the
        // default
        return 120;
    }

    /**
     * Returns tempo, beats and note value of the row, or a fresh MetronomeValues with its own
     * defaults when the row is missing or the cursor is null.
     */
    public static MetronomeValues getTimeSignature(ContentResolver resolver, Long songId) {
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] {TEMPO, TIME_SIGNATURE_BEATS, TIME_SIGNATURE_NOTE_VALUE },
                "_id=" + songId, null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                MetronomeValues mSign = new MetronomeValues();
                mSign.tempo = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.TEMPO));
                mSign.beats = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.TIME_SIGNATURE_BEATS));
                mSign.noteValue = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.TIME_SIGNATURE_NOTE_VALUE));
                cursor.close();
                return mSign;
            } else {
                cursor.close();
                return new MetronomeValues();
            }
        }
        return new MetronomeValues();
    }

    public static long getTransposeValue(ContentResolver resolver, Long songId) {
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { TRANSPOSE }, "_id=" + songId,
                null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                long transposeValue = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.TRANSPOSE));
                cursor.close();
                return transposeValue;
            } else {
                cursor.close();
            }
        }

        // If you could not find the transpose (May have been deleted) return 0
        // default
        return 0;
    }

    /**
     * The stored value is the scale times 100 as written by updateWebViewScale, so 1.25 is read
     * back as 125; 0 means a missing row, -1 a null cursor.
     */
    public static long getWebViewScale(ContentResolver resolver,
                                       Long songId) {
        Cursor cursor = resolver.query(
                Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[] { WEBVIEW_SCALE }, "_id=" + songId,
                null, null);
        if (cursor != null) {
            if (!(cursor.getCount() == 0) && cursor.moveToFirst()) {
                long webViewScale = cursor.getLong(cursor
                        .getColumnIndex(SongDBAdapter.WEBVIEW_SCALE));
                cursor.close();
                return webViewScale;
            } else {
                cursor.close();
                return 0;
            }
        }
        return -1;
    }

    // Add a new song
    public static long insertSong(ContentResolver resolver, Song song) {
        return insertSong(resolver, song, false);
    }

    // Add a new song
    public static long insertSong(ContentResolver resolver, Song song, boolean excludeFromSync) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SONG_NAME, song.getName());
        initialValues.put(SONG_CREATION_DATE, DateConverter.getCurrentUTCDate()
                .getTime());
        initialValues.put(SONG_TYPE, song.getSongType());
        initialValues.put(ARTIST_ID, song.getArtistID());
        initialValues.put(GENRE_ID, song.getGenreID());
        initialValues.put(TEMPO, song.getTempo());

        MetronomeValues mSign = song.getTimeSignature();
        initialValues.put(TIME_SIGNATURE_BEATS, mSign.beats);
        initialValues.put(TIME_SIGNATURE_NOTE_VALUE, mSign.noteValue);
        initialValues.put(SONG_LENGTH, song.getSongLength());
        initialValues.put(NOTES, song.getNotes());
        initialValues.put(PRIVATE_NOTES, song.getPrivateNotes());
        initialValues.put(LYRICS, song.getLyrics());
        initialValues.put(CREATED_BY_USERNAME, song.getCreateByUserName());
        initialValues.put(DEPRICATED, song.getDeprecated());
        initialValues.put(DELETED, song.getDeleted());

        initialValues.put(SONG_KEY, song.getSongKey());
        initialValues.put(CLOUD_ID, song.getCloudID());
        initialValues.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        initialValues.put(OTHER, song.getOther());
        initialValues.put(AUDIO_LOCATION, song.getAudioLocation());
        initialValues.put(DOCUMENT_LOCATION, song.getDocumentLocation());
        initialValues.put(YOUTUBE_URL, song.getYouTubeUrl());
        initialValues.put(BLOB, song.getBlob());
        initialValues.put(DBX_DOCUMENT_REV, song.getDbxDocumentRev());
        initialValues.put(DBX_AUDIO_REV, song.getDbxAudioRev());
        initialValues.put(WEBVIEW_SCALE, song.getWebViewScale());
        initialValues.put(LYRICS_SCALE, song.getLyricsScale());

        // Stored as 1 or 0 so isExcludedFromSync can test for exactly 1.
        if(excludeFromSync){
            initialValues.put(EXCLUDE_FROM_SYNC, 1);
        } else {
            initialValues.put(EXCLUDE_FROM_SYNC, 0);
        }

        Uri uri = null;
        uri = resolver.insert(SongProvider.CONTENT_URI, initialValues);

        // The new row id is taken from the last path segment of the returned URI, so a URI ending
        // in "/42" yields 42; a null URI from a failed insert throws here.
        return new Long(uri.getLastPathSegment());
    }

    /**
     * Reads the current row; a null or empty cursor or a NULL column is treated as not excluded,
     * and only the value 1 counts as excluded.
     */
    public static boolean isExcludedFromSync(Cursor songCursor) throws SQLException {
        if (songCursor == null) {
            return false;
        }
        else if (songCursor.getCount() == 0) {
            return false;
        }

        int idx = songCursor.getColumnIndex(EXCLUDE_FROM_SYNC);
        if(songCursor.isNull(idx)) {
            return false;
        }

        return songCursor.getInt(idx) == 1;

    }

    /**
     * An empty path returns false without touching the file system; path must be non-null.
     */
    public static boolean isFileOnDevice(String path) {
        if(path.length() > 0) {
            File f = new File(path);
            return f.exists();
        }
        return  false;
    }

    //Process the lyrics for saving.
    public static SongHolder processLyricsForSave(String lyrics){
        SongHolder songHolder = new SongHolder();

        try {

            String verses[] = lyrics.split("\n");

            for(int i=0; i<verses.length; i++) {
                // Each line is trimmed and loses one leading "[" and then one space, so "[ {key:
                // G}" becomes "{key: G}" and is read as key "G".
                verses[i] = verses[i].trim();

                // Strip a leading "[" and a following space
                verses[i] = StringUtils.removeStart(verses[i], "[");
                verses[i] = StringUtils.removeStart(verses[i], " ");

                if(stringContainsTag(verses[i], "key"))
                    songHolder.songKey = removeChordProTagReturnString(verses[i], "key");
                else if(stringContainsTag(verses[i], "tempo"))
                    songHolder.tempo = removeChordProTagReturnLong(verses[i], "tempo");
                else if(stringContainsTag(verses[i], "title") || stringContainsTag(verses[i], "t"))
                {
                    // Both prefixes are stripped in turn because either form may have matched;
                    // "{t:Song}" and "{title:Song}" both give "Song".
                    songHolder.title = removeChordProTagReturnString(verses[i], "t");
                    songHolder.title = removeChordProTagReturnString(songHolder.title, "title");
                }
                else if(stringContainsTag(verses[i], "subtitle") || stringContainsTag(verses[i], "st"))
                {
                    songHolder.artist = removeChordProTagReturnString(verses[i], "subtitle");
                    songHolder.artist = removeChordProTagReturnString(songHolder.artist, "st");
                }
                else if (StringUtils
                        .startsWithIgnoreCase(verses[i], "{document"))
                    songHolder.documentPath = removeChordProTagReturnString(verses[i],
                            "document");
                else if (StringUtils
                        .startsWithIgnoreCase(verses[i], "{audio"))
                    songHolder.audioPath = removeChordProTagReturnString(verses[i], "audio");
                else if (StringUtils
                        .startsWithIgnoreCase(verses[i], "{tags"))
                    songHolder.songTags = removeChordProTagReturnString(verses[i],
                            "tags");
                else if (stringContainsTag(verses[i], "youtube"))
                    songHolder.youTube = removeChordProTagReturnString(verses[i], "youtube");
                else if (stringContainsTag(verses[i], "genre"))
                    songHolder.genre = removeChordProTagReturnString(verses[i], "genre");
                else if (stringContainsTag(verses[i], "notes"))
                    songHolder.notes = removeChordProTagReturnString(verses[i], "notes");
                else if (stringContainsTag(verses[i], "other"))
                    songHolder.other = removeChordProTagReturnString(verses[i], "other");
                else if (stringContainsTag(verses[i], "transpose"))
                    songHolder.transpose = removeChordProTagReturnLong(verses[i], "transpose");
                else if (stringContainsTag(verses[i], "timesignature"))
                    songHolder.timesignature = removeChordProTagReturnString(verses[i], "timesignature");
            }

            songHolder.lyrics = lyrics;
        } catch (Exception ex) {
            // Any exception discards the partial result; updateSongFromSongHolder returns
            // immediately when handed null.
            songHolder = null;
        }

        return songHolder;
    }
	
    /**
     * Parses the directive value as a number: "{tempo: 96}" gives 96, while "{tempo: fast}" is
     * logged and gives 0.
     */
    public static Long removeChordProTagReturnLong(String value, String tag) {
        try {
            return Long.valueOf(removeChordProTagReturnString(value, tag));
        } catch (Exception ex) {
            Log.i(SongDBAdapter.class.getName(),
                    String.format("Error with value: %s. Error: %s", tag,
                            ex.getMessage()));
            return 0L;
        }
    }

    /*
     * Returns a string without the ChordPro Tag. Returns empty string if there
     * is an error. Note: The value needs to be trimmed of any whitespace
     * characters to work properly.
     */
    public static String removeChordProTagReturnString(String value, String tag) {
        try {

            // The closing brace is removed first, then either prefix form, then surrounding
            // spaces: "{key: G}" becomes "{key: G", then " G", then "G".
            value = StringUtils.removeEnd(value, "}");
            value = StringUtils.removeStart(value, String.format("{%s:", tag));
            value = StringUtils.removeStart(value, String.format("{ %s:", tag));

            return value.trim();
        } catch (Exception ex) {
            Log.i(SongDBAdapter.class.getName(),
                    String.format("Error with value: %s. Error: %s", tag,
                            ex.getMessage()));
            return "";
        }
    }

    /**
     * Deletes the row outright only when the song has no cloud id (0 or -1) and belongs to no
     * setlist; otherwise it sets DELETED to 1 and updates the last-edit time.
     */
    public static boolean removeSong(ContentResolver resolver, long songId) {
        boolean result = false;
        Song song = getSongFromID(resolver, songId);

        if(song != null) {
            long isSongInSetlistCount = SetlistSongDBAdapter.isSongInASetlist(resolver, songId);

            // A song that was not found also reaches the soft-delete update below, which then
            // matches no row and returns false.
            if ((song.getCloudID() == 0 || song.getCloudID() == -1) && isSongInSetlistCount == 0) {
                // Delete the song outright
                int count = resolver.delete(Uri.parse(SongProvider.CONTENT_URI + "/" + songId), null, null);
                return count > 0;
            }
        }

        //soft delete
        ContentValues args = new ContentValues();

        args.put(SongDBAdapter.DELETED, 1);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        int count = resolver.update(SongProvider.CONTENT_URI, args, KEY_SONG_ID
                + "=?", new String[] { Long.valueOf(songId)
                .toString() });

        result = count > 0;

        return result;
    }

    /**
     * Reverses getReplacementFilePath before saving: the first matching root is replaced, internal
     * before the legacy "/mnt/sdcard/" prefix before external; with internal root
     * "/storage/emulated/0", "/storage/emulated/0/Music/a.mp3" becomes
     * "[InternalSDCard]/Music/a.mp3".
     */
    public static String setReplacementFilePath(String filePath, Map<String, String> appSettings) {
        String replacementString = "";
        if (filePath == null) return replacementString;
        if (appSettings == null) return replacementString;

        try{
            String iSDC = appSettings.get("[InternalSDCard]");
            String eSDC = appSettings.get("[ExternalSDCard]");

            // If the internal-root setting is missing, contains(null) throws and the handler below
            // leaves the path unchanged.
            if (filePath.contains(iSDC)) {
                filePath = filePath.replace(iSDC, "[InternalSDCard]");
            } else if (filePath.startsWith("/mnt/sdcard/")) {
                filePath = filePath.replace("/mnt/sdcard/", "[InternalSDCard]/");
            } else if (!eSDC.isEmpty() && filePath.contains(eSDC)) {
                filePath = filePath.replace(eSDC, "[ExternalSDCard]");
            }

        } catch (Exception ex){
            Log.e("getReplacementFilePath", "problem replacing path");
        }

        return filePath;
    }

    /**
     * Case-insensitive prefix test for "{tag:" or "{ tag:"; the colon is required, so tag "t"
     * matches "{t:x}" but not "{title:x}".
     */
    public static boolean stringContainsTag(String value, String tag) {
        return StringUtils.startsWithIgnoreCase(value,
                String.format("{%s:", tag))
                || StringUtils.startsWithIgnoreCase(value,
                String.format("{ %s:", tag));
    }

    public static int updateAudioLocation(ContentResolver resolver, long songID,
                                          String audioLocation, String dbxRev, Map<String, String> appSettings) {
        // The duration is measured from the real device path before the root is swapped for a
        // placeholder, since the player needs a path it can open.
        int songLength = getAudioDurationInSeconds(audioLocation);
        audioLocation = setReplacementFilePath(audioLocation, appSettings);

        ContentValues args = new ContentValues();
        args.put(SONG_LENGTH, songLength);
        args.put(AUDIO_LOCATION, audioLocation);
        // The revision is written only when non-empty, so an empty value keeps the stored one;
        // dbxRev must be non-null.
        if (!dbxRev.isEmpty()) {
            args.put(DBX_AUDIO_REV, dbxRev);
        }
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songID) });
    }

    public static boolean updateAutoScrollSpeed(ContentResolver resolver,
                                                Long songId, int scrollSpeed) {
        ContentValues args = new ContentValues();
        args.put(AUTO_SCROLL_SPEED, scrollSpeed);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songId) }) > 0;
    }

    /**
     * Replaces the entire blob with four pairs, so any other keys in it are lost; null x or y are
     * written as 0, so scale 125, x null, y "3.5", newScale 0 gives
     * "scale:125,x:0,y:3.5,newscale:0".
     */
    public static boolean updateBlob(ContentResolver resolver,
                                     Long songId, long scaleValue, String x, String y, long newScale) {
        String blob = String.format("%s:%s,%s:%s,%s:%s,%s:%s", BLOB_SCALE,
                scaleValue, BLOB_X, (x != null) ? x : 0, BLOB_Y,
                (y != null) ? y : 0, BLOB_NEW_SCALE, newScale);

        ContentValues args = new ContentValues();
        args.put(BLOB, blob);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songId) }) > 0;
    }

    public static int updateDocumentLocation(ContentResolver resolver, long songID,
                                             String docLocation, String dbxRev, Map<String, String> appSettings) {

        // Placeholders go in before storage, and the revision is kept unless a non-empty one is
        // given; returns the number of rows updated.
        docLocation = setReplacementFilePath(docLocation, appSettings);

        ContentValues args = new ContentValues();
        args.put(DOCUMENT_LOCATION, docLocation);
        if(!dbxRev.isEmpty()) {
            args.put(DBX_DOCUMENT_REV, dbxRev);
        }
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());

        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songID) });
    }

    /**
     * Stores the view scale as a percentage in the blob's scale key, so 1.5 becomes 150, keeping
     * the existing x, y and newscale; a non-numeric stored newscale makes Long.valueOf throw.
     */
    public static boolean updateLegacyViewScale(ContentResolver resolver, Long songId, float scale) {
        Map<String, String> parsedBlob = getBlob(resolver, songId);
        String x = parsedBlob.get(BLOB_X);
        String y = parsedBlob.get(BLOB_Y);
        String newScale = getMapValueOrDefault(parsedBlob, BLOB_NEW_SCALE, "0");

        return updateBlob(resolver, songId, Math.round(scale * 100), x, y, Long.valueOf(newScale));
    }

    /**
     * Builds ChordPro text from the song without writing it: non-directive lines are kept in
     * order, and directives are regenerated from the current fields, so edits to name, key, tags
     * and the like appear in the text.
     */
    public static String updateLyricsFromSong(ContentResolver resolver, Song song) {
        StringBuilder lyrics = new StringBuilder();
        try{
            StringBuilder stringBuilder = new StringBuilder();
            String verses[] = song.getLyrics().split("\n");
            for(int i=0; i<verses.length; i++) {
                String verse = verses[i].trim();

                // Strip a leading "[" and a following space
                verse = StringUtils.removeStart(verse, "[");
                verse = StringUtils.removeStart(verse, " ");

                // Every directive the regenerator emits, including "extra" for the blob, is
                // dropped from the old text so that no directive appears twice in the output.
                if(!stringContainsTag(verse, "key")
                        && !stringContainsTag(verse, "tempo")
                        && !stringContainsTag(verse, "youtube")
                        && !stringContainsTag(verse, "title")
                        && !stringContainsTag(verse, "t")
                        && !stringContainsTag(verse, "subtitle")
                        && !stringContainsTag(verse, "st")
                        && !stringContainsTag(verse, "genre")
                        && !stringContainsTag(verse, "document")
                        && !stringContainsTag(verse, "audio")
                        && !stringContainsTag(verse, "tags")
                        && !stringContainsTag(verse, "notes")
                        && !stringContainsTag(verse, "other")
                        && !stringContainsTag(verse, "transpose")
                        && !stringContainsTag(verse, "extra")
                        && !stringContainsTag(verse, "timesignature"))
                    stringBuilder.append(verses[i]).append("\n");
            }

            // Output order is title and subtitle, then the body, then tempo, key, genre, document,
            // audio, tags, youtube, other, notes, time signature, transpose and extra.
            lyrics.append((!song.getName().equals("")) ? String.format("{title:%s}\n", song.getName()) : "");
            Artist songArtist = ArtistDBAdapter.getArtistByID(resolver, song.getArtistID());
            lyrics.append((songArtist != null) ? String.format("{subtitle:%s}\n", songArtist.getName()) : "");
            lyrics.append(stringBuilder);
            lyrics.append((!song.getTempo().equals("")) ? String.format("{tempo:%s}\n", song.getTempo()) : "");
            lyrics.append((!song.getSongKey().equals("")) ? String.format("{key:%s}\n", song.getSongKey()) : "");
            Genre songGenre = GenreDBAdapter.getGenreByID(resolver, song.getGenreID());
            lyrics.append((songGenre != null) ? String.format("{genre:%s}\n", songGenre.getName()) : "");
            lyrics.append((!song.getDocumentLocation().equals("")) ? String.format("{document:%s}\n", song.getDocumentLocation()) : "");
            lyrics.append((!song.getAudioLocation().equals("")) ? String.format("{audio:%s}\n", song.getAudioLocation()) : "");
            Tag[] tags = TagSongsDBAdapter.getSongTags(resolver, song.getID());
            if(tags.length > 0) {
                StringBuilder tagsString = new StringBuilder();
                for(int ti = 0; ti < tags.length; ti++) {
                    // Names are joined with ", " and the trailing separator is removed, so tags
                    // "rock" and "live" give "{tags:rock, live}".
                    tagsString.append(tags[ti].getName() + ", ");
                }
                lyrics.append((!tagsString.equals("")) ? String.format("{tags:%s}\n", StringUtils.trim(StringUtils.removeEnd(tagsString.toString(),", "))) : "");

            }
            lyrics.append((!song.getYouTubeUrl().equals("")) ? String.format("{youtube:%s}\n", song.getYouTubeUrl()) : "");
            lyrics.append((!song.getOther().equals("")) ? String.format("{other:%s}\n", song.getOther()) : "");
            lyrics.append((!song.getNotes().equals("")) ? String.format("{notes:%s}\n", song.getNotes()) : "");
            // A time signature directive is written only when it differs from 4/4, so 3/4 gives
            // "{timesignature:3/4}"; transpose is written only when non-zero.
            lyrics.append((song.getTimeSignature().beats != 4 || song.getTimeSignature().noteValue != 4)
                    ? String.format("{timesignature:%d/%d}\n", song.getTimeSignature().beats, song.getTimeSignature().noteValue): "");
            lyrics.append((song.getTranspose() != 0) ? String.format("{transpose:%d}\n", song.getTranspose()) : "");
            lyrics.append((!song.getBlob().isEmpty()) ? String.format("{extra:%s}\n", song.getBlob()) : "");

        } catch (Exception ex) {
            // Any exception while building falls back to the stored lyrics unchanged.
            return song.getLyrics();
        }

        return lyrics.toString();
    }

    /**
     * Unlike most writers here, this does not touch LAST_EDIT_DATE; updateNewViewScale calls it
     * alongside the blob update.
     */
    public static boolean updateLyricsScale(ContentResolver resolver, Long songId, long lyricsScale) {
        ContentValues args = new ContentValues();
        args.put(LYRICS_SCALE, lyricsScale);
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songId) }) > 0;
    }

    /**
     * Writes tempo and both time-signature parts in one update with a fresh last-edit time; true
     * when a row was changed.
     */
    public static boolean updateMetronome(ContentResolver resolver, Long songID, Long tempo, Long beats, Long noteValue) {
        // Update the tempo and time signature
        ContentValues args = new ContentValues();
        args.put(TEMPO, tempo);
        args.put(TIME_SIGNATURE_BEATS, beats);
        args.put(TIME_SIGNATURE_NOTE_VALUE, noteValue);
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songID) }) > 0;
    }

    /**
     * Records the new lyrics scale twice, in LYRICS_SCALE and as the blob's newscale, keeping the
     * blob's existing scale, x and y; these are two separate updates and the result reflects only
     * the blob write.
     */
    public static boolean updateNewViewScale(ContentResolver resolver, Long songId, long newScale) {
        Map<String, String> parsedBlob = getBlob(resolver, songId);
        String scale = getMapValueOrDefault(parsedBlob, BLOB_SCALE, "0");
        String x = parsedBlob.get(BLOB_X);
        String y = parsedBlob.get(BLOB_Y);

        boolean ret;

        long scaleValue = 0;
        if(scale != null) {
            scaleValue = Long.valueOf(scale);
        }
        updateLyricsScale(resolver, songId, newScale);
        ret = updateBlob(resolver, songId, scaleValue, x, y, newScale);
        return ret;
    }

    /**
     * Stores the width scale multiplied by 10000 in the blob's scale key, so 0.85 becomes 8500,
     * plus the offsets as decimal strings such as "12.5"; updateLegacyViewScale writes the same
     * key with a factor of 100.
     */
    public static boolean updatePDFImgScale(ContentResolver resolver, Long songId,
                                            float widthScale, float xOffset, float yOffset) {
        Map<String, String> parsedBlob = getBlob(resolver, songId);
        String newScale = getMapValueOrDefault(parsedBlob, BLOB_NEW_SCALE, "0");

        return updateBlob(resolver, songId, Math.round(widthScale * 10000), String.valueOf(xOffset),
                String.valueOf(yOffset), Long.valueOf(newScale));
    }

    /**
     * Writes most editable columns from the Song; creation date, song type, cloud id, lyrics
     * scale, auto-scroll speed and the sync-exclusion flag are left as stored, and lyrics only
     * when updateLyrics is true. Returns the number of rows updated.
     */
    public static int updateSong(ContentResolver resolver, long rowId, Song song, boolean updateLyrics) {

        ContentValues args = new ContentValues();
        args.put(SONG_NAME, song.getName());
        args.put(ARTIST_ID, song.getArtistID());
        args.put(GENRE_ID, song.getGenreID());
        args.put(TEMPO, song.getTempo());
        args.put(SONG_LENGTH, song.getSongLength());
        args.put(NOTES, song.getNotes());
        args.put(PRIVATE_NOTES, song.getPrivateNotes());
        args.put(OTHER, song.getOther());
        args.put(AUDIO_LOCATION, song.getAudioLocation());
        args.put(DOCUMENT_LOCATION, song.getDocumentLocation());
        args.put(TIME_SIGNATURE_BEATS, song.getTimeSignature().beats);
        args.put(TIME_SIGNATURE_NOTE_VALUE, song.getTimeSignature().noteValue);
        args.put(YOUTUBE_URL, song.getYouTubeUrl());
        args.put(TRANSPOSE, song.getTranspose());
        if (updateLyrics)
            args.put(LYRICS, song.getLyrics());
        args.put(CREATED_BY_USERNAME, song.getCreateByUserName());
        args.put(DEPRICATED, song.getDeprecated());

        args.put(DELETED, song.getDeleted());

        args.put(SONG_KEY, song.getSongKey());
        args.put(BLOB, song.getBlob());
        args.put(DBX_DOCUMENT_REV, song.getDbxDocumentRev());
        args.put(DBX_AUDIO_REV, song.getDbxAudioRev());
        args.put(WEBVIEW_SCALE, song.getWebViewScale());
        args.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(rowId) });
    }

    /**
     * Points the song at another artist row and updates the last-edit time; true when a row was
     * changed.
     */
    public static boolean updateSongArtist(ContentResolver resolver, Long songId,
                                           long artistId) {
        ContentValues args = new ContentValues();
        args.put(ARTIST_ID, artistId);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songId) }) > 0;
    }

    /**
     * Records the audio file revision and a fresh last-edit time; updateSongRevision routes audio
     * files here.
     */
    public static boolean updateSongAudioRevision(ContentResolver resolver, Long songID, String rev) {
        ContentValues args = new ContentValues();
        args.put(DBX_AUDIO_REV, rev);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());

        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songID) }) > 0;
    }

    /**
     * Sets the cloud id without changing LAST_EDIT_DATE and returns the number of rows updated.
     */
    public static long updateSongCloudId(ContentResolver resolver, long songId, long cloudId) {
        ContentValues args = new ContentValues();
        args.put(CLOUD_ID, cloudId);

        if(cloudId != -1)
			args.put(CLOUD_ID, cloudId);

        return resolver.update(SongProvider.CONTENT_URI, args, KEY_SONG_ID
                + "=?", new String[] { Long.valueOf(songId).toString() });

    }

    /**
     * Document counterpart of updateSongAudioRevision.
     */
    public static boolean updateSongDocumentRevision(ContentResolver resolver, Long songID, String rev) {
        ContentValues args = new ContentValues();
        args.put(DBX_DOCUMENT_REV, rev);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());

        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songID) }) > 0;
    }

    //Update the song properties from a song holder
    public static void updateSongFromSongHolder(ContentResolver resolver, Long songId, SongHolder lyricProcessResult) {
        if(lyricProcessResult == null) return;

        // Save the artist. We may have to create a new one
        long newArtistId = -1;
        // The artist and genre are resolved before the song is loaded, so they may be created even
        // when songId matches no song.
        if(!lyricProcessResult.artist.isEmpty())
            newArtistId = ArtistDBAdapter.getArtistIdNewOrExisting(resolver,
                    lyricProcessResult.artist);
        // Save the genre. We may have to create a new one
        long newGenreId = -1;
        if(!lyricProcessResult.genre.isEmpty())
            newGenreId = GenreDBAdapter.getGenreIdNewOrExisting(resolver,
                    lyricProcessResult.genre);

        // Update the properties on the song
        Song currentSong = SongDBAdapter.getSongFromID(resolver,
                songId);

        if(currentSong != null) {
            // Lyrics are always replaced, since the holder carries the full text that was parsed.
            currentSong.setLyrics(lyricProcessResult.lyrics);
            currentSong
                    .setSongKey((lyricProcessResult.songKey.isEmpty()) ? currentSong.getSongKey() : lyricProcessResult.songKey);
            currentSong.setName((lyricProcessResult.title.isEmpty()) ? currentSong.getName() : lyricProcessResult.title);
            if (newArtistId != -1)
                currentSong.setArtistID(newArtistId);
            currentSong.setAudioLocation((lyricProcessResult.audioPath.isEmpty()) ? currentSong.getAudioLocation() : lyricProcessResult.audioPath);
            currentSong.setDocumentLocation((lyricProcessResult.documentPath.isEmpty()) ? currentSong.getDocumentLocation() : lyricProcessResult.documentPath);

            // Tag names from the directive are turned into ids and the song's tags are then set
            // from that list, an empty list being passed as "".
            lyricProcessResult.lyricTagIds = TagDBAdapter.getTagIdsFromTagNameCSV(resolver, lyricProcessResult.songTags);

            TagDBAdapter.addSongTags(resolver, currentSong.getID(),
                    (lyricProcessResult.lyricTagIds.isEmpty()) ? "" : lyricProcessResult.lyricTagIds);
            currentSong.setYouTubeUrl((lyricProcessResult.youTube.isEmpty()) ? currentSong.getYouTubeUrl() : lyricProcessResult.youTube );
            if (newGenreId != -1)
                currentSong.setGenreID(newGenreId);
            currentSong.setNotes((lyricProcessResult.notes.isEmpty()) ? currentSong.getNotes() : lyricProcessResult.notes);
            currentSong.setOther((lyricProcessResult.other.isEmpty()) ? currentSong.getOther() : lyricProcessResult.other);
            // -1 and 120 are the SongHolder defaults, so a missing transpose or tempo directive
            // keeps the stored value.
            currentSong.setTranspose((lyricProcessResult.transpose == -1) ? currentSong.getTranspose() : lyricProcessResult.transpose);
            currentSong.setTempo((lyricProcessResult.tempo == 120) ? currentSong.getTempo() : lyricProcessResult.tempo);

            // Update the song and song lyrics if set.
            updateSong(resolver, currentSong.getID(), currentSong, true);
        }
    }

    /**
     * Sets the key and a fresh last-edit time; returns the number of rows updated.
     */
    public static int updateSongKey(ContentResolver resolver, long id, String songKey) {
        ContentValues args = new ContentValues();
        args.put(SONG_KEY, songKey);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, KEY_SONG_ID
                + "=?", new String[] { Long.toString(id) });
    }

    /**
     * Replaces the lyrics text and updates the last-edit time; true when a row was changed.
     */
    public static boolean updateSongLyrics(ContentResolver resolver,
                                           Long songId, String songLyrics) {
        ContentValues args = new ContentValues();
        args.put(LYRICS, songLyrics);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
       return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songId) }) > 0;
    }

    /**
     * Renames the song and updates the last-edit time; returns the number of rows updated.
     */
    public static int updateSongName(ContentResolver resolver, long id, String songName) {
        ContentValues args = new ContentValues();
        args.put(SONG_NAME, songName);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, KEY_SONG_ID
                + "=?", new String[] { Long.toString(id) });
    }

    /**
     * Routes a revision to the audio or document column according to the DbxFile type; any other
     * type is ignored.
     */
    public static void updateSongRevision(ContentResolver resolver, String revision, long songId, long mediaFileType) {
        // Only set if the revision is valid
        if (songId == -1 || revision == null)
            return;

        if (mediaFileType == DbxFile.AUDIO_FILE)
            updateSongAudioRevision(resolver, songId, revision);
        else if (mediaFileType == DbxFile.DOCUMENT_FILE)
            updateSongDocumentRevision(resolver, songId, revision);
    }


    /**
     * Sets the tempo and a fresh last-edit time; returns the number of rows updated.
     */
    public static int updateSongTempo(ContentResolver resolver, long id, Long tempo) {
        ContentValues args = new ContentValues();
        args.put(TEMPO, tempo);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, KEY_SONG_ID
                + "=?", new String[] { Long.toString(id) });
    }

    /**
     * Stores the video link and updates the last-edit time; true when a row was changed.
     */
    public static boolean updateSongYouTubeUrl(ContentResolver resolver,
                                               Long songId, String youTubeUrl) {
        ContentValues args = new ContentValues();
        args.put(YOUTUBE_URL, youTubeUrl);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songId) }) > 0;
    }

    /**
     * Writes both time-signature parts and a fresh last-edit time; the row count is returned
     * widened to long.
     */
    public static long updateTimeSignature(ContentResolver resolver, long id,
                                           long newBeats, long newNoteValue) {

        ContentValues args = new ContentValues();
        args.put(TIME_SIGNATURE_BEATS, newBeats);
        args.put(TIME_SIGNATURE_NOTE_VALUE, newNoteValue);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        return resolver.update(SongProvider.CONTENT_URI, args, KEY_SONG_ID
                + "=?", new String[] { Long.valueOf(id).toString() });
    }

    /**
     * Stores the transpose offset with a fresh last-edit time; true when a row was changed.
     */
    public static boolean updateTranspose(ContentResolver resolver,
                                          Long songId, Long transposeValue) {
        ContentValues args = new ContentValues();
        args.put(TRANSPOSE, transposeValue);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());

        return resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songId) }) > 0;
    }

    // Update the webview view scale property
    public static boolean updateWebViewScale(ContentResolver resolver, Long songID,
                                             float newScale) {

        long newScaleValue;
        // The float scale is kept as a rounded percentage, so 1.25 is stored as 125 and read back
        // as such by getWebViewScale.
        newScaleValue = Math.round(newScale * 100);

        ContentValues args = new ContentValues();
        args.put(WEBVIEW_SCALE, newScaleValue);
        args.put(LAST_EDIT_DATE, DateConverter
                .getCurrentUTCDate().getTime());
        int result = resolver.update(Uri.parse(SongProvider.CONTENT_URI + "/"), args, "_id=?",
                new String[] { Long.toString(songID) });

        // Also updates into legacy scale values for this view
        updateLegacyViewScale(resolver, songID, newScale);

        // The result reflects only the column update, not the blob update done by
        // updateLegacyViewScale.
        return (result > 0);
    }
}
