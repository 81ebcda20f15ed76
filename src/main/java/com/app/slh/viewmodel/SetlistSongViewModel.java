/*
 * Holds one song as it sits in a setlist. The constructor passes the song fields up to
 * SongViewModel and keeps three setlist values here. The setlist-song ID is fixed once built,
 * while both sequence numbers can be changed later through setters.
 */
package com.app.slh.viewmodel;

import java.util.Date;

public class SetlistSongViewModel extends SongViewModel {

	Long mSequenceNumber;
	Long mDisplaySequenceNumber;
	/**
	 * Has no setter, so it keeps the constructor's value for the object's whole life.
	 */
	Long mSetlistSongID;
	
	public SetlistSongViewModel(Long setlistSongID,
								Long songID,
								String name, 
								String artistName, 
								String genreName, 
								Date created, 
								Long songType,
								Long songLength,								
								Long sequenceNumber,
								Long displaySequenceNumber,
								String notes,
								String songKey,
								Long tempo,
								Long transpose) {
		
		// Passes arguments in SongViewModel's parameter order, which differs from this
		// constructor's order.
		super(songID,
			  name,
			  artistName, 
			  genreName, 
			  created, 
			  songType,
			  songLength,
			  notes,
			  songKey,
			  tempo,
			  transpose);
		
		mSetlistSongID = setlistSongID;
		mSequenceNumber = sequenceNumber;
		mDisplaySequenceNumber = displaySequenceNumber;
		
	}

	public Long getDisplaySequenceNumber() {
		return mDisplaySequenceNumber;
	}

	public Long getSequenceNumber() {
		return mSequenceNumber;
	}
	
	public Long getSetlistSongID() {
		return mSetlistSongID;
	}
	
	/**********************************************************************************************
	 * Setters for Object properties
	 **********************************************************************************************/	

	public void setDisplaySequenceNumber(Long displaySequenceNumber) {
		this.mDisplaySequenceNumber = displaySequenceNumber;
	}

	/**
	 * Leaves the display sequence number untouched; the two values are set independently.
	 */
	public void setSequenceNumber(Long sequenceNumber) {
		this.mSequenceNumber = sequenceNumber;
	}		
}
