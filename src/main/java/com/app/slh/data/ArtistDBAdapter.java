/*
 * Maps rows of the ARTIST table to Artist objects and back. Lookups by id, cloud id or name all go
 * through queryArtist and getFirstArtist, which read only the first matching row and close the
 * cursor. New rows get the current UTC time as their last edit and are included in sync unless
 * told otherwise. A cloud id of -1 marks an artist that is not yet uploaded, and
 * getAllArtistsNotInTheCloud picks these up together with rows that lack a cloud id.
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

import com.app.slh.contentprovider.ArtistProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;

import java.util.Date;

/**
 * Reads and writes artist rows. The static methods go through ArtistProvider with a
 * ContentResolver. The instance methods use the SQLiteDatabase directly and need open() first.
 */
public class ArtistDBAdapter {

	public static final String DATABASE_TABLE_ARTIST = "ARTIST";
	public static final String KEY_ARTIST_ID = "_id";
	public static final String CLOUD_ID = "cloud_id";
	public static final String ARTIST_NAME = "name";
	public static final String LAST_EDIT_DATE = "last_edit";
	public static final String EXCLUDE_FROM_SYNC = "exclude_from_sync";

	/**
	 * This is the projection for every query here; getArtistItemFromCursor looks columns up by
	 * name, so the order does not matter to it.
	 */
	public static String[] allColumnsProjection = { KEY_ARTIST_ID, ARTIST_NAME, CLOUD_ID, LAST_EDIT_DATE, EXCLUDE_FROM_SYNC };

	private SetlistHelperDatabase dbHelper;
	private SQLiteDatabase db;

	public ArtistDBAdapter(Context context) {
		dbHelper = new SetlistHelperDatabase(context);
	}

	/**
	 * Falls back to getReadableDatabase when opening for writing throws; reads through db work
	 * either way.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}

	public void close() {
		dbHelper.close();
	}

	public Cursor getAllArtistItemsCursor() {
		// Sorted by name ignoring case, so abba and ABBA end up next to each other.
		return db.query(DATABASE_TABLE_ARTIST, allColumnsProjection, null, null, null, null, ARTIST_NAME + " COLLATE NOCASE asc");
	}

	public Artist getArtistItem(long rowId) {
		Cursor cursor = db.query(DATABASE_TABLE_ARTIST, allColumnsProjection, KEY_ARTIST_ID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);
		return getFirstArtist(cursor);
	}

	/**
	 * Reads the current row by column name, leaving exclude_from_sync unread; the last edit column
	 * holds epoch milliseconds.
	 */
	public static Artist getArtistItemFromCursor(Cursor cursor) throws SQLException {
		return new Artist(cursor.getLong(cursor.getColumnIndex(KEY_ARTIST_ID)),
				cursor.getString(cursor.getColumnIndex(ARTIST_NAME)),
				cursor.getLong(cursor.getColumnIndex(CLOUD_ID)),
				new Date(cursor.getLong(cursor.getColumnIndex(LAST_EDIT_DATE))));
	}

	/**
	 * Returns null for a null cursor or an empty one; any non-null cursor is closed here, so
	 * callers get no cursor to reuse.
	 */
	private static Artist getFirstArtist(Cursor cursor) {
		Artist artist = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				artist = getArtistItemFromCursor(cursor);
			cursor.close();
		}
		return artist;
	}

	private static Artist queryArtist(ContentResolver resolver, String selection, String value) {
		// The trailing slash still matches the table path, so this is a table query filtered by
		// selection, with value as its only argument.
		return getFirstArtist(resolver.query(Uri.parse(ArtistProvider.CONTENT_URI + "/"),
				allColumnsProjection, selection, new String[] { value }, null));
	}

	public static Artist getArtistByID(ContentResolver resolver, Long id) {
		return queryArtist(resolver, KEY_ARTIST_ID + "=?", String.valueOf(id));
	}

	public static Artist getArtistByCloudID(ContentResolver resolver, long cloudID) {
		return queryArtist(resolver, CLOUD_ID + "=?", String.valueOf(cloudID));
	}

	/**
	 * The id of the artist with exactly this name, inserted when missing. An empty name returns
	 * -1 without inserting anything.
	 */
	public static long getArtistIdNewOrExisting(ContentResolver resolver, String artistName) {
		// This check comes before the lookup, so an empty name never reaches the provider; a null
		// name throws here.
		if (artistName.isEmpty())
			return -1;
		// When several artists share the name, only the first row returned is used.
		Artist artist = queryArtist(resolver, ARTIST_NAME + "=?", artistName);
		if (artist == null)
			return insertArtist(resolver, artistName, -1);
		return artist.getID();
	}

	public static long insertArtist(ContentResolver resolver, String artistName, long cloudID) {
		return insertArtist(resolver, artistName, cloudID, false);
	}

	/**
	 * Returns the id parsed from the URI the provider gives back, since TableProvider appends the
	 * inserted row id to its content URI.
	 */
	public static long insertArtist(ContentResolver resolver, String artistName, long cloudID, boolean excludeFromSync) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ARTIST_NAME, artistName);
		initialValues.put(CLOUD_ID, cloudID);
		// Stored as epoch milliseconds, matching the Date that getArtistItemFromCursor builds.
		initialValues.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
		initialValues.put(EXCLUDE_FROM_SYNC, excludeFromSync ? 1 : 0);
		Uri inserted = resolver.insert(ArtistProvider.CONTENT_URI, initialValues);
		return Long.valueOf(inserted.getLastPathSegment());
	}

	/**
	 * Artists with no cloud id (NULL or empty) or a cloud id of -1; null when there are none.
	 */
	public static Cursor getAllArtistsNotInTheCloud(ContentResolver resolver) {
		// length(cloud_id) is NULL for a NULL column and 0 for an empty one, so the ifnull catches
		// both cases; -1 is the value that newly created local artists get.
		Cursor cursor = resolver.query(Uri.parse(ArtistProvider.CONTENT_URI + "/"), allColumnsProjection,
				" ifnull(length(cloud_id), 0) = 0 or cloud_id = -1", null, null);
		// An empty cursor is closed before null is returned, so callers get either rows or nothing
		// to close.
		if (cursor != null) {
			if (cursor.getCount() > 0)
				return cursor;
			cursor.close();
		}
		return null;
	}

	/**
	 * NULL counts as not excluded, and only the value 1 excludes; the cursor must include the
	 * column, as allColumnsProjection does.
	 */
	public static boolean isExcludedFromSync(Cursor c) {
		int pos = c.getColumnIndex(EXCLUDE_FROM_SYNC);
		return !c.isNull(pos) && c.getInt(pos) == 1;
	}

	public static void updateArtistCloudId(ContentResolver resolver, Long id, long cloudId) {
		ContentValues values = new ContentValues();
		values.put(CLOUD_ID, cloudId);
		// Targets the table URI with an _id selection rather than a row URI; the provider then
		// notifies observers of the table URI.
		resolver.update(ArtistProvider.CONTENT_URI, values, KEY_ARTIST_ID + "=?", new String[] { String.valueOf(id) });
	}
}
