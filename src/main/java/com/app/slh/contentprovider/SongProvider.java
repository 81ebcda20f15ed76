/*
 * Exposes the songs table and adds a songs/EX path that returns the song catalog built by
 * SongDBAdapter instead of a plain table query. The catalog's search, sort, filter, tag and
 * deactivated settings come from URI query parameters, while the ids to leave out come through
 * selectionArgs.
 */
package com.app.slh.contentprovider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.app.slh.data.SongDBAdapter;

public class SongProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.app.slh.contentprovider.song/songs");

    /**
     * Must differ from ALL (1) and ITEM (2), which TableProvider registers on the same matcher.
     */
    private static final int EX = 3;

    public SongProvider() {
        super("songs", CONTENT_URI);
        mMatcher.addURI(CONTENT_URI.getAuthority(), "songs/EX", EX);
    }

    /**
     * songs/EX?search=&sort=&filter=&tags=&showdeactivated= is the catalog; the projection is
     * ignored and selectionArgs[0], when given, holds the song ids to leave out.
     */
    @Override
    protected Cursor querySpecial(SQLiteDatabase db, Uri uri, int match, String[] selectionArgs) {
        // Table and row paths return null here, so TableProvider runs its own table query for
        // them.
        if (match != EX)
            return null;
        String search = uri.getQueryParameter("search");
        String exclude = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        // Only the exact value "1" turns showdeactivated on; sort, filter and tags are passed
        // through as given, or as null when absent.
        return SongDBAdapter.getAllSongsItemsExCursor(db, search == null ? "" : search, exclude,
                "1".equals(uri.getQueryParameter("showdeactivated")), uri.getQueryParameter("sort"),
                uri.getQueryParameter("filter"), uri.getQueryParameter("tags"));
    }
}
