/*
 * Serves one SQLite table as a ContentProvider through a UriMatcher shared with subclasses. Codes
 * 1 and 2 are the table and row paths registered here; subclasses register higher codes in their
 * constructors and answer them in querySpecial. A query first offers the URI to querySpecial and
 * falls back to a plain table query only for codes up to ITEM. Row URIs become an _id condition
 * joined to the caller's selection. Each insert, update and delete notifies the table URI, and
 * each returned cursor watches that same URI.
 */
package com.app.slh.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.app.slh.data.SetlistHelperDatabase;

/**
 * A provider over one table of setList.db: CONTENT_URI (and CONTENT_URI/) for the table,
 * CONTENT_URI/# for one row. Subclasses add their own paths through querySpecial.
 */
public abstract class TableProvider extends ContentProvider {

    /**
     * query treats any code up to ITEM as a plain table path, so subclass codes must be larger
     * than 2.
     */
    protected static final int ALL = 1;
    protected static final int ITEM = 2;

    protected final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    protected SetlistHelperDatabase mDatabase;
    private final String mTable;
    private final Uri mContentUri;

    protected TableProvider(String table, Uri contentUri) {
        mTable = table;
        mContentUri = contentUri;
        // The path is taken without its leading slash, as UriMatcher expects; for the artist
        // provider this is ARTIST, which is registered as ARTIST and ARTIST/#.
        String path = contentUri.getPath().substring(1);
        mMatcher.addURI(contentUri.getAuthority(), path, ALL);
        mMatcher.addURI(contentUri.getAuthority(), path + "/#", ITEM);
    }

    @Override
    public boolean onCreate() {
        // Each operation asks this helper for the writable database at the moment it runs.
        mDatabase = new SetlistHelperDatabase(getContext());
        return true;
    }

    /**
     * A cursor for a path of the subclass's own, or null for the table and row paths.
     */
    protected Cursor querySpecial(SQLiteDatabase db, Uri uri, int match, String[] selectionArgs) {
        return null;
    }

    /**
     * For a row URI, puts the id condition in front of the caller's selection and wraps that
     * selection in parentheses, so an OR inside it stays bound by the id check; for example,
     * name=? becomes _id = ? AND (name=?). Other URIs keep the selection unchanged.
     */
    private String where(Uri uri, String selection) {
        if (mMatcher.match(uri) != ITEM)
            return selection;
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    /**
     * Keeps the arguments in step with where: the id from the last path segment comes first,
     * filling the leading _id placeholder, followed by the caller's arguments; for example,
     * ARTIST/7 with {"Bob"} gives {"7", "Bob"}.
     */
    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (mMatcher.match(uri) != ITEM)
            return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0)
            System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // The subclass gets the first try, and a non-null cursor means it handled the path.
        Cursor cursor = querySpecial(db, uri, match, selectionArgs);
        // For a subclass code whose querySpecial returned null, null is returned as is rather than
        // querying the table.
        if (cursor == null && match <= ITEM)
            cursor = db.query(mTable, projection, where(uri, selection), whereArgs(uri, selectionArgs),
                    null, null, sortOrder);
        // Watched at the table's URI: notifyChange(CONTENT_URI) must reach the catalog's
        // songs/EX?... and setlistsong/SETLIST/# cursors too, and Robolectric's resolver only
        // notifies observers of the URI itself or of its ancestors.
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), mContentUri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The target URI is not consulted, so values always go into this provider's table; with
        // CONFLICT_REPLACE, a row with the same key is replaced, and the new row id is appended to
        // the returned URI.
        long id = mDatabase.getWritableDatabase().insertWithOnConflict(mTable, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange();
        return ContentUris.withAppendedId(mContentUri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabase.getWritableDatabase().update(mTable, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabase.getWritableDatabase().delete(mTable, where(uri, selection),
                whereArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    /**
     * Notifies the table URI itself; because every cursor from query watches that URI, each write
     * also refreshes the cursors of subclass paths.
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(mContentUri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
