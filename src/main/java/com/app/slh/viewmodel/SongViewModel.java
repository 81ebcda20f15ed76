/*
 * Extends Song with artist and genre names, and fills the length, notes, key, tempo and transpose
 * fields that the four-argument Song constructor does not take.
 */
package com.app.slh.viewmodel;

import com.app.slh.model.Song;

import java.util.Date;

public class SongViewModel extends Song {
	
	// Extra columns returned
	String mGenreName;
	/**
	 * Set only in the constructor and never changed, since no setters exist for either name.
	 */
	String mArtistName;

	public SongViewModel(Long songID,
					String name,
					String artistName,
					String genreName,
					Date created,
					Long songType,
					Long songLength,
					String notes,
					String songKey,
					Long tempo,
					Long transpose) {
		super (songID,
				 name,
				 created,
				 songType);
		
		mGenreName = genreName;
		mArtistName = artistName;
		super.songLength = songLength;
		super.notes = notes;
		super.songKey = songKey;
		super.tempo = tempo;
		super.transpose = transpose;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public String getGenreName() {
		return mGenreName;
	}

}
