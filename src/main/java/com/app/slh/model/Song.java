/*
 * Holds a song's editable data, such as its name, lyrics, notes, tempo, key, time signature,
 * artist and genre ids and media locations, as mutable fields. Every constructor ends in the full
 * sixteen-argument one, which sets only the fields it takes. The remaining fields keep their
 * initializers or null until a setter runs.
 */
package com.app.slh.model;

import com.app.slh.helpers.DateConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Song {
	protected long cloudID = -1;
	protected long id;
	String name="";
	protected String notes;
	protected String lyrics;
	protected long songType;
	protected long artistID = -1;
	protected long genreID = -1;
	protected long tempo = 0;
	protected String songKey;
	protected long _webViewScale = 0;
	/**
	 * The time signature defaults to 4/4, and getTimeSignature also treats a stored 0 as 4.
	 */
	protected long timeSignatureBeats = 4, timeSignatureNoteValue = 4;
	/**
	 * Every constructor overwrites this initializer, and the short constructors pass 240.
	 */
	protected long songLength = 4;
	protected long privateNotes = 0;
	protected long deprecated = 0;
	protected long _deleted = 0;
	protected String _blob;
	protected long transpose = 0;
	/**
	 * Starts at 7, and no constructor sets it.
	 */
	private long lyricsScale = 7;
	protected String createByUserName;
	protected Date lastEdit;
	protected Date created;
	/**
	 * No constructor sets these. getYouTubeUrl, getDocumentLocation, getAudioLocation and getOther
	 * replace a null with "" and store it, so they never return null.
	 */
	protected String youTubeUrl;
	protected String documentLocation;
	protected String audioLocation;
	protected String dbxDocumentRev;
	protected String dbxAudioRev;
	/**
	 * Separate from _webViewScale: this class reads it only in setWebViewScale when the argument
	 * is null.
	 */
	protected long webViewScale;
	protected String other;

	public Song(Long id, String name) {
		// Defaults: created and lastEdit come from DateConverter.getCurrentUTCDate(), songType is
		// 0, artist and genre are -1, tempo is 120 and songLength is 240, notes, lyrics, user name
		// and key are empty, privateNotes and deprecated are 0, and cloudID is -1.
		this(id, name, DateConverter.getCurrentUTCDate(), new Long(0), new Long(-1), new Long(
				-1), new Long(120), new Long(240), "", new Long(0), "", "", 0,
				"", -1, DateConverter.getCurrentUTCDate());
	}

	public Song(Long id, String name, long songType, long artistID,
			long genreID, long tempo, long songLength, String notes,
			long privateNotes, String lyrics, String createByUserName,
			long deprecated, String songKey, long cloudID, Date lastEdit) {
		// Created is always the current UTC date, so the caller sets lastEdit but not created.
		this(id, name, DateConverter.getCurrentUTCDate(), songType, artistID,
				genreID, tempo, songLength, notes, privateNotes, lyrics,
				createByUserName, deprecated, songKey,
				cloudID, lastEdit);
	}

	public Song(Long id, String name, Long songType) {
		// Uses the same defaults as the two-argument constructor, except that the caller gives
		// songType.
		this(id, name, DateConverter.getCurrentUTCDate(), songType, new Long(-1), new Long(-1), new Long(120), new Long(240), "", new Long(0), "", "", 0, "", -1, DateConverter.getCurrentUTCDate());
	}

	public Song(Long id, String name, Date created, Long songType,
			Long artistID, Long genreID, Long tempo, Long songLength,
			String notes, Long privateNotes, String lyrics,
			String createByUserName, long deprecated, String songKey, 
			long cloudID, Date lastEdit) {
		// The Long parameters are unboxed into long fields, so a null for any of them throws
		// NullPointerException.
		this.id = id;
		this.name = name;
		this.created = created;
		this.songType = songType;
		this.artistID = artistID;
		this.genreID = genreID;
		this.tempo = tempo;
		this.songLength = songLength;
		this.notes = notes;
		this.privateNotes = privateNotes;
		this.lyrics = lyrics;
		this.createByUserName = createByUserName;
		this.deprecated = deprecated;
		this.songKey = songKey;
		this.cloudID = cloudID;
		this.lastEdit = lastEdit;
		

	}

	public Song(Long id, String name, Date created, Long songType) {
		// Keeps the caller's created date, while lastEdit is still the current UTC date.
		this(id, name, created, songType, new Long(-1), new Long(-1), new Long(120), new Long(240), "", new Long(0), "", "", 0, "", -1, DateConverter.getCurrentUTCDate());
	}

	public Long getArtistID() {
		return artistID;
	}

	public String getAudioLocation() {
		if (audioLocation == null) {
			audioLocation = "";
		}
		return audioLocation;
	}

	public String getBlob() {
		return _blob;
	}

	public long getCloudID() {
		return cloudID;
	}

	public String getCreateByUserName() {
		return createByUserName;
	}

	public Date getCreated() {
		return created;
	}

	public String getDbxAudioRev() {
		return dbxAudioRev;
	}

	public String getDbxDocumentRev() {
		return dbxDocumentRev;
	}

	public Long getDeleted() {
		return _deleted;
	}

	public Long getDeprecated() {
		return deprecated;
	}

	public String getDocumentLocation() {
		if (documentLocation == null) {
			documentLocation = "";
		}
		return documentLocation;
	}

	public Long getGenreID() {
		return genreID;
	}

	public Long getID() {
		return id;
	}

	public Date getLastEdit() {
		return lastEdit;
	}

	public String getLyrics() {
		return lyrics;
	}

	public long getLyricsScale() {
		return lyricsScale;
	}

	public String getName() {
		return name;
	}

	public String getNotes() {
		return notes;
	}

	public String getOther() {
		if (other == null) {
			other = "";
		}
		return other;
	}

	public Long getPrivateNotes() {
		return privateNotes;
	}

	public String getSongKey() {
		return songKey;
	}

	public Long getSongLength() {
		return songLength;
	}

	public long getSongType() {
		return songType;
	}

	public Long getTempo() {
		return tempo;
	}

	public MetronomeValues getTimeSignature() {
		MetronomeValues timeSig = new MetronomeValues();
		// A stored 0 is rewritten to 4 before it is copied. For example, beats 0 with noteValue 8
		// yields 4/8 and leaves beats stored as 4. Each call returns a new object, so changing it
		// does not change the song.
		if (timeSignatureBeats == 0)
			timeSignatureBeats = 4;
		timeSig.beats = timeSignatureBeats;
		if (timeSignatureNoteValue == 0)
			timeSignatureNoteValue = 4;
		timeSig.noteValue = timeSignatureNoteValue;
		return timeSig;
	}

	public long getTranspose() {
		return transpose;
	}

	public Long getWebViewScale() {
		return _webViewScale;
	}

	public String getYouTubeUrl() {
		if (youTubeUrl == null) {
			youTubeUrl = "";
		}
		return youTubeUrl;
	}

	public void setArtistID(Long artistID) {
		this.artistID = artistID;
	}

	public void setBlob(String _blob) {
		this._blob = _blob;
	}

	public void setDbxAudioRev(String dbxAudioRev) {
		this.dbxAudioRev = dbxAudioRev;
	}

	public void setDbxDocumentRev(String dbxDocumentRev) {
		this.dbxDocumentRev = dbxDocumentRev;
	}

	public void setDeleted(long _deleted) {
		this._deleted = _deleted;
	}

	public void setDeprecated(long deprecated) {
		this.deprecated = deprecated;
	}

	public void setDocumentLocation(String documentLocation) {

		this.documentLocation = (documentLocation == null ? "" : documentLocation);
	}

	public void setGenreID(Long genreID) {
		this.genreID = genreID;
	}

	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}

	public void setLyricsScale(long scale) {
		lyricsScale = scale;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setOther(String other) {
		this.other = (other == null ? "" : other);
	}

	public void setSongKey(String songKey) {
		this.songKey = songKey;
	}

	public void setTempo(Long tempo) {
		this.tempo = tempo;
	}

	public void setTimeSignature(MetronomeValues timeSig) {
		// Values are copied unchecked, and a 0 stays stored until the next getTimeSignature call.
		timeSignatureBeats = timeSig.beats;
		timeSignatureNoteValue = timeSig.noteValue;

	}

	public void setTranspose(long transpose) {
		this.transpose = transpose;
	}

	/**
	 * A null argument takes the separate webViewScale field, while getWebViewScale reads
	 * _webViewScale.
	 */
	public void setWebViewScale(Long webViewScale) {
		this._webViewScale = (webViewScale == null ? this.webViewScale : webViewScale);
	}

	public void setYouTubeUrl(String youTubeUrl) {
		this.youTubeUrl = (youTubeUrl == null ? "" : youTubeUrl);
	}

	public void setAudioLocation(String audioLocation) {
		this.audioLocation = (audioLocation == null ? "" : audioLocation);
	}

	@Override
	public String toString() {
		// Uses the same layout as SetlistItem.toString, so created must be set.
		return "(" + new SimpleDateFormat("dd/MM/yy").format(created) + ") "
				+ name;
	}

}
