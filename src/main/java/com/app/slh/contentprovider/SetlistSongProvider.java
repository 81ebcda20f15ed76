package com.app.slh.contentprovider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.app.slh.data.SongDBAdapter;

public class SetlistSongProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.app.slh.contentprovider.setlistsong/setlistsong");

    private static final int SETLIST = 3;
    private static final int MAX_SEQUENCE = 4;
    private static final int MAX_DISPLAY_SEQUENCE = 5;

    public SetlistSongProvider() {
        super("setlistsong", CONTENT_URI);
        String authority = CONTENT_URI.getAuthority();
        mMatcher.addURI(authority, "setlistsong/SETLIST/#", SETLIST);
        mMatcher.addURI(authority, "setlistsong/SETLIST/maxsequencenumber/#", MAX_SEQUENCE);
        mMatcher.addURI(authority, "setlistsong/SETLIST/maxdisplaysequencenumber/#", MAX_DISPLAY_SEQUENCE);
    }

    /**
     * SETLIST/# is the setlist's songs in order (the projection is ignored); the max paths give
     * one row whose column 0 is the highest (display) sequence number of the setlist; the display
     * one counts songs only, as a break takes the number of the song after it.
     */
    @Override
    protected Cursor querySpecial(SQLiteDatabase db, Uri uri, int match, String[] selectionArgs) {
        String setlistId = uri.getLastPathSegment();
        switch (match) {
            case SETLIST:
                return SongDBAdapter.getAllSongsInSetlistItemsCursor(db, Long.valueOf(setlistId));
            case MAX_SEQUENCE:
                return db.rawQuery("select max(sequencenumber) from setlistsong where setlistid = ?",
                        new String[] { setlistId });
            case MAX_DISPLAY_SEQUENCE:
                return db.rawQuery("select max(displaysequencenumber) from setlistsong join songs on songs._id = songid"
                        + " where setlistid = ? and ifnull(song_type, 0) = 0",
                        new String[] { setlistId });
            default:
                return null;
        }
    }
}
