/*
 * Maps rows of the Genre table to Genre objects and back. Lookups by id, cloud id or name go
 * through queryGenre and getFirstGenre, which read only the first matching row and close the
 * cursor. New rows get the current UTC time as their last edit. A cloud id of -1, given to genres
 * created from a name, marks a row that getAllGenresNotInTheCloud picks up together with rows that
 * lack a cloud id.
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

import com.app.slh.contentprovider.GenreProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Genre;

import java.util.Date;

/**
 * Reads and writes genre rows. The static methods go through GenreProvider with a
 * ContentResolver. The instance methods use the SQLiteDatabase directly and need open() first.
 * Genres have no exclude_from_sync column.
 */
public class GenreDBAdapter {

	public static final String DATABASE_TABLE_GENRE = "Genre";
	public static final String KEY_GENRE_ID = "_id";
	public static final String CLOUD_ID = "cloud_id";
	public static final String GENRE_NAME = "name";
	public static final String LAST_EDIT_DATE = "last_edit";

	/**
	 * getGenreItemFromCursor reads these columns by name, so their order here does not matter to
	 * it.
	 */
	public static String[] allColumnsProjection = { KEY_GENRE_ID, GENRE_NAME, CLOUD_ID, LAST_EDIT_DATE };

	private SetlistHelperDatabase dbHelper;
	private SQLiteDatabase db;

	public GenreDBAdapter(Context context) {
		dbHelper = new SetlistHelperDatabase(context);
	}

	/**
	 * Falls back to getReadableDatabase when opening for writing throws.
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

	public Cursor getAllGenreItemsCursor() {
		// Sorted by name ignoring case, so rock and Rock end up next to each other.
		return db.query(DATABASE_TABLE_GENRE, allColumnsProjection, null, null, null, null, GENRE_NAME + " COLLATE NOCASE asc");
	}

	public Genre getGenreItem(long rowId) {
		return getFirstGenre(db.query(DATABASE_TABLE_GENRE, allColumnsProjection, KEY_GENRE_ID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null));
	}

	/**
	 * Reads the current row by column name; the last edit column holds epoch milliseconds.
	 */
	public static Genre getGenreItemFromCursor(Cursor cursor) throws SQLException {
		return new Genre(cursor.getLong(cursor.getColumnIndex(KEY_GENRE_ID)),
				cursor.getString(cursor.getColumnIndex(GENRE_NAME)),
				cursor.getLong(cursor.getColumnIndex(CLOUD_ID)),
				new Date(cursor.getLong(cursor.getColumnIndex(LAST_EDIT_DATE))));
	}

	/**
	 * Returns null for a null or empty cursor, and closes any non-null cursor before returning.
	 */
	private static Genre getFirstGenre(Cursor cursor) {
		Genre genre = null;
		if (cursor != null) {
			if (cursor.moveToFirst())
				genre = getGenreItemFromCursor(cursor);
			cursor.close();
		}
		return genre;
	}

	private static Genre queryGenre(ContentResolver resolver, String selection, String value) {
		// The trailing slash still matches the table path, so this filters the whole table by
		// selection, with value as its only argument.
		return getFirstGenre(resolver.query(Uri.parse(GenreProvider.CONTENT_URI + "/"),
				allColumnsProjection, selection, new String[] { value }, null));
	}

	public static Genre getGenreByID(ContentResolver resolver, Long id) {
		return queryGenre(resolver, KEY_GENRE_ID + "=?", String.valueOf(id));
	}

	public static Genre getGenreByCloudID(ContentResolver resolver, long cloudID) {
		return queryGenre(resolver, CLOUD_ID + "=?", String.valueOf(cloudID));
	}

	/**
	 * When several genres share the name, only the first row returned is used.
	 */
	public static Genre getGenreItemByName(ContentResolver resolver, String genreName) throws SQLException {
		return queryGenre(resolver, GENRE_NAME + "=?", genreName);
	}

	/**
	 * The id of the genre with exactly this name, inserted when missing. An empty name returns
	 * -1 without inserting anything.
	 */
	public static long getGenreIdNewOrExisting(ContentResolver resolver, String genreName) {
		// This check comes before the lookup, so an empty name inserts nothing; a null name throws
		// here.
		if (genreName.isEmpty())
			return -1;
		Genre genre = getGenreItemByName(resolver, genreName);
		if (genre == null)
			return insertGenre(resolver, genreName, -1);
		return genre.getID();
	}

	public static long insertGenre(ContentResolver resolver, String genreName, long cloudID) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(GENRE_NAME, genreName);
		initialValues.put(CLOUD_ID, cloudID);
		initialValues.put(LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
		Uri inserted = resolver.insert(GenreProvider.CONTENT_URI, initialValues);
		// The provider appends the inserted row id to its URI, so the last path segment is the new
		// id.
		return Long.valueOf(inserted.getLastPathSegment());
	}

	/**
	 * Genres with no cloud id (NULL or empty) or a cloud id of -1; null when there are none.
	 */
	public static Cursor getAllGenresNotInTheCloud(ContentResolver resolver) {
		// ifnull(length(cloud_id), 0) is 0 for both a NULL and an empty cloud id; -1 covers genres
		// created locally.
		Cursor cursor = resolver.query(Uri.parse(GenreProvider.CONTENT_URI + "/"), allColumnsProjection,
				" ifnull(length(cloud_id), 0) = 0 or cloud_id = -1", null, null);
		// An empty cursor is closed and turned into null, so a non-null result always has at least
		// one row.
		if (cursor != null) {
			if (cursor.getCount() > 0)
				return cursor;
			cursor.close();
		}
		return null;
	}

	public static void updateGenreCloudId(ContentResolver resolver, Long id, long cloudId) {
		ContentValues values = new ContentValues();
		values.put(CLOUD_ID, cloudId);
		// Matches the row by _id on the table URI; the provider then notifies observers of the
		// table URI.
		resolver.update(GenreProvider.CONTENT_URI, values, KEY_GENRE_ID + "=?", new String[] { String.valueOf(id) });
	}
}
