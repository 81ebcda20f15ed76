/*
 * Wraps a Song with a selected flag for a catalog list. It copies the ID, name, created date, song
 * type and artist ID from the given song into a new object that starts unselected.
 */
package com.app.slh.viewmodel;

import com.app.slh.model.Song;

public class SongCatalogSelectedViewModel extends Song {

	private boolean selected;
	private Long songID;
	
	public SongCatalogSelectedViewModel(Song song) {
		super(song.getID(),
				song.getName(),
				song.getCreated(),
				song.getSongType());
		
		artistID = song.getArtistID();
		// Kept in its own field, so setSongID changes this value without changing what the Song
		// constructor was given.
		songID = song.getID();
		selected = false;
	}

	/**********************************************************************************************
	 * Getters for Object properties
	 *********************************************************************************************/

	public Long getSongID() {
		return songID;
	}
	
	public boolean isSelected() {
		return selected;
	}

	/**********************************************************************************************
	 * Setters for Object properties
	 *********************************************************************************************/
	
	public void setSongID(Long songID) {
		this.songID = songID;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
