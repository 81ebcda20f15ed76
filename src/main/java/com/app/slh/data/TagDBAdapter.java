/*
 * Reads and writes tag rows and their links to songs. Most methods are static and go through a
 * ContentResolver to the tag content provider; a few instance methods instead use a SQLiteDatabase
 * from SetlistHelperDatabase, and these need open() to be called first and close() afterwards.
 * Song links are handled by TagSongsDBAdapter. Linking, unlinking, inserting, the static update
 * and soft-deleting all stamp last_edit with the current UTC time in milliseconds. A tag that has
 * a cloud_id is not removed outright by the static removeTag but flagged deleted=1, so getAllTags
 * and getTagCount filter that flag while the ID, cloud ID and name lookups do not.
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
import android.util.Log;

import com.app.slh.contentprovider.TagProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Tag;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TagDBAdapter {

	// Database table
	public static final String DATABASE_TABLE_TAG = "Tag";
	/**
	 * Column names shared by the provider queries and the direct SQLiteDatabase calls.
	 */
	public static final String KEY_TAG_ID = "_id";
	/**
	 * Which values mean "not in the cloud" depends on the caller: removeTag treats 0 and -1 that
	 * way, getAllTagsNotInTheCloud treats NULL, empty and -1 that way.
	 */
	public static final String CLOUD_ID = "cloud_id";
    public static final String TAG_NAME = "name";
	/**
	 * Holds epoch milliseconds, read back through new Date(lastEdit).
	 */
	public static final String LAST_EDIT_DATE = "last_edit";
	/**
	 * insertTag writes 1 or 0 here, and isExcludedFromSync treats only 1 as excluded.
	 */
	public static final String EXCLUDE_FROM_SYNC = "exclude_from_sync";
	/**
	 * 1 marks a soft-deleted tag; the list filters treat 0 and NULL as present.
	 */
	public static final String DELETED = "deleted";

	public static final String TAG_DESC = "description";

	private final Context context;
	private SetlistHelperDatabase dbHelper;
	/**
	 * Null until open() runs, so every instance method that uses it needs open() first.
	 */
	private SQLiteDatabase db;

	/**
	 * Every tag column, exclude_from_sync included; getTagIdFromName queries with it.
	 */
	public static String[] allColumnsProjection = { KEY_TAG_ID, CLOUD_ID, TAG_NAME, TAG_DESC, LAST_EDIT_DATE, EXCLUDE_FROM_SYNC, DELETED };
	public TagDBAdapter(Context context) {
		this.context = context;
		dbHelper = new SetlistHelperDatabase(this.context);
	}

	/**
	 * Links the song to each tag id in a comma-separated list and bumps each tag's last_edit.
	 * Pieces are trimmed and blank ones skipped, so "3, 7,,9" links 3, 7 and 9. A piece that isn't
	 * a number makes Long.valueOf throw, which stops the loop, keeps the earlier links and is only
	 * logged; a null list is also only logged.
	 */
	public static void addSongTags(ContentResolver resolver, Long songID, String tagIDs) {
        try {

            if (tagIDs.isEmpty()) return;
            String[] tags = tagIDs.split(",");

            for(int i=0; i<tags.length; i++) {

                String tagID = tags[i].trim();
                if (tagID.isEmpty()) continue;

                // Avoid null values for TagSongs record.. skip it
                Long tID = Long.valueOf(tagID);
                // insertTagSong returns the existing link instead of adding another, so a repeated
                // id in the list adds nothing.
                TagSongsDBAdapter.insertTagSong(resolver, tID, songID);
                updateTagLastEdit(resolver, tID);
            }


        } catch (Exception err) {
            Log.e("Function addSongTags", String.format("Problem parsing tags %s", err.getMessage()));
        }

	}

    /**
     * Returns the non-deleted tags ordered by name, or null instead of an empty cursor. Callers
     * must check for null and close the cursor they get; rows whose deleted is NULL count as
     * present.
     */
    public static Cursor getAllTags(ContentResolver resolver) {

        Cursor cursor = resolver.query(
                Uri.parse(TagProvider.CONTENT_URI + "/"),
                new String[] {
                        KEY_TAG_ID,
                        TAG_NAME,
                        CLOUD_ID,
                        DELETED,
                        LAST_EDIT_DATE,
                        EXCLUDE_FROM_SYNC },
                "(deleted != 1 or deleted IS NULL)",
                null,
                "name asc");

        if (cursor != null) {
            if (cursor.getCount() > 0)
                return cursor;

            // Close the empty cursor before returning null
            cursor.close();
        }
        return null;
    }

    /**
     * Returns tags whose cloud_id is NULL, empty or -1, deleted ones included, or null when there
     * are none. The projection carries exclude_from_sync, so isExcludedFromSync can be used on
     * these rows.
     */
    public static Cursor getAllTagsNotInTheCloud(ContentResolver resolver) {
        Cursor cursor = resolver.query(
                Uri.parse(TagProvider.CONTENT_URI + "/"),
                new String[]{
                        KEY_TAG_ID,
                        TAG_NAME,
                        CLOUD_ID,
                        DELETED,
                        LAST_EDIT_DATE,
                        EXCLUDE_FROM_SYNC},
                " ifnull(length(cloud_id), 0) = 0 or cloud_id = -1",
                null,
                null);

        if (cursor != null) {
            if (cursor.getCount() > 0)
                return cursor;

            // Close the empty cursor before returning null
            cursor.close();
        }
        return null;
    }

    /**
     * The selection is built by concatenation, so a null cloudID gives "cloud_id=null", which
     * matches nothing in SQL and returns null. Only the first match is used, and soft-deleted tags
     * are found too.
     */
    public static Tag getTagByCloudID(ContentResolver resolver, Long cloudID) {

        Cursor cursor = resolver.query(
                Uri.parse(TagProvider.CONTENT_URI + "/"),
                new String[]{
                        KEY_TAG_ID,
                        TAG_NAME,
                        CLOUD_ID,
                        DELETED,
                        LAST_EDIT_DATE},
                "cloud_id=" + cloudID,
                null,
                null);

        if (cursor != null) {
            if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
                Tag si = getTagItemFromCursor(cursor);
                cursor.close();
                return si;
            }

            cursor.close();
        }
        return null;
    }

    /**
     * Looks a tag up by _id, deleted or not, and returns null when no row matches.
     */
    public static Tag getTagByID(ContentResolver resolver, Long id) {

        Cursor cursor = resolver.query(
                Uri.parse(TagProvider.CONTENT_URI + "/"),
                new String[]{
                        KEY_TAG_ID,
                        TAG_NAME,
                        CLOUD_ID,
                        LAST_EDIT_DATE,
                        DELETED},
                "_id=" + id,
                null,
                null);

        if (cursor != null) {
            if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
                Tag si = getTagItemFromCursor(cursor);
                cursor.close();
                return si;
            }

            cursor.close();
        }
        return null;
    }

	/**
	 * Counts non-deleted tags with the same filter as getAllTags, and returns 0 when the query
	 * gives no cursor.
	 */
	public static int getTagCount(ContentResolver resolver)
	{
        int count = 0;
        Cursor cursor = resolver.query(
                Uri.parse(TagProvider.CONTENT_URI + "/"),
                new String[]{
                        KEY_TAG_ID },
                "(deleted != 1 or deleted IS NULL)",
                null,
                "name asc");

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
	}

    /**
     * Exact-name lookup that returns the _id, or -1 when no row matches or there is no cursor.
     * Soft-deleted tags still match.
     */
    public static long getTagIdFromName(ContentResolver resolver, String tagName) {
        long id = -1;
        Tag tagItem;


        Cursor cursor = resolver.query(
                Uri.parse(TagProvider.CONTENT_URI + "/"),
                allColumnsProjection,
                TAG_NAME + "=?",
                new String[] { tagName },
                null);

        if (cursor != null) {

            if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
                tagItem = getTagItemFromCursor(cursor);
                cursor.close();
                id = tagItem.getID();
                return id;
            }

            cursor.close();
            return id;
        }

        return id;
    }

    /**
     * Turns a list of tag names into a ", "-joined list of their ids, and inserts any unknown name
     * as a new tag with cloud_id -1. For "Rock, Jazz", with Rock at id 4 and Jazz inserted as 9,
     * the builder holds "4, 9, " and removeEnd trims it to "4, 9", which addSongTags can split
     * again.
     */
    public static String getTagIdsFromTagNameCSV(ContentResolver resolver, String tags)
    {
        // Return empty string on empty input
        if (tags.isEmpty()) return "";

        StringBuilder builder = new StringBuilder();
        try {

            // The pattern removes spaces after each comma but not before one, so "Rock ,Jazz"
            // looks up "Rock " with its trailing space.
            String[] strArr = tags.split(",\\s*");
            for (String str : strArr) {

                Long tagId = getTagIdByTagName(resolver, str);
                if (tagId == -1) {
                    tagId = insertTag(resolver, str, -1);
                }

                builder.append(String.format("%s, ", String.valueOf(tagId)));
            }

            return StringUtils.removeEnd(builder.toString(), ", ");

        } catch (Exception err) {
            Log.e("Function addSongTags", String.format("Problem parsing tags %s", err.getMessage()));
        }

        // Reached only after an exception; any tags inserted before it stay in the table.
        return "";

    }

    /**
     * Same name lookup as getTagIdFromName, but returns the whole Tag, or null when no row
     * matches.
     */
    public static Tag getTagItemByName(
            ContentResolver resolver,
            String tagName)
            throws SQLException {

        Cursor cursor = resolver.query(
                Uri.parse(TagProvider.CONTENT_URI + "/"),
                new String[]{
                        KEY_TAG_ID,
                        TAG_NAME,
                        CLOUD_ID,
                        LAST_EDIT_DATE,
                        DELETED},
                TAG_NAME + "=?",
                new String[] { tagName },
                null);
        if (cursor != null) {
            if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
                Tag ti = getTagItemFromCursor(cursor);
                cursor.close();
                return ti;
            }

            cursor.close();
        }
        return null;
    }

    /**
     * Builds a Tag from the cursor's current row, so the caller must have moved the cursor onto a
     * row. The projection must include _id, name, cloud_id, deleted and last_edit;
     * exclude_from_sync is not read.
     */
    public static Tag getTagItemFromCursor(Cursor cursor) throws SQLException {
        if (cursor == null)
            throw new SQLException("The tag item cursor can't be null.");

        if (cursor.getCount() == 0)
            throw new SQLException("The tag item cursor can't be empty");

        long id = cursor.getInt(cursor.getColumnIndex(KEY_TAG_ID));
        String name = cursor.getString(cursor.getColumnIndex(TAG_NAME));
        long cloudID = cursor.getInt(cursor.getColumnIndex(CLOUD_ID));
        long deleted = cursor.getInt(cursor.getColumnIndex(DELETED));
        long lastEdit = cursor.getLong(cursor.getColumnIndex(LAST_EDIT_DATE));

        return new Tag(id, name, cloudID, new Date(lastEdit), deleted);
    }


	/**
	 * Private twin of getTagIdFromName with a narrower projection; -1 means not found.
	 */
	private static long getTagIdByTagName(ContentResolver resolver, String tagName) {
		long id = -1;

		Tag tagItem;
        Cursor cursor = resolver.query(
                Uri.parse(TagProvider.CONTENT_URI + "/"),
				new String[] {KEY_TAG_ID, TAG_NAME, CLOUD_ID, LAST_EDIT_DATE, DELETED},
			    TAG_NAME + "=?",
                new String[] { tagName },
                null);

        if (cursor != null) {

            if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
                tagItem = getTagItemFromCursor(cursor);
                cursor.close();
                id = tagItem.getID();
                return id;
            }

            cursor.close();
			return id;
		}

		return id;
	}

    /**
     * Returns the id of the named tag, and inserts it with cloud_id -1 when it doesn't exist. An
     * empty name returns -1 without a query.
     */
    public static long getTagIdNewOrExisting(ContentResolver resolver, String tagName) {
        Tag tagItem;
        long id = -1;

        if (!tagName.isEmpty()) {
            tagItem = getTagItemByName(resolver, tagName);

            // Add a new row if tag does not exist
            if (tagItem == null) {
                return insertTag(resolver, tagName, new Long(-1));
            }
            else
            {
                return tagItem.getID();
            }
        }

        return id;
    }


    // insert a new tag
    public static long insertTag(ContentResolver resolver, String tagName,
                                 long cloudID) {
        // Shorthand that inserts with exclude_from_sync set to 0.
        return insertTag(resolver, tagName, cloudID, false);
    }

	// insert a new tag
	public static long insertTag(ContentResolver resolver, String tagName,
			long cloudID, boolean excludeOnUpload) {

		// New rows start with deleted 0 and last_edit set to now.
		ContentValues initialValues = new ContentValues();
		initialValues.put(TAG_NAME, tagName);
		initialValues.put(CLOUD_ID, cloudID);
        initialValues.put(DELETED, 0);
		initialValues.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
		if (excludeOnUpload) {
			initialValues.put(EXCLUDE_FROM_SYNC, 1);
		} else {
			initialValues.put(EXCLUDE_FROM_SYNC, 0);
		}
		Uri inserted = resolver.insert(TagProvider.CONTENT_URI, initialValues);
		// The id is parsed from the last path segment of the URI the provider returns, so a URI
		// ending in /15 gives 15.
		return Long.valueOf( inserted.getLastPathSegment() );
	}

    /**
     * Reads the current row of c. It returns true only when exclude_from_sync is exactly 1, and
     * false for a null or empty cursor or a NULL value; the column must be in the cursor's
     * projection.
     */
    public static boolean isExcludedFromSync(Cursor c) throws SQLException {
        if (c == null) return false;

        if (c.getCount() == 0) return false;
        int pos = c.getColumnIndex(EXCLUDE_FROM_SYNC);
        if (c.isNull(pos)) return false;

        return (c.getInt(pos) == 1);
    }

    /**
     * Unlinks the song from each tag id in the list and bumps each tag's last_edit. Blank pieces
     * are not skipped here: for "3,,7" tag 3 is unlinked, then Long.valueOf("") throws and tag 7
     * stays linked, with the error only logged.
     */
    public static void removeSongTags(ContentResolver resolver, Long songID, String tagIDs) {
        try {

            if (tagIDs.isEmpty()) return;
            String[] tags = tagIDs.split(",");

            for (int i = 0; i < tags.length; i++) {
                Long tID = Long.valueOf(tags[i].trim());
                TagSongsDBAdapter.removeTagSong(resolver, tID, songID);
                updateTagLastEdit(resolver, tID);
            }
        } catch (Exception err) {
            Log.e("Function addSongTags", String.format("Problem parsing tags %s", err.getMessage()));
        }

    }

    /**
     * Removes a tag's song links and then the tag, returning true when the row was deleted or
     * flagged. A tag with cloud_id 0 or -1 is deleted outright; one with, say, cloud_id 42 is kept
     * with deleted=1 and a new last_edit. Returns false for an unknown id, and any exception also
     * gives false.
     */
    public static boolean removeTag(ContentResolver resolver, long rowId) {
        boolean result = false;

        try {
            Tag t = getTagByID(resolver, rowId);
            if (t != null) {
                // Runs before either branch, and the links stay removed even if the later delete
                // or update changes nothing.
                TagSongsDBAdapter.removeTagSongsByTagId(resolver, rowId);
                if (t.getCloudID() == 0 || t.getCloudID() == -1) {
                    // Data was never synced, don't need a deleted flag
                    int count = resolver.delete(Uri.parse(TagProvider.CONTENT_URI + "/" + rowId), null,
                            null);
                    result = count > 0;
                } else if (t.getCloudID() != 0 && t.getCloudID() != -1) {
                    ContentValues values = new ContentValues();
                    values.put(DELETED, 1);
                    values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
                    int count = resolver.update(TagProvider.CONTENT_URI, values, KEY_TAG_ID + "=?",
                            new String[]{Long.valueOf(rowId).toString()});
                    result = count > 0;
                }
            }

        } catch (Exception err) {
            // do nothing..
        }

        return result;
    }

    /**
     * Writes name, cloud_id and deleted from tg and stamps last_edit with now, matching on tg's
     * id. Returns the number of rows changed, which is 0 if the id is absent; exclude_from_sync is
     * left as it is.
     */
    public static long updateTag(ContentResolver resolver, Tag tg ) {
        ContentValues values = new ContentValues();
        values.put(TAG_NAME, tg.getName());
        values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        values.put(CLOUD_ID, tg.getCloudID());
        values.put(DELETED, tg.getDeleted());

        return resolver.update( TagProvider.CONTENT_URI, values, KEY_TAG_ID + "=?", new String[] { Long.valueOf(tg.getID()).toString() } );
    }

    /**
     * Sets only cloud_id, leaves last_edit alone and returns the number of rows changed.
     */
    public static long updateTagCloudId(ContentResolver resolver, long tagId, long cloudId) {
        ContentValues values = new ContentValues();
        values.put(CLOUD_ID, cloudId);

        if (cloudId != -1) {
            values.put(CLOUD_ID, cloudId);
        }

        return resolver.update( TagProvider.CONTENT_URI, values, KEY_TAG_ID + "=?", new String[] { Long.valueOf(tagId).toString() } );
    }

    /**
     * Stamps last_edit with now. addSongTags and removeSongTags call it, so a change in a tag's
     * songs also counts as an edit of the tag.
     */
    public static long updateTagLastEdit(ContentResolver resolver, Long tagId) {
        ContentValues values = new ContentValues();
        values.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        return resolver.update(TagProvider.CONTENT_URI, values, KEY_TAG_ID + "=?", new String[] { tagId.toString() });
    }


	/**
	 * Requires open() first, since db is null before that.
	 */
	public void close() {
		db.close();
	}
	
	/**
	 * Returns every row, soft-deleted ones included, without the deleted column; the caller closes
	 * the cursor.
	 */
	public Cursor getAllTagItemsCursor() {
		return db.query(DATABASE_TABLE_TAG, new String[] { KEY_TAG_ID, TAG_NAME, CLOUD_ID, LAST_EDIT_DATE
				},
				null, null, null, null, null);
	}


	/**
	 * Reads a tag through the open database. Returns null when no row matches or anything throws,
	 * including a call made before open().
	 */
	public Tag getTagItem(long rowId) throws SQLException {

		Tag si = null;
		try {
			Cursor cursor = db.query(true, DATABASE_TABLE_TAG,
					new String[] { KEY_TAG_ID, TAG_NAME, CLOUD_ID, LAST_EDIT_DATE, DELETED }, KEY_TAG_ID + "="
							+ rowId, null, null, null, null, null);
			if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
				long id = cursor.getInt(cursor.getColumnIndex(KEY_TAG_ID));
				String name = cursor.getString(cursor.getColumnIndex(TAG_NAME));
				long cloudID = cursor.getInt(cursor.getColumnIndex(CLOUD_ID));
                long deleted = cursor.getInt(cursor.getColumnIndex(DELETED));
				long lastEdit = cursor.getLong(cursor.getColumnIndex(LAST_EDIT_DATE));

				si = new Tag(id, name, cloudID, new Date(lastEdit), deleted);
			}
			cursor.close();
		} catch (Exception err) {
			// do nothing
		}

		return si;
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

	/**
	 * Deletes the row outright whatever its cloud_id and leaves its TagSongs links, unlike the
	 * static removeTag.
	 */
	public boolean removeTag(long rowId) {
		return db.delete(DATABASE_TABLE_TAG, KEY_TAG_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Returns a cursor already on the matching row, which the caller must close, or throws
	 * SQLException when none matches. The projection lacks the deleted column that
	 * getTagItemFromCursor reads.
	 */
	public Cursor setCursorToTagItem(long rowID) throws SQLException {
		Cursor c = db.query(true, DATABASE_TABLE_TAG,
				new String[] { KEY_TAG_ID, TAG_NAME, CLOUD_ID, LAST_EDIT_DATE }, KEY_TAG_ID + "="
						+ rowID, null, null, null, null, null);
		if ((c.getCount() != 0) && (c.moveToFirst())) {
			return c;
		}
		c.close();
		throw new SQLException("No Tag items found for row: " + rowID);

	}

	/**
	 * Renames the tag without touching last_edit, and returns true when a row changed.
	 */
	public boolean updateTag(long rowId, String tagName) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(TAG_NAME, tagName);

		return db.update(DATABASE_TABLE_TAG, contentValues, KEY_TAG_ID + "=" + rowId, null) > 0;
	}

}
