/*
 * Manages the TagSongs join table, which links tag ids to song ids. Static methods reach it
 * through TagSongsProvider via a ContentResolver. insertTagSong calls findTagSong first, so it
 * never adds a second link for the same tag and song, and getSongTags turns each link back into a
 * Tag through TagDBAdapter. The instance fields and open()/close() wrap a SQLiteDatabase from
 * SetlistHelperDatabase, and close() needs open() to have run first.
 */
package com.app.slh.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.app.slh.contentprovider.TagSongsProvider;
import com.app.slh.model.Tag;
import com.app.slh.model.TagSong;

public class TagSongsDBAdapter {

	// Database table
	public static final String DATABASE_TABLE_TAGSONGS = "TagSongs";
	public static final String KEY_TAGSONGS_ID = "_id";
    public static final String TAGSONGS_TAG_ID = "tag_id";
    public static final String TAGSONGS_SONG_ID = "song_id";


	private final Context context;
	private SetlistHelperDatabase dbHelper;
	private SQLiteDatabase db;

	public TagSongsDBAdapter(Context context) {
		this.context = context;
		dbHelper = new SetlistHelperDatabase(this.context);
	}

    /**
     * Returns the _id of the first link for this tag and song, or -1 when none exists;
     * insertTagSong relies on that -1.
     */
    public static long findTagSong(ContentResolver resolver, Long tagID, Long songID) {

        // Look up the TagSongs row linking the given tag and song
        Cursor cursor = resolver.query(
                Uri.parse(TagSongsProvider.CONTENT_URI + "/"),
                new String[] { KEY_TAGSONGS_ID, TAGSONGS_TAG_ID, TAGSONGS_SONG_ID },
                TAGSONGS_TAG_ID + "=? and " + TAGSONGS_SONG_ID + "=?",
                new String[]{ tagID.toString(), songID.toString() },
                null);

        if (cursor != null) {

            if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
                long foundID = cursor.getLong(cursor.getColumnIndex(KEY_TAGSONGS_ID));
                cursor.close();
                return foundID;
            }

            cursor.close();
        }

        return -1;
    }
    /**
     * Returns one slot per link row of the song, each filled with the Tag it points to. A tag_id
     * of -1, or a tag that getTagByID can't find, leaves that slot null, and a song with no links
     * gives an empty array. Soft-deleted tags are included, since getTagByID doesn't filter them.
     */
    public static Tag[] getSongTags(ContentResolver resolver, Long songID) {

        // Query the TagSongs rows for the given song
        Cursor cursor = resolver.query(
                Uri.parse(TagSongsProvider.CONTENT_URI + "/"),
                new String[] { KEY_TAGSONGS_ID, TAGSONGS_TAG_ID, TAGSONGS_SONG_ID },
                TAGSONGS_SONG_ID + "=?",
                new String[]{ songID.toString() },
                null);

        if (cursor != null) {

            if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
                Tag[] songTags = new Tag[cursor.getCount()];
                int i = 0;
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    long tagID = cursor.getLong(cursor.getColumnIndex(TAGSONGS_TAG_ID));

                    if (tagID != -1) {
                        songTags[i] = TagDBAdapter.getTagByID(resolver, tagID);
                    }

                    i++;
                    cursor.moveToNext();
                }

                cursor.close();
                return songTags;
            }

            cursor.close();
            return new Tag[0];
        }

        return new Tag[0];
    }

    /**
     * Builds a TagSong from the cursor's current row; the cursor must be on a row and carry _id,
     * tag_id and song_id.
     */
    public static TagSong getTagSongFromCursor(Cursor cursor) throws SQLException {
        if (cursor == null)
            throw new SQLException("The tag song cursor can't be null.");

        if (cursor.getCount() == 0)
            throw new SQLException("The tag song cursor can't be empty");

        long id = cursor.getInt(cursor.getColumnIndex(KEY_TAGSONGS_ID));
        long tagID = cursor.getInt(cursor.getColumnIndex(TAGSONGS_TAG_ID));
        long songID= cursor.getInt(cursor.getColumnIndex(TAGSONGS_SONG_ID));

        return  new TagSong(id, tagID, songID);
    }

    /**
     * Returns the tag's link rows with the cursor already on the first one, or null when there are
     * none; the caller closes it.
     */
    public static Cursor getTagSongsCursor(ContentResolver resolver, Long tagID) {

        // Query the TagSongs rows for the given tag
        Cursor cursor = resolver.query(
                Uri.parse(TagSongsProvider.CONTENT_URI + "/"),
                new String[] { KEY_TAGSONGS_ID, TAGSONGS_TAG_ID, TAGSONGS_SONG_ID },
                TAGSONGS_TAG_ID + "=?",
                new String[]{ tagID.toString() },
                null);

        if (cursor != null) {

            if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
                return cursor;
            }

            cursor.close();
        }

        return null;
    }

    /**
     * Returns the existing link's id when there is one. Otherwise it inserts a link and parses the
     * new id from the last path segment of the returned URI, so a URI ending in /27 gives 27.
     */
    public static long insertTagSong(ContentResolver resolver, long tagID, long songID) {

        long existingId = findTagSong(resolver, tagID, songID);
        if (existingId > -1) return existingId;

        ContentValues initialValues = new ContentValues();
        initialValues.put(TAGSONGS_TAG_ID, tagID);
        initialValues.put(TAGSONGS_SONG_ID, songID);

        Uri inserted = resolver.insert(TagSongsProvider.CONTENT_URI, initialValues);
        return Long.valueOf( inserted.getLastPathSegment() );
    }

	public void close() {
		db.close();
	}

    /**
     * Deletes every link between this tag and song, duplicates included.
     */
    public static void removeTagSong(ContentResolver resolver, Long tagId, Long songID) {
        resolver.delete(
                TagSongsProvider.CONTENT_URI,
                TAGSONGS_TAG_ID + "=? and " + TAGSONGS_SONG_ID + "=?",
                new String[]{ tagId.toString(), songID.toString() });

    }

    /**
     * Deletes all links for the tag; TagDBAdapter.removeTag calls it before it deletes or flags
     * the tag.
     */
    public static void removeTagSongsByTagId(ContentResolver resolver, Long tagId) {
        resolver.delete(
                TagSongsProvider.CONTENT_URI,
                TAGSONGS_TAG_ID + "=?",
                new String[]{ tagId.toString() });

    }

	/**
	 * Prefers a writable database and falls back to a readable one when opening for writing throws
	 * SQLiteException.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}

	}

}
