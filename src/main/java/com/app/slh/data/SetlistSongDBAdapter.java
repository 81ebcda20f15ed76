/*
 * Reads and writes the rows that place songs in setlists, each row holding a setlist ID, a song
 * ID, a sequence number that orders the setlist and a display sequence number. Instances work on
 * their own SQLiteDatabase handle, which must be opened with open() before any query and released
 * with close(). Most static helpers go through a ContentResolver and SetlistSongProvider URIs
 * instead, while a few take an SQLiteDatabase directly or open their own through
 * SetlistHelperDatabase. Ordering is kept by insertSongs and renumberSetlist, which rewrite both
 * numbers for every row they reach, advancing the display number only after songs whose type is 0.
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

import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.viewmodel.SetlistSongViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SetlistSongDBAdapter {

	/**
	 * Column names of the setlistsong table, shared by the raw SQL, the ContentValues and the
	 * provider selections below.
	 */
	public static final String KEY_SETLISTSONG_ID = "_id";
	public static final String SETLIST_ID = "setlistid";
	public static final String SONG_ID = "songid";
	public static final String SEQUENCE_NUMBER = "sequencenumber";
	public static final String DISPLAY_SEQUENCE_NUMBER = "displaysequencenumber";

	/** label for the table name **/
	public static final String DATABASE_TABLE_SETLISTSONG = "setlistsong";

	private final Context context;
	/**
	 * Created in the constructor, but no database is opened until open() is called.
	 */
	private SetlistHelperDatabase dbHelper;
	/**
	 * Null until open() succeeds, so every instance query and close() depend on open() being
	 * called first.
	 */
	private SQLiteDatabase db;
	
	/**
     * Constructor
     * @param context - the context for this database
     */
    public SetlistSongDBAdapter(Context context) {
        this.context = context;
        this.dbHelper = new SetlistHelperDatabase(this.context);
    }
	
    /**
     * Prefers a writable handle; if that throws SQLiteException it falls back to a read-only one,
     * after which delete calls through this instance can fail.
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
     * Finds the first row linking the given setlist and song, or returns null when there is none
     * or the query throws SQLiteException, which is swallowed.
     */
    public SetlistSong getSetlistSongItem(long setlistID, long songID) throws SQLException {

    	SetlistSong item = null;
    	
    	try {
	        String whereClause = SETLIST_ID + "=" + setlistID + " and " + SONG_ID + "=" + songID;
	        
	    	Cursor cursor = db.query(true, DATABASE_TABLE_SETLISTSONG, new String[] {
	    			KEY_SETLISTSONG_ID, SETLIST_ID, SONG_ID, SEQUENCE_NUMBER, DISPLAY_SEQUENCE_NUMBER }, 
	    			whereClause, null,
	    			null, null, null, null);
	    	
	    	// The count check keeps an empty result from reaching the column reads, so item stays
	    	// null.
	    	if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
	            		
	    		// The row ID is read as an int and then boxed to Long for the model constructor.
	    		int setlistSongID = cursor.getInt(cursor.getColumnIndex(KEY_SETLISTSONG_ID));
	    		long setlist = cursor.getLong(cursor.getColumnIndex(SETLIST_ID));
	    		long song = cursor.getLong(cursor.getColumnIndex(SONG_ID));
	    		long seqNum = cursor.getLong(cursor.getColumnIndex(SEQUENCE_NUMBER));
	    		long displaySeqNum = cursor.getLong(cursor.getColumnIndex(DISPLAY_SEQUENCE_NUMBER));
	    		
	    		item = new SetlistSong(Long.valueOf(setlistSongID), setlist, song, seqNum, displaySeqNum);
	    	}
	    	cursor.close();
    	}
        catch (SQLiteException e) {
        }
 
    	return item;
    	
    }

    /**
     * Returns a cursor over the names of setlists holding the song, or null if the query throws
     * SQLiteException; the caller owns the cursor and must close it.
     */
    public Cursor getSetlistsContainingSong(long songID) throws SQLException {

    	try {
	        // A setlist whose deleted column is NULL counts as not deleted, so only rows with
	        // deleted = 1 are left out.
	        String sql = "select sl.name " +
	        						"from setlist sl " + 
	        						" inner join setlistsong sls on sls.setlistID = sl._id " +
	        						" where sls.songid = " + songID + 
	        						" and (sl.deleted != 1 or sl.deleted IS NULL)";
	        
	    	return db.rawQuery(sql, null);
    	}
        catch (SQLiteException e) {
        }
 
    	return null;
    	
    }

    /**
     * True only when at least one row with that ID was deleted through this instance's handle.
     */
    public boolean removeSetlistSong(long setlistSongID) {
    	return db.delete(DATABASE_TABLE_SETLISTSONG, KEY_SETLISTSONG_ID + "=" + setlistSongID, null) > 0;
    }

    /**
     * Moves every row of the setlist that holds exactly sequenceNum to sequenceNum + 1; e.g. with
     * 3 it rewrites the rows at 3 to 4 and leaves any row already at 4 alone, so calling it for
     * higher numbers first avoids two rows sharing a slot.
     */
    public static boolean incrementSequenceNumber(SQLiteDatabase db, long setlistID, long sequenceNum) {
		
    	ContentValues cvUpdateSetlistSong = new ContentValues();
    	cvUpdateSetlistSong.put(SEQUENCE_NUMBER, sequenceNum + 1);
								
		return db.update(DATABASE_TABLE_SETLISTSONG, 
						 cvUpdateSetlistSong, 
						 SETLIST_ID + "=" + setlistID + " and " + SEQUENCE_NUMBER + "=" + sequenceNum, 
						 null) > 0;
    }
    
    /**
     * Inserts the row with the numbers already set on setlistSong and returns the new row ID,
     * parsed from the last path segment of the URI the provider returns.
     */
    public static long insertSetlistSong(ContentResolver contentResolver, SetlistSong setlistSong) {
    	
    	getMaxSequenceNumber(contentResolver, setlistSong.getSetlistID());
    	
    	// Create content values for the new item
		ContentValues cvSetlistSong = new ContentValues();
		cvSetlistSong.put(SONG_ID, setlistSong.getSongID());
		cvSetlistSong.put(SETLIST_ID, setlistSong.getSetlistID());
		cvSetlistSong.put(SEQUENCE_NUMBER, setlistSong.getSequenceNum());
		cvSetlistSong.put(DISPLAY_SEQUENCE_NUMBER, setlistSong.getDisplaySequenceNum());
    				
		// Insert the data into the database
		// Setlistsong insert
		Uri insertUri = contentResolver.insert(SetlistSongProvider.CONTENT_URI, cvSetlistSong);
		return new Long(insertUri.getLastPathSegment());
    }

    public static boolean removeSetlistSong(ContentResolver contentResolver, long setlistSongID) {
		// Deletes by ID through the provider, addressing the row by appending the ID to the
		// content URI.
		Uri uriRefreshedRecord = Uri.parse(SetlistSongProvider.CONTENT_URI + "/" + setlistSongID);
    	
    	return contentResolver.delete(uriRefreshedRecord, null, null) > 0;
    }
	
	/**
	 * Overwrites all four data columns of row ID, so callers must pass the current setlist and
	 * song IDs even when only the numbers change; true when the provider reports an updated row.
	 */
	public static boolean updateSong(ContentResolver contentResolver, long ID, long setlistID, long songID, long sequenceNum, long displaySequenceNum) {
		ContentValues cvUpdateSetlistSong = new ContentValues();
		cvUpdateSetlistSong.put(SETLIST_ID, setlistID);
		cvUpdateSetlistSong.put(SONG_ID, songID);
		cvUpdateSetlistSong.put(SEQUENCE_NUMBER, sequenceNum);
		cvUpdateSetlistSong.put(DISPLAY_SEQUENCE_NUMBER, displaySequenceNum);

		Uri updateUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/" + ID);
		
		return contentResolver.update(updateUri, cvUpdateSetlistSong, null, null) > 0;
    }

	/**
	 * The returned cursor is not moved, so the caller has to moveToFirst before
	 * getSetlistSongItemFromCursor and close it afterwards.
	 */
	public static Cursor getSetlistSongItem(SQLiteDatabase db, long setlistSongID) throws SQLException {
		return db.query(true, DATABASE_TABLE_SETLISTSONG, new String[] {
				KEY_SETLISTSONG_ID, SETLIST_ID, SONG_ID, SEQUENCE_NUMBER, DISPLAY_SEQUENCE_NUMBER }, 
				KEY_SETLISTSONG_ID + "=" + setlistSongID, null,
				null, null, null, null);
	}
	
	/**
	 * Reads the row the cursor is currently on without moving it, throwing SQLException only when
	 * the cursor is empty.
	 */
	public static SetlistSong getSetlistSongItemFromCursor(Cursor cursor) throws SQLException {
		if (cursor.getCount() == 0) {
    		throw new SQLException("No items found in the Setlist song cursor");
    	}
    
		long setlistSongID = cursor.getInt(cursor.getColumnIndex(KEY_SETLISTSONG_ID));
    	long setlistID = cursor.getLong(cursor.getColumnIndex(SETLIST_ID));
    	long songID = cursor.getLong(cursor.getColumnIndex(SONG_ID));
    	long seqNum = cursor.getLong(cursor.getColumnIndex(SEQUENCE_NUMBER));
    	long displaySeqNum = cursor.getLong(cursor.getColumnIndex(DISPLAY_SEQUENCE_NUMBER));

    	return new SetlistSong(Long.valueOf(setlistSongID), setlistID, songID, seqNum, displaySeqNum);
	}

	/**
	 * Builds a comma-separated list of the setlist's song IDs in ascending sequence order, e.g.
	 * "4,9,2", or "" when the setlist has no rows.
	 */
	public static String getSongIdsInSetlist(ContentResolver contentResolver, Long setlistID) {

		// Get a list of items in the selected setlist
		Cursor setlistItemsCursor = getSetlistSongItemsCursor(contentResolver, setlistID);

		// Add this list of songIDs already in the setlist to a string buffer
		StringBuilder songIDsInSetlist = new StringBuilder();
			
		if (setlistItemsCursor != null) {
			// The cursor comes back already on its first row, so each pass reads the current row
			// and then advances.
			for(int i = 0; i < setlistItemsCursor.getCount(); i++) {
				// Get the song ID from the cursor
				long tempSongID = setlistItemsCursor.getLong(setlistItemsCursor.getColumnIndex(SetlistSongDBAdapter.SONG_ID));
				// The comma goes before every ID except the first, so the result has no leading or
				// trailing comma.
				if (songIDsInSetlist.length() > 0) {
					songIDsInSetlist.append(",");
					songIDsInSetlist.append(tempSongID);
				}
				else {
					songIDsInSetlist.append(tempSongID);
				}
				setlistItemsCursor.moveToNext();
			}
			setlistItemsCursor.close();
		}
		else {
			return "";
		}
		
		return songIDsInSetlist.toString();
		
	}

	/**
	 * Appends a song one past the current maxima; for an empty setlist both maxima come back as 0,
	 * so the first song gets sequence 1 and display 1.
	 */
	public static long insertSetlistSongAtEndOfSetlist(ContentResolver contentResolver, long setlistID, long songID) {

		// Get the max sequence number for the setlist
		Long maxSequenceNumber = getMaxSequenceNumber(contentResolver, setlistID);

		// Get the max display sequence number for the setlist
		Long maxDisplaySequenceNumber = getMaxDisplaySequenceNumber(contentResolver, setlistID);

		// Create a new item to add to the setlist
		SetlistSong newSetlistSong = new SetlistSong(setlistID, songID, maxSequenceNumber + 1, maxDisplaySequenceNumber + 1);
		
		// Create content values for the new item
		ContentValues cvSetlistSong = new ContentValues();
		cvSetlistSong.put(SONG_ID, newSetlistSong.getSongID());
		cvSetlistSong.put(SETLIST_ID, newSetlistSong.getSetlistID());
		cvSetlistSong.put(SEQUENCE_NUMBER, newSetlistSong.getSequenceNum());
		cvSetlistSong.put(DISPLAY_SEQUENCE_NUMBER, newSetlistSong.getDisplaySequenceNum());

		// Insert the data into the database
		// Setlistsong insert
		Uri insertUri = contentResolver.insert(SetlistSongProvider.CONTENT_URI, cvSetlistSong);
		return new Long(insertUri.getLastPathSegment());
	}
	
	/**
	 * Inserts the given song IDs directly after the row whose song ID equals insertAfterSongID,
	 * renumbering the whole setlist from 1, and returns the new rows; passing -1 does nothing and
	 * returns an empty list.
	 */
	public static List<SetlistSong> insertSongs(Long setlistID, ArrayList<String> songsIDs, Long insertAfterSongID, ContentResolver contentResolver) {
		
		List<SetlistSong> setlistSongEditList = new ArrayList<>();
		List<SetlistSong> setlistSongsAdded = new ArrayList<>();
		
		// Everything happens inside this branch, so the -1 case touches no rows and leaves the
		// setlist's last-updated time unchanged.
		if (insertAfterSongID != -1) {
		
			int currentSequenceNumber = 1;
			int currentDisplaySequenceNumber = 1;

			// Get the existing setlist songs in the setlist
			// Loop through the list and determine which songs
			// need an update to their sequence or display sequence numbers
			// Also need to know where to add the new songs
			Cursor setlistSongs = getSetlistSongItemsCursor(contentResolver, setlistID);
				
				// Walks the existing rows in ascending sequence order, collecting each with its
				// new numbers and splicing the new songs in as the walk passes the anchor.
				do {
					// Get the setlist song
					SetlistSong setlistSong = getSetlistSongItemFromCursor(setlistSongs);
						
					// Get the song type
					Song song = SongDBAdapter.getSongFromID(contentResolver, setlistSong.getSongID());
						
					// A row whose song cannot be found is skipped and keeps its old numbers, and
					// the counters do not advance for it.
					if (song != null) {
						// Add to our list to update the sequence numbers
						setlistSongEditList.add(new SetlistSong(setlistSong.getID(), setlistID, setlistSong.getSongID(), currentSequenceNumber,
								currentDisplaySequenceNumber));
							
						// Only type 0 songs advance the display number; e.g. A (type 0), B (type
						// 1), C (type 0) become 1/1, 2/2, 3/2.
						currentSequenceNumber++;
						if (song.getSongType() == 0)
							currentDisplaySequenceNumber++;
							
						// Does the next position below this one require a song or songs added?
						if (insertAfterSongID.equals(setlistSong.getSongID())) {
							// Insert the new songs
							for(int i = 0; i < songsIDs.size(); i++) {
								// IDs arrive as strings and are trimmed before parsing, so " 12"
								// becomes 12; a non-numeric entry throws NumberFormatException.
								Long newSongInsertID = Long.valueOf(songsIDs.get(i).trim());
													
								// Each new row is inserted at once with the running numbers; e.g.
								// inserting type 0 song X after A in A, B, C gives X 2/2, then B
								// 3/3 and C 4/3.
								long newSetlistSongID = insertSetlistSong(contentResolver, new SetlistSong(setlistID, newSongInsertID, 
										currentSequenceNumber, currentDisplaySequenceNumber));
												
								// Add this new song to the edit list
								SetlistSong newSong = new SetlistSong(newSetlistSongID, setlistID, newSongInsertID, 
										currentSequenceNumber, currentDisplaySequenceNumber);
								currentSequenceNumber++;
								setlistSongEditList.add(newSong);
								
								// Add to our list for the calling code to know what items were
								// just added to the setlist
								setlistSongsAdded.add(newSong);
									
								Long newSongType = SongDBAdapter.getSongType(contentResolver, newSongInsertID);
								if (newSongType == 0)
									currentDisplaySequenceNumber++;
											
							}
						}
					}
				} while (setlistSongs.moveToNext());
				
				// The new rows were already written by insertSetlistSong, and existing rows still
				// carry their old numbers until the loop below.
				setlistSongs.close();
			// end setlist songs update
				
			// update the changed setlist songs records
			for(int rowPos = 0; rowPos < setlistSongEditList.size(); rowPos++) {
				SetlistSong currentRow = setlistSongEditList.get(rowPos);
				updateSong(contentResolver, currentRow.getID(), currentRow.getSetlistID(), currentRow.getSongID(), 
						currentRow.getSequenceNum(), currentRow.getDisplaySequenceNum());
			}
				
			// update the setlist last edit date
			SetlistDBAdapter.updateSetlistLastUpdated(contentResolver, setlistID);
			
		}
		
		return setlistSongsAdded;
	}
	
	/**
	 * Rewrites sequence numbers from 1 upwards in the order the SETLIST query returns rows, with
	 * the display number advancing only after type 0 songs; an empty setlist returns without
	 * changes.
	 */
	public static void renumberSetlist(ContentResolver contentResolver, Long setlistID) {
		
		// Get a cursor pointed to all the items in the setlist
		Cursor cursor = getSetlistSongs(contentResolver, setlistID);
			
		if (cursor == null) {
			return;
		}
		
		int currentSequenceNumberVal = 1;
		long currentDisplaySequenceNumberVal = 1;
		long currentSongType;

		// getSetlistSongs leaves the cursor before its first row, so moveToNext visits every row,
		// the first included.
		while (cursor.moveToNext()){
			// Get the view model from the cursor
			SetlistSongViewModel setlistSongViewModel = getSetlistSongViewModelFromCursor(cursor);
				
			// Get the setlist song object based on the identifier in the view model
				SetlistSong setlistSongToUpdate = getSetlistSong(contentResolver, setlistSongViewModel.getSetlistSongID());

				// If this is not null, do the updates
				if (setlistSongToUpdate != null) {
					
					// Update the setlist song with the new values
					updateSong(contentResolver, setlistSongToUpdate.getID(),
								setlistSongToUpdate.getSetlistID(),
								setlistSongToUpdate.getSongID(),
								currentSequenceNumberVal, 
								currentDisplaySequenceNumberVal);
				
					// Increment all the values
					currentSongType = setlistSongViewModel.getSongType();
					if (currentSongType == 0) {
							currentDisplaySequenceNumberVal++;
				}

				// Sits inside the null check, so a row that cannot be loaded does not use up a
				// sequence number and the rows after it leave no gap.
				currentSequenceNumberVal++;
			}
		}
		cursor.close();
		
	}

	/**
	 * Maps one row of the joined setlist-song query to a view model; the song columns read below
	 * must be present in the cursor.
	 */
	public static SetlistSongViewModel getSetlistSongViewModelFromCursor(Cursor cursor) {
		
		// Read the setlist song and song columns from the cursor
		long setlistSongID = cursor.getLong(cursor.getColumnIndex(SetlistSongDBAdapter.KEY_SETLISTSONG_ID));

		long songID = cursor.getLong(cursor.getColumnIndex(SetlistSongDBAdapter.SONG_ID));
		String songName = cursor.getString(cursor.getColumnIndex("name"));

		String musicKey = cursor.getString(cursor.getColumnIndex("song_key"));
		String notes = cursor.getString(cursor.getColumnIndex("notes"));

		String other = cursor.getString(cursor.getColumnIndex("other"));

		long sequenceNum = cursor.getLong(cursor.getColumnIndex(SetlistSongDBAdapter.SEQUENCE_NUMBER));
		long displaySequenceNum = cursor.getLong(cursor.getColumnIndex(SetlistSongDBAdapter.DISPLAY_SEQUENCE_NUMBER));
		
		// Stored as a long and passed to the Date constructor, which treats it as milliseconds
		// since the epoch.
		long createdDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
		
		long songType = cursor.getLong(cursor.getColumnIndex("song_type"));
		
		long length = cursor.getLong(cursor.getColumnIndex("song_length"));

		long tempo = cursor.getLong(cursor.getColumnIndex("tempo"));

		long transpose = cursor.getLong(cursor.getColumnIndex("transpose"));

		// artist_name and genre_name are optional: a missing column or a NULL value both give "".
		String artistName;
		int colIdx = cursor.getColumnIndex("artist_name");
		if (colIdx == -1) {
			artistName = "";
		}
		else {
			artistName = cursor.getString(colIdx);
			if (artistName == null)
				artistName = "";
		}

		String genreName;
		colIdx = cursor.getColumnIndex("genre_name");
		if (colIdx == -1) {
			genreName = "";
		}
		else {
			genreName = cursor.getString(colIdx);
			if (genreName == null)
				genreName = "";
		}
		
		SetlistSongViewModel setlistSongViewModel = new SetlistSongViewModel(setlistSongID, songID, songName,
				artistName, genreName, new Date(createdDate), songType,
				length, sequenceNum, displaySequenceNum, notes,
				musicKey, tempo, transpose);
		// "other" is not a constructor argument, so it is set separately after construction.
		setlistSongViewModel.setOther(other);
		
		return setlistSongViewModel;
	}
	
	/**
	 * Counts the setlist's rows through the provider, song type not considered; returns 0 if the
	 * cursor is null or the query throws SQLiteException.
	 */
	public static long getSetlistSongCount(Context context, Long setlistID) {
		long setlistSongCount = 0;
		
		try {
			Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
			Cursor setlistSongCursor = context.getContentResolver().query(queryUri,
					new String[] {SetlistSongDBAdapter.SETLIST_ID}, 
					SETLIST_ID+ "=?",
					new String[] {setlistID.toString()}, null);
			
			if (setlistSongCursor != null) {
				setlistSongCount = setlistSongCursor.getCount();
				setlistSongCursor.close();
			}
		} catch (SQLiteException ex) {
			Log.i(SongDBAdapter.class.toString(), ex.getMessage());
		}
		return setlistSongCount;
	}
	
	/**
	 * Counts the setlist's songs by joining the songs table, only type 0 songs unless
	 * showAllSongTypes is true; it opens its own database handle and closes it in finally.
	 */
	public static long getSetlistSongCount(Context context, Long setlistID, boolean showAllSongTypes) {
		long setlistSongCount = 0;
		
		SQLiteDatabase db = null;
		
		try {
			
			SetlistHelperDatabase dbHelper = new SetlistHelperDatabase(context);
			
			db = dbHelper.getReadableDatabase();
			
			String sql = "select count(*) as songcount from songs s"
					 + " inner join setlistsong sls on s._id = sls." + SONG_ID
					 + " where sls." + SETLIST_ID + " = " + setlistID;
			// Only count normal songs unless all song types were requested
			if (!showAllSongTypes)
				sql += " and s.song_type = 0";
			
	        Cursor cursor = db.rawQuery(sql, null);

	        if ((cursor.getCount() != 0) && (cursor.moveToFirst())) {
	        	setlistSongCount = cursor.getLong(cursor.getColumnIndex("songcount"));
	        } else {
	            // SQLException is not a subclass of SQLiteException, so the catch below does not
	            // handle it; it propagates to the caller after finally closes the database.
	            throw new SQLException("No song count found");
	        }
	        cursor.close();
		} catch (SQLiteException ex) {
			Log.i(SongDBAdapter.class.toString(), ex.getMessage());
		} finally {
			if (db != null)
				db.close();
		}
		return setlistSongCount;
	}
		
	
	/**
	 * Loads one row by ID through the provider, or returns null when no row matches or
	 * SQLiteException is thrown; a null resolver throws SQLException.
	 */
	public static SetlistSong getSetlistSong(ContentResolver contentResolver, Long setlistSongID) throws SQLException {
		SetlistSong item = null;
		
		if (contentResolver == null) {
			throw new SQLException("The content resolver can't be null.");
		}
			
		try {

			// Query by row id
			final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/"  
					+ setlistSongID);
			
			final Cursor recordCursor = contentResolver.query(queryUri,null, null, null, null);
			
        	if (recordCursor.getCount() != 0 && recordCursor.moveToFirst()) {
        		item = getSetlistSongItemFromCursor(recordCursor);
        	}
        	recordCursor.close();
		}
		catch (SQLiteException e) { }

		return item;
	}
	
	/**
	 * Looks up the row at an exact sequence number within a setlist, returning null when no row
	 * holds that number.
	 */
	public static SetlistSong getSetlistSong(ContentResolver contentResolver, Long sequenceNumber, Long setlistID) {
		SetlistSong item = null;
		
			// Query by sequence number within the setlist
			final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
			final Cursor recordCursor = contentResolver.query(queryUri, 
					new String[] { SETLIST_ID, 
									SetlistSongDBAdapter.KEY_SETLISTSONG_ID,
									SONG_ID,
									SEQUENCE_NUMBER,
									DISPLAY_SEQUENCE_NUMBER},
					SEQUENCE_NUMBER + "=? and " + SETLIST_ID + "=?",
					new String[] {sequenceNumber.toString(),
								  setlistID.toString()}, 
					null);

			if (recordCursor != null) {
				if (recordCursor.getCount() != 0 && recordCursor.moveToFirst()) {
					item = getSetlistSongItemFromCursor(recordCursor);
				}
				recordCursor.close();
			}
		
		return item;
	}
	

	/**
	 * Asks the provider's maxsequencenumber URI for the setlist and returns the value in the first
	 * column of the first row, or 0 when no row comes back.
	 */
	public static Long getMaxSequenceNumber(ContentResolver contentResolver, Long setlistID) throws SQLException {
		Long maxNumber = 0L;
		
		try {
			if (contentResolver == null) {
				// Thrown inside the try, but only SQLiteException is caught, so this reaches the
				// caller.
				throw new SQLException("The content resolver can't be null.");
			}
			
			// Query by setlist id
			final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/maxsequencenumber/"  
					+ setlistID);
			
			final Cursor recordCursor = contentResolver.query(queryUri,null, null, null, null);
			
			int recordCount = recordCursor.getCount();
        	if (recordCount != 0 && recordCursor.moveToFirst()) {
        		// Max number of first item
        		maxNumber = recordCursor.getLong(0);
        	}
        	recordCursor.close();
		}
		catch (SQLiteException e) { }

		return maxNumber;
	}

	/**
	 * Same lookup as getMaxSequenceNumber against the display-number URI, without the
	 * null-resolver check.
	 */
	public static Long getMaxDisplaySequenceNumber(ContentResolver contentResolver, Long setlistID) throws SQLException {
		Long maxNumber = 0L;
	
		try {
			// Query by setlist id
			final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/maxdisplaysequencenumber/"  
					+ setlistID);
			
			final Cursor recordCursor = contentResolver.query(queryUri,null, null, null, null);
			
			int recordCount = recordCursor.getCount();
        	if (recordCount != 0 && recordCursor.moveToFirst()) {
        		// Max number of first item
				maxNumber = recordCursor.getLong(0);
        	}
        	recordCursor.close();
		}
		catch (SQLiteException e) { }

		return maxNumber;
	}

	
	/**
	 * Returns the setlist's rows ordered by ascending sequence number with the cursor already on
	 * the first row, or null when the setlist is empty; callers must close a non-null result.
	 */
	public static Cursor getSetlistSongItemsCursor(ContentResolver contentResolver, Long setlistID) {
		Cursor recordCursor = null;
		
		final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
		recordCursor = contentResolver.query(queryUri, 
				new String[] { SetlistSongDBAdapter.SETLIST_ID, 
								SetlistSongDBAdapter.KEY_SETLISTSONG_ID,
								SetlistSongDBAdapter.SONG_ID,
								SetlistSongDBAdapter.SEQUENCE_NUMBER,
								SetlistSongDBAdapter.DISPLAY_SEQUENCE_NUMBER},
				SETLIST_ID + "=?",
				new String[] {setlistID.toString()}, 
				SEQUENCE_NUMBER + " asc");
		if (recordCursor != null) {
			// The empty body is intended: moveToFirst has already positioned the cursor, and only
			// the empty case is handled.
			if (recordCursor.getCount() != 0 && recordCursor.moveToFirst()) {
			}
			else {
				recordCursor.close();
				recordCursor = null;
			}
		}
		
		return recordCursor;
	}

	/**
	 * Returns a non-empty cursor left before its first row, or null when the setlist has no songs;
	 * renumberSetlist reads song columns from it through getSetlistSongViewModelFromCursor.
	 */
	public static Cursor getSetlistSongs(ContentResolver contentResolver, Long setlistID) {
		
		// Query all the songs in the setlist
		final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/SETLIST/" + setlistID);
		final Cursor recordCursor = contentResolver.query(queryUri, 
				new String[] { "_id", "name", "creation_date", "last_edit", "make_public",
								"created_by_user", "gig_location", "gig_date"},
				null, null, null);
		
		if (recordCursor != null) {
			if (recordCursor.getCount() > 0) {
				return recordCursor;
			}
			recordCursor.close();
		}
		
		return null;
	}

	/**
	 * Returns how many rows reference the song across all setlists, so 0 means it is in none and
	 * repeat entries are each counted.
	 */
	public static long isSongInASetlist(ContentResolver contentResolver, Long songID) {
		long songFound = 0;
		final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
		final Cursor songCursor = contentResolver.query(queryUri, 
				 new String[] {SetlistSongDBAdapter.SONG_ID},
			 SONG_ID + "=?",
			 new String[] {songID.toString()},
			 SONG_ID + " desc");
		if (songCursor != null) {
			songFound = songCursor.getCount();
			songCursor.close();
		}
		
		return songFound;
	}

	/**
	 * Looks only at curSequenceNumber - 1, so a gap in the numbering gives null even when earlier
	 * songs exist.
	 */
	public static SetlistSong getPrevSetlistSong(ContentResolver contentResolver, Long curSequenceNumber, Long setlistID) {
		SetlistSong item = null;
		
		// Query by the previous sequence number in the setlist
		final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
		final Cursor recordCursor = contentResolver.query(queryUri, 
				new String[] { SetlistSongDBAdapter.SETLIST_ID, 
								SetlistSongDBAdapter.KEY_SETLISTSONG_ID,
								SetlistSongDBAdapter.SONG_ID,
								SetlistSongDBAdapter.SEQUENCE_NUMBER,
								SetlistSongDBAdapter.DISPLAY_SEQUENCE_NUMBER},
				SetlistSongDBAdapter.SEQUENCE_NUMBER + "=? and " + SetlistSongDBAdapter.SETLIST_ID + "=?",
				new String[] {Long.valueOf(curSequenceNumber - 1).toString(),
							  setlistID.toString()}, 
				null);

		if (recordCursor != null) {
			if (recordCursor.getCount() != 0 && recordCursor.moveToFirst()) {
				item = getSetlistSongItemFromCursor(recordCursor);
			}				
			recordCursor.close();
		}
		
		return item;
	}

	/**
	 * Looks only at curSequenceNumber + 1, so a gap in the numbering gives null even when later
	 * songs exist.
	 */
	public static SetlistSong getNextSetlistSong(ContentResolver contentResolver, Long curSequenceNumber, Long setlistID) {
		SetlistSong item = null;
		
		// Query by the next sequence number in the setlist
		final Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
		final Cursor recordCursor = contentResolver.query(queryUri, 
				new String[] { SetlistSongDBAdapter.SETLIST_ID, 
								SetlistSongDBAdapter.KEY_SETLISTSONG_ID,
								SetlistSongDBAdapter.SONG_ID,
								SetlistSongDBAdapter.SEQUENCE_NUMBER,
								SetlistSongDBAdapter.DISPLAY_SEQUENCE_NUMBER},
				SetlistSongDBAdapter.SEQUENCE_NUMBER + "=? and " + SetlistSongDBAdapter.SETLIST_ID + "=?",
				new String[] {Long.valueOf(curSequenceNumber + 1).toString(),
							  setlistID.toString()}, 
				null);

		if (recordCursor != null) {
			if (recordCursor.getCount() != 0 && recordCursor.moveToFirst()) {
				item = getSetlistSongItemFromCursor(recordCursor);
			}				
			recordCursor.close();
		}
		
		return item;
	}

	
	/**
	 * Calculates the total length of the set leading up to the selected song
	 * @param contentResolver - The content resolver
	 * @param setlistID - The ID of the setlist
	 * @param sequenceNumber - The current items sequence number
	 * @return The amount of time up until the selected song starts
	 */
	public static long getTotalSetTime(ContentResolver contentResolver, Long setlistID, Long sequenceNumber) {
		
		// Summed as an int and widened to long on return.
		int totalSetTime = 0;
		
		Uri queryUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
		// Descending order lets the walk start at the song just before the selected one and go
		// back towards the start.
		Cursor songCursor = contentResolver.query(queryUri, 
				new String[] {SetlistSongDBAdapter.SONG_ID},
				SetlistSongDBAdapter.SETLIST_ID + "=? and " +
				 SetlistSongDBAdapter.SEQUENCE_NUMBER + " < ?",
				 new String[] {setlistID.toString(), 
							   sequenceNumber.toString()}, 
				SetlistSongDBAdapter.SEQUENCE_NUMBER + " desc");
		if (songCursor != null) {
			
			while(songCursor.moveToNext()) {
				Long songID = songCursor.getLong(songCursor.getColumnIndex(SetlistSongDBAdapter.SONG_ID));
				long songLength = SongDBAdapter.getSongLengthFromSongID(contentResolver, songID);
				// A length of -1 ends the sum, so only songs after the last such song are counted;
				// e.g. sequence 1 (200), 2 (-1), 3 (180), asked for sequence 4, gives 180.
				if (songLength == -1) {
					break;
				}

				totalSetTime += songLength;
			}
			
			songCursor.close();
		}
		
		return totalSetTime;
	}
}
