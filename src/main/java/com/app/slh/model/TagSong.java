/*
 * Links one tag to one song by their ids.
 */
package com.app.slh.model;

public class TagSong {
	long _id;

	long _songId;
	long _tagId;

	/**
	 * The tag id comes before the song id.
	 */
	public TagSong(long id, long tagId, long songId) {
		_id = id;
		_songId = songId;
		_tagId = tagId;
	}

	public Long getId() {
		return _id;
	}

	public long getSongId() {
		return _songId;
	}

	public long getTagId() {
		return _tagId;
	}

}
