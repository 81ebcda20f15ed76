/*
 * Places one song in a setlist at a position. It keeps a sequence number and a separate display
 * sequence number, which are stored independently.
 */
package com.app.slh.model;

import java.util.Date;

public class SetlistSong {
	long id;
	long setlistID;
	long songID;
	long sequenceNum;
	long displaySequenceNum;
	Date lastEdit;

	public SetlistSong(long setlistID, long songID, long sequenceNum, long displaySequenceNum) {
		// Delegates with id -1 for an entry that has no id yet.
		this(new Long(-1), setlistID, songID, sequenceNum, displaySequenceNum);
	}

	public SetlistSong(Long id, long setlistID, long songID,
			long sequenceNum, long displaySequenceNum) {
		this.id = id;
		this.setlistID = setlistID;
		this.songID = songID;
		this.sequenceNum = sequenceNum;
		this.displaySequenceNum = displaySequenceNum;
	}

	public long getDisplaySequenceNum() {
		return displaySequenceNum;
	}

	public long getID() {
		return id;
	}

	public long getSequenceNum() {
		return sequenceNum;
	}

	public long getSetlistID() {
		return setlistID;
	}

	public long getSongID() {
		return songID;
	}
	
	
	@Override
	public String toString() {
		// Prints the two ids separated by a space, e.g. setlist 3 and song 17 give "3 17".
		return setlistID + " " + songID;
	}
	

}
