/*
 * Reads and writes setlist rows through the setlist content provider's URI, and opens the SQLite
 * database directly through SetlistHelperDatabase only for the song, break and time totals. Query
 * methods either return a Cursor that the caller must close, or map one row into a SetlistItem
 * through getSetlistItemFromCursor, which needs a positioned cursor carrying the
 * allColumnsProjection columns. Writes stamp the last edit date with DateConverter's current UTC
 * time in epoch milliseconds. Removal is a physical delete for setlists without a cloud id and a
 * DELETED flag otherwise, and the listing and count queries filter flagged rows out. cloneSetlist
 * chains a lookup, an insert and SetlistSongDBAdapter calls to copy a setlist together with its
 * songs.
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

import com.app.slh.R;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;

import java.util.Date;

/**
 * Database helper for the setlist table
 */
public class SetlistDBAdapter {

    public static final String DATABASE_TABLE_SETLIST = "setlist";
    public static final String KEY_SETLIST_ID = "_id";
    /**
     * A cloud id of -1, or an empty or NULL value, marks a setlist that has no cloud copy;
     * removeItem also treats 0 as having no cloud copy.
     */
    public static final String SETLIST_CLOUD_ID = "cloud_id";

    public static final String SETLIST_NAME = "name";
    public static final String SETLIST_CREATION_DATE = "creation_date";
    public static final String SETLIST_LAST_EDIT_DATE = "last_edit";
    public static final String SETLIST_MAKE_PUBLIC = "make_public";
    public static final String SETLIST_CREATED_BY_USER = "created_by_user";
    public static final String SETLIST_GIG_LOCATION = "gig_location";
    public static final String SETLIST_GIG_DATE = "gig_date";
    public static final String DEPRECATED = "deprecated";
    public static final String EXCLUDE_FROM_SYNC = "exclude_from_sync";
    public static final String DELETED = "deleted";
    public static final String SETLIST_GIG_START_TIME = "gig_start_time";

    /**
     * Every query that feeds getSetlistItemFromCursor uses this projection. It includes
     * EXCLUDE_FROM_SYNC so isExcludedFromSync can read the same cursors. It leaves out
     * SETLIST_GIG_START_TIME, so these queries never read that column.
     */
    public static String[] allColumnsProjection = new String[] {KEY_SETLIST_ID, SETLIST_NAME,
            SETLIST_CREATION_DATE, SETLIST_CLOUD_ID, SETLIST_LAST_EDIT_DATE, SETLIST_MAKE_PUBLIC,
            SETLIST_CREATED_BY_USER, SETLIST_GIG_LOCATION, SETLIST_GIG_DATE, DEPRECATED, EXCLUDE_FROM_SYNC, DELETED};


    public SetlistDBAdapter(Context ctx)
    {

    }

    public void open()throws SQLiteException {
    }


    public void close() {
    }


    /**
     * Does nothing when the source id matches no row. The copy gets fresh creation and edit dates
     * and EXCLUDE_FROM_SYNC 0 from insertSetlist, and no cloud id, because insertSetlist never
     * writes that column.
     */
    public static void cloneSetlist(ContentResolver resolver, long setlistID)
    {
        SetlistItem inputSetlist = getSetlistFromId(resolver, setlistID);
        if (inputSetlist == null)
            return;

        // Renames the loaded item in memory before inserting it as a new row, so "Friday" becomes
        // "Friday clone". The source row itself is not updated.
        inputSetlist.setName(inputSetlist.getName() + " clone");
       long newId = insertSetlist(resolver, inputSetlist);
       // insertSetlist does not change the item's ID, so getID still returns the source setlist
       // and this cursor lists the original songs.
       Cursor cursor = SetlistSongDBAdapter.getSetlistSongItemsCursor(resolver, inputSetlist.getID());


        if (cursor != null){
            if (cursor.moveToFirst()) {
                do {
                    SetlistSong originalSong = SetlistSongDBAdapter.getSetlistSongItemFromCursor(cursor);
                    // Each copied entry keeps the song id and both sequence numbers, so the clone
                    // shows the songs in the same order. Only the setlist id changes to the new
                    // row.
                    SetlistSong setlistSong = new SetlistSong(newId, originalSong.getSongID(), originalSong.getSequenceNum(), originalSong.getDisplaySequenceNum());
                    SetlistSongDBAdapter.insertSetlistSong(resolver, setlistSong);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }


    // Returns the number of songs and breaks in a setlist as display text
    public static String getTotalNumberOfSongs(Context context, Long setlistId) {
        SetlistHelperDatabase dbHelper = new SetlistHelperDatabase(context);
        SQLiteDatabase database = null;
        try {

                database = dbHelper.getReadableDatabase();

            Cursor cursor = database.rawQuery("select count(*) as songcount from songs s inner join setlistsong sls on s._id = sls.songid where sls.setlistid = " + setlistId + " and s.song_type = 0", null);
            long totalSongItems = -1;
            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                throw new SQLException("No song count found");
            }

            totalSongItems = cursor.getLong(cursor.getColumnIndex("songcount"));
            cursor.close();

            cursor = database.rawQuery("select count(*) as songcount from songs s inner join setlistsong sls on s._id = sls.songid where sls.setlistid = " + setlistId + " and s.song_type = 1", null);

            long totalBreakItems = -1;
            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                throw new SQLException("No song count found");
            }

            totalBreakItems = cursor.getLong(cursor.getColumnIndex("songcount"));
            cursor.close();
            // The singular word is used only for a count of exactly 1, so 1 song and 0 breaks
            // gives "1 song, 0 breaks" in the string resources' wording.
            return String.format("%1$d %2$s, %3$d %4$s", totalSongItems, totalSongItems == 1 ? context.getString(R.string.song) : context.getString(R.string.songs), totalBreakItems, totalBreakItems == 1 ? context.getString(R.string.songbreak) : context.getString(R.string.breaks));

        }
        catch (SQLiteException ex) {
            // A SQLiteException is logged and the method returns "". The SQLException thrown above
            // when no count row comes back is not a SQLiteException, so it is not caught here and
            // reaches the caller after the finally block runs.
            Log.i(SongDBAdapter.class.toString(), ex.getMessage());
        }
        finally {
            
	    // Closing in finally releases the database connection on every path, including a return
	    // from inside the try block.
	    if (database != null) {
		database.close();
	    }
        }

        return "";
    }


    public static long getTotalSetlistTimeInSeconds(Context context, Long setlistId) {
        SetlistHelperDatabase dbHelper = new SetlistHelperDatabase(context);
        SQLiteDatabase database = null;
        try {

                database = dbHelper.getReadableDatabase();

            // Sums song_length over every entry of the setlist, breaks included, as the value is
            // stored. An aggregate query always returns one row, so the empty-cursor check guards
            // only against an unexpected result.
            Cursor cursor = database.rawQuery("select sum(s.song_length) as songcount from songs s inner join setlistsong sls on s._id = sls.songid where sls.setlistid = " + setlistId, null);
            long totalSeconds = 0;
            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                throw new SQLException("No song count found");
            }

            totalSeconds = cursor.getLong(cursor.getColumnIndex("songcount"));
            cursor.close();

            return totalSeconds;

        }
        catch (SQLiteException ex) {
            Log.i(SongDBAdapter.class.toString(), ex.getMessage());
        }
        finally {

            if (database != null) {
                database.close();
            }
        }

        return 0;
    }


    public static Cursor getAllSetlists(ContentResolver resolver){
        // The DELETED test keeps rows where the flag is NULL as well as 0, because a plain "!= 1"
        // comparison is not true for NULL in SQL. Results are ordered by gig date, newest first.
        Cursor cursor = resolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"),
                allColumnsProjection, "(" + DELETED + " != 1 or " + DELETED + " IS NULL)",
                null, SETLIST_GIG_DATE + " desc");


        // An empty result is closed and reported as null instead of as an empty cursor, so callers
        // must check for null and must close any cursor they get back.
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                return cursor;
            }
            else{
                cursor.close();
            }
        }

        return null;
    }

    public static Cursor getAllSetlistsNotInTheCloud(ContentResolver resolver)
    {
        // Matches rows whose cloud id is NULL, an empty value or -1. Deleted and deprecated rows
        // are included, unlike in getAllSetlists.
        Cursor cursor = resolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"),
                allColumnsProjection, " (ifnull(length("+ SETLIST_CLOUD_ID + "), 0) = 0 or " + SETLIST_CLOUD_ID + " = -1)",
                null, null);

        if(cursor != null) {
            if (cursor.getCount() > 0) {
                return cursor;
            }
            else{
                cursor.close();
            }
        }
        return null;
    }

    /**
     * With the flag false, a row is counted only when neither DELETED nor DEPRECATED is 1, and
     * NULL counts as not set. With the flag true, the empty selection counts every row. Only the
     * id column is fetched, because only the row count is used.
     */
    public static int getSetlistCount(ContentResolver resolver, boolean includeDeprecatedAndDeleted) {
        String where = "";
        String[] selectionArgs = null;

        if(!includeDeprecatedAndDeleted){
            where = " (" + DELETED + " != 1 or " + DELETED + " IS NULL)"
                    + " and (" +  DEPRECATED + " != 1 or " + DEPRECATED + " IS NULL)";
        }


        Cursor cursor = resolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"),
                new String[]{KEY_SETLIST_ID}, where, selectionArgs, null);

        int count = 0;
        if(cursor != null){
            count = cursor.getCount();
            cursor.close();
        }

        return  count;
    }

    /**
     * The name must match exactly. When several setlists share a name, the first row the provider
     * returns wins. The result is -1 when nothing matches or the cursor is null.
     */
    public static long getSetlistIdFromName(ContentResolver resolver, String setlistName){
        Cursor cursor = resolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"),
                allColumnsProjection, SETLIST_NAME + "=?",
                new String[]{String.valueOf(setlistName)}, null);

        long foundItemId = -1;

        if(cursor != null){
            if(cursor.getCount() != 0 && cursor.moveToFirst())
            {
                foundItemId = getSetlistItemFromCursor(cursor).getID();
                cursor.close();
            }
            else {
                cursor.close();
                return foundItemId;
            }
        }

        return foundItemId;
    }

    /**
     * A null id throws NullPointerException from toString. The result is null when no row matches
     * or the query returns no cursor.
     */
    public static SetlistItem getSetlistFromId(ContentResolver resolver, Long id) {
        Cursor cursor = resolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"),
                allColumnsProjection, KEY_SETLIST_ID + "=?",
                new String[]{id.toString()}, null);

        SetlistItem item = null;

        if(cursor != null){
            if(cursor.getCount() != 0 && cursor.moveToFirst())
            {
                item = getSetlistItemFromCursor(cursor);
                cursor.close();
            }
            else{
                cursor.close();
            }
        }

        return item;
    }

    /**
     * The cloud id is written into the selection text, so a null id becomes "cloud_id=null", which
     * matches no row, and the method returns null.
     */
    public static SetlistItem getSetlistFromCloudID(ContentResolver resolver, Long id) {
        Cursor cursor = resolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/"),
                allColumnsProjection, SETLIST_CLOUD_ID + "=" + id,
                null, null);

        SetlistItem foundItem = null;


        if(cursor != null){
            if(cursor.getCount() != 0 && cursor.moveToFirst())
            {
                foundItem = getSetlistItemFromCursor(cursor);
                cursor.close();
            }
            else {
                cursor.close();
                return foundItem;
            }
        }


        return foundItem;
    }

    /**
     * Builds values for an update of an existing row. It leaves out the creation date, the cloud
     * id and EXCLUDE_FROM_SYNC, so an update with these values keeps the stored ones. Both dates
     * are stored as epoch milliseconds, and a null date throws NullPointerException.
     */
    public static ContentValues getSetlistContentValues
            (
                    String name,
                    Date lastEditDate,
                    long makePublic,
                    String createdBy,
                    String gigLocation,
                    Date gigLocationDate,
                    long deprecated,
                    long deleted) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(SETLIST_NAME, name);
        initialValues.put(SETLIST_MAKE_PUBLIC, makePublic);
        initialValues.put(SETLIST_CREATED_BY_USER, createdBy);
        initialValues.put(SETLIST_GIG_LOCATION, gigLocation);
        initialValues.put(DEPRECATED, deprecated);
        initialValues.put(DELETED, deleted);

        // this will set the last edit time for a setlist and the gig date
        initialValues.put(SETLIST_LAST_EDIT_DATE, lastEditDate.getTime());
        initialValues.put(SETLIST_GIG_DATE, gigLocationDate.getTime());
        return initialValues;
    }


    /**
     * Inserts with EXCLUDE_FROM_SYNC set to 0.
     */
    public static long insertSetlist(ContentResolver resolver, SetlistItem setlist){
        return insertSetlist(resolver, setlist, false);
    }


    public static long insertSetlist(ContentResolver resolver, SetlistItem setlist, boolean excludeFromSync) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SetlistDBAdapter.SETLIST_NAME, setlist.getName());
        // Both timestamps come from the current time, not from the item. The item's own creation
        // date is ignored, and the two separate calls can differ by a few milliseconds.
        initialValues.put(SetlistDBAdapter.SETLIST_CREATION_DATE, DateConverter.getCurrentUTCDate().getTime());
        initialValues.put(SetlistDBAdapter.SETLIST_LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        initialValues.put(SetlistDBAdapter.SETLIST_MAKE_PUBLIC, setlist.getMakePublic());
        initialValues.put(SetlistDBAdapter.SETLIST_CREATED_BY_USER, setlist.getCreatedByUserName());
        initialValues.put(SetlistDBAdapter.SETLIST_GIG_LOCATION, setlist.getGigLocation());
        initialValues.put(SetlistDBAdapter.SETLIST_GIG_DATE, setlist.getGigDate().getTime());
        initialValues.put(SetlistDBAdapter.DEPRECATED, setlist.getDeprecated());
        initialValues.put(SetlistDBAdapter.DELETED, setlist.getDeleted());

        if(excludeFromSync){
            initialValues.put(SetlistDBAdapter.EXCLUDE_FROM_SYNC, 1);
        }
        else {
            initialValues.put(SetlistDBAdapter.EXCLUDE_FROM_SYNC, 0);
        }

        // The provider returns the new row's URI, and the id is parsed from its last segment. For
        // example, a URI ending in "/42" returns 42.
        Uri uri = resolver.insert(SetlistProvider.CONTENT_URI, initialValues);

        return new Long(uri.getLastPathSegment());
    }

    /**
     * Queries the single-row URI built from the id. The result stays "" when the cursor is null or
     * when reading the name throws, because the catch below swallows the error.
     */
    public static String getSetlistName(ContentResolver resolver, Long id){
        Cursor cursor = resolver.query(Uri.parse(SetlistProvider.CONTENT_URI + "/" + id),
                new String[]{SetlistDBAdapter.SETLIST_NAME}, null, null, null);
        String setlistName = "";

        if(cursor != null){
            cursor.moveToFirst();
            try {
                setlistName = cursor.getString(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_NAME));
            }
            catch (Exception e){

            }
            cursor.close();
        }

        return setlistName;
    }

    /**
     * Returns the number of rows the provider reports as updated for this local id, which is 0
     * when the id does not exist.
     */
    public static int updateSetlistCloudId(ContentResolver resolver, long id, long cloudId)
    {
        ContentValues values = new ContentValues();
        values.put(SetlistDBAdapter.SETLIST_CLOUD_ID, cloudId);

        if(cloudId != -1) {
            values.put(SetlistDBAdapter.SETLIST_CLOUD_ID, cloudId);
        }

        return resolver.update(SetlistProvider.CONTENT_URI, values, SetlistDBAdapter.KEY_SETLIST_ID + "=?", new String[]{new Long(id).toString()});
    }


    /**
     * Reads the row the cursor is already on, so the caller must position it. The cursor needs the
     * columns in allColumnsProjection.
     */
    public static SetlistItem getSetlistItemFromCursor(Cursor cursor) throws SQLException {
        if (cursor == null) {
            throw new SQLException("The setlist item cursor can't be null.");
        }

        if (cursor.getCount() == 0) {

            throw new SQLException("The setlist item cursor can't be empty");
        }

        // The id and the cloud id are read as int and widened to long. The three dates are turned
        // back into Date objects from the stored epoch milliseconds.
        long id = cursor.getInt(cursor.getColumnIndex(SetlistDBAdapter.KEY_SETLIST_ID));
        long cloudId = cursor.getInt(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_CLOUD_ID));
        String name = cursor.getString(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_NAME));
        long creationDate = cursor.getLong(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_CREATION_DATE));
        long lastEdit = cursor.getLong(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_LAST_EDIT_DATE));
        int makePublic = cursor.getInt(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_MAKE_PUBLIC));
        String createdBy = cursor.getString(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_CREATED_BY_USER));
        String gigLocation = cursor.getString(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_GIG_LOCATION));
        long gigDate = cursor.getLong(cursor.getColumnIndex(SetlistDBAdapter.SETLIST_GIG_DATE));
        long deprecated = cursor.getLong(cursor.getColumnIndex(SetlistDBAdapter.DEPRECATED));
        long deleted = cursor.getLong(cursor.getColumnIndex(SetlistDBAdapter.DELETED));

        SetlistItem item = new SetlistItem(id,name, new Date(creationDate), makePublic, createdBy, new Date(lastEdit), gigLocation, new Date(gigDate), cloudId);
        item.setDeprecated(deprecated);
        item.setDeleted(deleted);

        return item;
    }

    /**
     * Reads the current row. The result is false for a null or empty cursor and for a NULL column
     * value. Only a stored value of exactly 1 counts as excluded.
     */
    public static boolean isExcludedFromSync(Cursor cursor) throws SQLException {
        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() == 0) {
            return false;
        }

        int column = cursor.getColumnIndex(SetlistDBAdapter.EXCLUDE_FROM_SYNC);
        if(cursor.isNull(column)){
            return false;
        }
        return cursor.getInt(column) == 1;
    }


    /**
     * Returns true when at least one row received the new edit time, so it returns false for an
     * unknown id.
     */
    public static boolean updateSetlistLastUpdated(ContentResolver resolver, long setlistId) {
        ContentValues values = new ContentValues();
        values.put(SetlistDBAdapter.SETLIST_LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
        int count = resolver.update(Uri.parse(SetlistProvider.CONTENT_URI + "/"), values, SetlistDBAdapter.KEY_SETLIST_ID + "=?", new String[]{Long.toString(setlistId)});
        return count > 0;
    }

    /**
     * A setlist with cloud id 0 or -1 is deleted outright through its item URI. Any other setlist
     * is only flagged DELETED with a new edit time, so the queries above hide it but the row
     * stays. An unknown id takes the flag path, matches no row and returns false.
     */
    public static boolean removeItem(ContentResolver resolver, long setlistId) {

        SetlistItem item = getSetlistFromId(resolver, setlistId);
        if (item != null && (item.getCloudID() == 0 || item.getCloudID() == -1)) {
            return resolver.delete(Uri.parse(SetlistProvider.CONTENT_URI + "/" + setlistId), null,null) > 0;
        } else {

            ContentValues values = new ContentValues();
            values.put(SetlistDBAdapter.DELETED, 1);
            values.put(SetlistDBAdapter.SETLIST_LAST_EDIT_DATE, DateConverter.getCurrentUTCDate().getTime());
            return resolver.update(SetlistProvider.CONTENT_URI, values, SetlistDBAdapter.KEY_SETLIST_ID + "=?", new String[]{new Long(setlistId).toString()}) > 0;
        }
    }

}
