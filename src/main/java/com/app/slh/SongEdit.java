/*
 * Screen for creating or editing a song record. When the song type is 1, the artist, genre, media,
 * tempo, key and similar areas are hidden. onCreate opens the artist, genre and song database
 * adapters and takes the id, type, setlist and tags from saved state or the intent. populateFields
 * then fills the views from the stored song, or sets metronome defaults for a new one. Saving runs
 * saveState, which resolves artist and genre ids and inserts or updates the row. Locations marked
 * for Dropbox are then handed to DropboxFileDownloader, whose onFinishDownloading callback returns
 * the song id and closes the screen; without a token, sign-in starts and onResume retries. Chosen
 * files come back through onActivityResult, with each file's Dropbox revision kept as the tag of
 * its text view.
 */
package com.app.slh;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.fileExplorer.DbxFile;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.DropboxFileDownloader;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;
import com.app.slh.model.Genre;
import com.app.slh.model.MetronomeValues;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.dropbox.core.android.Auth;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements IDropboxDownloader so the downloader started on save can call onFinishDownloading on
 * this activity when it ends.
 */
public class
SongEdit extends FragmentActivity implements DropboxFileDownloader.IDropboxDownloader{
	
	private EditText mSongNameText;
	private EditText mNotes;
	private EditText mSongLengthMin;
	private EditText mSongLengthSecond;
	private EditText mTempo;
	private EditText mTimeSignatureBeats;
	private EditText mTimeSignatureNoteValue;
	private AutoCompleteTextView mArtist;
	private AutoCompleteTextView mGenre;
	private Spinner mKey;
	private CheckBox mDepreciated;
	private EditText mOther;
	private EditText mYouTubeUrl;
	private SongDBAdapter mDbHelper;
	private ArtistDBAdapter mArtistDbHelper;
	private GenreDBAdapter mGenreDbHelper;
	/**
	 * Replaced by the row id from insertSong after a first save, and saved in onSaveInstanceState,
	 * so recreation after that save edits the same row instead of inserting again.
	 */
	private Long mSongID = -1L; //init to -1 so we know this is a new song
	/**
	 * 0 for a song; 1 makes onCreate hide the song-only areas. Copied unchanged into every Song
	 * that saveState builds.
	 */
	private Long mSongType = 0L;
	/**
	 * Resolved in onCreate from the bundle or the setlistid extra, defaulting to -1.
	 */
	private Long mSetlistID = -1L;
	/**
	 * Tag text passed to TagDBAdapter.addSongTags, but only when a new song is inserted. It
	 * becomes null if the intent has no tags extra, and saveState checks for that.
	 */
	private String mTags = "";
	
	ImageButton mBrowseAudio;
	ImageButton mBrowseDocuments;
	ImageButton mBrowseImages;
	private TextView mAudio;
	private TextView mDocument;
	/**
	 * Request codes that onActivityResult switches on: SELECT_PHOTO for the gallery picker,
	 * REQUEST_PATH for a document and AUDIO_PATH for an audio file chosen in FileChooserActivity.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final int REQUEST_PATH = 1;
	private static final int AUDIO_PATH = 2;
	/**
	 * Chooses the light or dark button drawables; false only when the application theme is
	 * Consts.THEME_DARK.
	 */
	private Boolean mThemeIsLight = true;

	/**
	 * Writes the chosen path into the audio field and ignores artist and title. The revision tag
	 * on the view is left as it was.
	 */
	private AudioPickerDialogListener mAudioPickerDialogListener = new AudioPickerDialogListener() {
		@Override
		public void userSelectedAValue(String path, String artist, String title) {
			mAudio.setText(path);
		}
	};

	/**
	 * Writes the chosen path into the document field; as with audio, the revision tag is not
	 * touched.
	 */
	private DocumentPickerDialogListener mDocumentPickerDialogListener = new DocumentPickerDialogListener() {
		@Override
		public void userSelectedAValue(String path) {
			mDocument.setText(path);
		}
	};
	
	/**
	 * Closes the three adapters opened by openDBConnections. Reached from cancel, from a save with
	 * nothing to download, from onFinishDownloading and from onDestroy.
	 */
	private void                    closeDBConnections(){
        mArtistDbHelper.close();
        mGenreDbHelper.close();
        mDbHelper.close();
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Theme setup runs before super.onCreate and setContentView, so whatever theme initTheme
		// applies is in effect when the layout is inflated.
		mApp = (MyApplication)this.getApplication();
        mApp.initTheme(this);
        if (mApp.getTheTheme() == Consts.THEME_DARK){
        	this.mThemeIsLight = false;
        }
        else{
        	this.mThemeIsLight = true;
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.song_edit);
		setTitle(R.string.editsong);
		
		// The adapters must be open before the autocomplete lists and populateFields read from
		// them.
		openDBConnections();
		mSongNameText = (EditText) findViewById(R.id.edit_songname);
		mNotes = (EditText) findViewById(R.id.notes);

		mSongLengthMin = (EditText) findViewById(R.id.edit_minute);
		mSongLengthSecond = (EditText) findViewById(R.id.edit_second);

		mTempo = (EditText) findViewById(R.id.edit_tempo);
		mTimeSignatureBeats = (EditText) findViewById(R.id.edit_time_signature_top);
		mTimeSignatureNoteValue = (EditText) findViewById(R.id.edit_time_signature_bottom);
		mArtist = (AutoCompleteTextView) findViewById(R.id.autocomplete_artist);
		mGenre = (AutoCompleteTextView) findViewById(R.id.autocomplete_genre);
		mKey = (Spinner) findViewById(R.id.edit_key);
		mDepreciated = (CheckBox) findViewById(R.id.depreciated);
		mOther = (EditText) findViewById(R.id.edit_other);
		mYouTubeUrl = (EditText) findViewById(R.id.edit_youtubeurl);
		LinearLayout audioEditArea = (LinearLayout) findViewById(R.id.audio_edit_area);
		mBrowseAudio = (ImageButton) findViewById(R.id.button_audio_browse);
		mBrowseDocuments = (ImageButton) findViewById(R.id.button_document_browse);
		mBrowseImages = (ImageButton) findViewById(R.id.button_image_browse);

		mAudio = (TextView) findViewById(R.id.audio_name);
		mDocument = (TextView) findViewById(R.id.doc_name);
		populateArtistAutoComplete();
		populateGenreAutoComplete();
		populateKeySpinner();

		final Button confirmButton = (Button) findViewById(R.id.btnsave);
		Button cancelButton = (Button) findViewById(R.id.btncancel);

		// "_id" and "song_type" are written in onSaveInstanceState. After recreation both come
		// from the bundle. The intent extras are read only when there is no saved state.
		mSongID = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("_id");
		// A null id means there was no saved state. The extras then supply the id, defaulting to
		// -1 for a new song, and the type, defaulting to 0.
		if (mSongID == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mSongID = extras.getLong("_id", Long.valueOf(-1L));
				mSongType = extras.getLong("song_type", Long.valueOf(0L));
			} else {
				mSongID = -1L;
			}
		} else {
			mSongType = savedInstanceState.getLong("song_type", 0L);
		}
		// Type 1 sets every song-only area to GONE so it takes no space; any other type leaves
		// them visible.
		int isSong = View.VISIBLE;
		if (mSongType.longValue() == 1) {
			isSong = View.GONE;
		}
		findViewById(R.id.artist_layout).setVisibility(isSong);
		findViewById(R.id.genre_area).setVisibility(isSong);
		findViewById(R.id.audio_area).setVisibility(isSong);
		findViewById(R.id.doc_area).setVisibility(isSong);
		findViewById(R.id.tempo_area).setVisibility(isSong);
		findViewById(R.id.time_signature_area).setVisibility(isSong);
		findViewById(R.id.key_area).setVisibility(isSong);
		findViewById(R.id.other_layout).setVisibility(isSong);
		findViewById(R.id.youtube_area).setVisibility(isSong);
		findViewById(R.id.depreciated_area).setVisibility(isSong);
		// onSaveInstanceState writes neither setlistid nor tags, so after recreation both read
		// back null and the intent extras are consulted again, as on first launch.
		mSetlistID = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("setlistid");
		mTags = (savedInstanceState == null) ? null
				: (String) savedInstanceState.getSerializable("tags");
		if (mSetlistID == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mSetlistID = extras.getLong("setlistid", Long.valueOf(-1L));
			} else {
				mSetlistID = -1L;
			}
		}
		if (mTags == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mTags = extras.getString("tags");
			} else {
				mTags = "";
			}
		}
		// Runs after the id is resolved and after the key spinner has its adapter, which
		// populateFields needs to find the saved key's position.
		populateFields();
		
		mBrowseAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAudioPickerDialog();
			}

		});
		// The document and picture buttons take their drawable from the theme flag set at the top
		// of onCreate.
		this.mBrowseDocuments.setBackgroundResource((mThemeIsLight) ? R.drawable.document_light: R.drawable.document_dark);
		mBrowseDocuments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDocumentPickerDialog();
			}

		});
		this.mBrowseImages.setBackgroundResource((mThemeIsLight) ? R.drawable.picture_light: R.drawable.picture_dark);
		mBrowseImages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The result returns to onActivityResult under SELECT_PHOTO, which puts the image
				// path in the document field.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent .setType("image/*");
				startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	 
			}

		});

		// Tapping anywhere in the audio row opens the same chooser as the audio browse button.
		audioEditArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAudioPickerDialog();
			}

		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The song is written first, so for a new song mSongID already holds the inserted
				// row id when the DbxFile entries below are built.
				Song song = SongEdit.this.saveState(true);
				// Kept in a field so onResume can start the download again after the user returns
				// from Dropbox sign-in.
				mDropboxFiles = new ArrayList<DbxFile>();
				
				String audioFile = song.getAudioLocation();
				String audioRev = song.getDbxAudioRev();
				String docFile = song.getDocumentLocation();
				String docRev = song.getDbxDocumentRev();
				
				// Only a location containing the [DROPBOX marker is queued, together with the
				// revision saved from its view tag. For example, a Dropbox audio path with a local
				// document queues one DbxFile.
				if(audioFile.contains("[DROPBOX")){
					mDropboxFiles.add(new DbxFile(audioFile, audioRev, mSongID, DbxFile.AUDIO_FILE));
				}
				
				if(docFile.contains("[DROPBOX")){
					mDropboxFiles.add(new DbxFile(docFile, docRev, mSongID, DbxFile.DOCUMENT_FILE));
				}
				
				//do we have files to download from dropbox?
				if(mDropboxFiles.size() > 0){
					// With a token the download runs and closing is left to onFinishDownloading.
					// Without one, sign-in starts and the activity stays open with the queue kept
					// for onResume.
					String accessToken = MyApplication.getAccessToken(getApplicationContext());
					if(accessToken != null){
						DropboxClientFactory.init(accessToken);
						DropboxFileDownloader fileDownloader = new DropboxFileDownloader(SongEdit.this , DropboxClientFactory.getClient(), mDropboxFiles);
						fileDownloader.delegate= SongEdit.this;
						fileDownloader.execute();
					}else{
						Auth.startOAuth2Authentication(getApplicationContext(), "YOUR_DROPBOX_APP_KEY");
					}	
				}else{
					// Nothing to download, so the song id goes back to the caller at once.
					Intent resultIntent = new Intent();
					resultIntent.putExtra("songid", mSongID);
					setResult(RESULT_OK, resultIntent);
					closeDBConnections();
					finish();
				}
			}

		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// No result is set, so the caller receives RESULT_CANCELED and the edits are
				// dropped.
				SongEdit.this.closeDBConnections();
				finish();
			}

		});
	}
	
	/**
	 * Null until the first save; it holds entries only when a saved location is marked for
	 * Dropbox.
	 */
	ArrayList<DbxFile> mDropboxFiles;
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		closeDBConnections();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// _id is stored with putSerializable so that onCreate can tell a missing entry (null) from
		// a real id. This includes an id assigned by insertSong.
		outState.putSerializable("_id", mSongID);
		outState.putLong("song_type", mSongType);
	}

	/**
	 * Adds every artist name to the suggestion list in cursor order. The cursor is closed once the
	 * names have been copied into the adapter.
	 */
	private void populateArtistAutoComplete() {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.autocomplete_listitem);
		Cursor cursor = mArtistDbHelper.getAllArtistItemsCursor();
		if (cursor.moveToFirst()) {
			do {
				arrayAdapter.add(ArtistDBAdapter.getArtistItemFromCursor(
						cursor).getName());
			} while (cursor.moveToNext());
		}
		mArtist.setAdapter(arrayAdapter);
		cursor.close();
	}

	/**
	 * Same pattern as the artist list, using the genre table for the genre box.
	 */
	private void populateGenreAutoComplete() {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.autocomplete_listitem);
		Cursor cursor = mGenreDbHelper.getAllGenreItemsCursor();
		if (cursor.moveToFirst()) {
			do {
				arrayAdapter.add(GenreDBAdapter.getGenreItemFromCursor(
						cursor).getName());
			} while (cursor.moveToNext());
		}
		mGenre.setAdapter(arrayAdapter);
		cursor.close();
	}

	/**
	 * Choices come from the keys string array; populateFields later selects the saved key by its
	 * position in this adapter.
	 */
	private void populateKeySpinner() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.keys,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mKey.setAdapter(adapter);
	}

	/**
	 * Returns -1 when the genre box is empty or when the lookup or insert throws SQLException,
	 * which is logged. Otherwise it returns the id of the genre with that exact name, inserting a
	 * new genre first if none exists.
	 */
	private long saveGenre() {
		// look up genre, if we can find one use the id, if not add the new one
		// and use its id
		String genreName = mGenre.getText().toString();
		long id = -1;
		if (!genreName.equals("")) {
			try {
				Genre genre = GenreDBAdapter.getGenreItemByName(getContentResolver(), genreName);
				if (genre == null) {
					id = GenreDBAdapter.insertGenre(getContentResolver(), genreName,
							Long.valueOf(-1));
				} else {
					id = genre.getID();
				}
			} catch (SQLException e) {
				Log.e(getClass().toString(),
						String.format("Problem saving genre: %s",
								e.getMessage()));
			}

		}
		return id;
	}

	/**
	 * Returns -1 when the box is empty; otherwise ArtistDBAdapter returns the id of an existing or
	 * newly created artist with that name.
	 */
	private long saveArtist() {
		// look up artists, if we can find one use the id, if not add the new one
		// and use its id
		String artistName = mArtist.getText().toString();
		long id = -1;
		if (!artistName.equals("")) {
			ContentResolver cr = getContentResolver();
			id = ArtistDBAdapter.getArtistIdNewOrExisting(cr, artistName);
		}
		return id;
	}

	/**
	 * Builds a Song from every field. With inWriteDB true it also resolves artist and genre ids
	 * and inserts or updates the row; otherwise both ids stay -1 and nothing is written. The
	 * confirm handler reads the returned Song for its Dropbox locations.
	 */
	private Song saveState(Boolean inWriteDB) {
		
		Song song = null;

		String songName = mSongNameText.getText().toString();
		String notes = mNotes.getText().toString();
		String other = mOther.getText().toString();
		String youTubeUrl = mYouTubeUrl.getText().toString();
		long privateNotes = 0;
		String minText = mSongLengthMin.getText().toString();
		String secText = mSongLengthSecond.getText().toString();

		// Length is kept in seconds, and an empty box counts as 0. Example: 3 minutes and 45
		// seconds gives 3*60+45 = 225, which populateFields splits back into 225/60 = 3 and 225%60
		// = 45.
		long songLength = ((minText == null || minText.length() == 0) ? 0
				: Long.valueOf(minText)) * 60
				+ ((secText == null || secText.length() == 0) ? 0 : Long.valueOf(secText));

		MetronomeValues timeSignature = new MetronomeValues();
		String tempoText = mTempo.getText().toString();
		String timeSignatureBeatsText = mTimeSignatureBeats.getText()
				.toString();
		String timeSignatureNoteValueText = mTimeSignatureNoteValue.getText().toString();
		String audioLocationText = this.mAudio.getText().toString();
		// The view tag holds the Dropbox revision set by onActivityResult or populateFields; with
		// no tag, the revision is stored as an empty string.
		Object confirmedTag = this.mAudio.getTag();
		String audioRevision = "";
		if(confirmedTag!=null){
			audioRevision = this.mAudio.getTag().toString();
		}
		// The location is passed through setReplacementFilePath with the app's storage locations
		// before it is stored; populateFields applies getReplacementFilePath when it checks the
		// file.
		audioLocationText = SongDBAdapter.setReplacementFilePath(audioLocationText, mApp.getAllStorageLocations());
		String docLocationText = this.mDocument.getText().toString();
		String docRevision = "";
		confirmedTag = this.mDocument.getTag();
		if(confirmedTag!=null){
			docRevision = this.mDocument.getTag().toString();
		}
		
		docLocationText = SongDBAdapter.setReplacementFilePath(docLocationText, mApp.getAllStorageLocations());
		// An empty tempo becomes 0. An empty beat count or note value leaves that MetronomeValues
		// field at its default.
		long tempo = (tempoText == null || tempoText.length() == 0) ? 0
				: Long.valueOf(tempoText);
		if (timeSignatureBeatsText == null || timeSignatureBeatsText.length() == 0) {
		} else {
			timeSignature.beats = Long.valueOf(timeSignatureBeatsText);
		}
		if (timeSignatureNoteValueText == null || timeSignatureNoteValueText.length() == 0) {
		} else {
			timeSignature.noteValue = Long.valueOf(timeSignatureNoteValueText);
		}

		long genreID = -1;
		long artistID = -1;
		if (inWriteDB) {
			artistID = saveArtist();
			genreID = saveGenre();
		}
		String key = (String) mKey.getSelectedItem();
		Long depreciatedFlag = (mDepreciated.isChecked()) ? 1L : 0L;
		// Every save sets lastSync to -1 and the date to the current UTC date.
		Long lastSync = -1L;
		ContentResolver cr = this.getContentResolver();
		
        Date dt = DateConverter.getCurrentUTCDate();

		// -1 marks a new song: it is inserted and the returned id is adopted. Tags are attached
		// only on this path, so editing an existing song does not add them again.
		if (mSongID == -1) {
			
			song = new Song(mSongID, songName, mSongType, artistID,
					genreID, tempo, songLength, notes, privateNotes, "",
					"sample_user", depreciatedFlag, key, lastSync, dt);
			song.setOther(other);
			song.setYouTubeUrl(youTubeUrl);
			song.setAudioLocation(audioLocationText);
			song.setDbxAudioRev(audioRevision);
			song.setDocumentLocation(docLocationText);
			song.setDbxDocumentRev(docRevision);
			song.setTimeSignature(timeSignature);
			
			if (inWriteDB) {
				mSongID = SongDBAdapter.insertSong(cr, song);
				if (mTags != null && !mTags.isEmpty())

				{
					TagDBAdapter.addSongTags(cr, mSongID, mTags);
				}
			}
		} else {
			
			// Lyrics, blob and transpose have no fields on this screen, so they are read back from
			// the database and set on the song that is written.
			String lyrics = SongDBAdapter.getSongLyrics(getContentResolver(), mSongID);
			String blob = SongDBAdapter.getBlobString(getContentResolver(), mSongID);
			song = new Song(mSongID, songName, mSongType, artistID,
					genreID, tempo, songLength, notes, privateNotes, "",
					"sample_user", depreciatedFlag, key, lastSync, dt);
			song.setLyrics(lyrics);
			song.setOther(other);
			song.setYouTubeUrl(youTubeUrl);
			song.setAudioLocation(audioLocationText);
			song.setDbxAudioRev(audioRevision);
			song.setDocumentLocation(docLocationText);
			song.setDbxDocumentRev(docRevision);
			song.setTimeSignature(timeSignature);
			song.setBlob(blob);
			song.setTranspose(SongDBAdapter.getTransposeValue(getContentResolver(), mSongID));
			// The lyrics read above are then replaced by the value updateLyricsFromSong returns
			// for the assembled song, which already carries the new field values.
			song.setLyrics(SongDBAdapter.updateLyricsFromSong(getContentResolver(), song));
			
			if (inWriteDB) {
				SongDBAdapter.updateSong(cr, mSongID, song, true);
			}
		}
		
		return song;

	}
	
	/**
	 * Each adapter is created on this activity and opened before onCreate reads from it.
	 */
	private void openDBConnections(){
        mArtistDbHelper = new ArtistDBAdapter(this);
        mArtistDbHelper.open();
        mGenreDbHelper = new GenreDBAdapter(this);
        mGenreDbHelper.open();
        mDbHelper = new SongDBAdapter(this);
        mDbHelper.open();
    }

	/**
	 * A song with an id other than -1 has every field loaded from the database; a new song only
	 * gets metronome defaults.
	 */
	private void populateFields() {
		if (mSongID == null) {
			return;
		}
		try{
			if (mSongID != -1) {
				Song song = SongDBAdapter.getSongFromID(this.getContentResolver(), this.mSongID);
				
				long artistID = song.getArtistID();
				// An id of -1 means no artist or genre is linked, so the name box stays empty.
				if (artistID != -1) {
					Artist artist = mArtistDbHelper.getArtistItem(artistID);
					if (artist != null) {
						mArtist.setText(artist.getName());
					}
				}
				long genreID = song.getGenreID();
				if (genreID != -1) {
					Genre genre = mGenreDbHelper.getGenreItem(genreID);
					if (genre != null) {
						mGenre.setText(genre.getName());
					}
				}
				
				String songName = song.getName();
				mSongNameText.setText(songName);
				mSongNameText.setTag(this.mSongID);
				mNotes.setText(song.getNotes());
				mOther.setText(song.getOther());
				mYouTubeUrl.setText(song.getYouTubeUrl());
				mAudio.setText(song.getAudioLocation());
				mDocument.setText(song.getDocumentLocation());
				
				// For a non-empty location, the resolved path is checked on disk and a toast warns
				// if the file is missing. The field keeps the stored text either way.
				if(song.getAudioLocation().length()>0){
					String audioFile = SongDBAdapter.getReplacementFilePath(song.getAudioLocation(), mApp.getAllStorageLocations());
					String path = DropboxUtil.getDropboxPath(this, audioFile);
	
					File f = new File(path);
					if(!f.exists()){
						Toast.makeText(this, String.format(this.getString(R.string.noaudiolocation), audioFile), Toast.LENGTH_LONG).show();
					}
				}
				// The revision tags are restored so that a later save writes them back unchanged
				// unless a new file is picked.
				this.mAudio.setTag(song.getDbxAudioRev());
				if(song.getDocumentLocation().length()>0){
					String docFile = SongDBAdapter.getReplacementFilePath(song.getDocumentLocation(), mApp.getAllStorageLocations());
					String path = DropboxUtil.getDropboxPath(this, docFile);
	
					File f = new File(path);
					if(!f.exists()){
						Toast.makeText(this, String.format(this.getString(R.string.nodocumentlocation), docFile), Toast.LENGTH_LONG).show();
					}
				}
				this.mDocument.setTag(song.getDbxDocumentRev());
				
				long songLength = song.getSongLength();
				
				// A length of 0 leaves both boxes blank instead of showing 0 and 0.
				if (songLength > 0) {
					long minutes = songLength / 60;
					long seconds = songLength % 60;
					mSongLengthMin.setText(Long.valueOf(minutes).toString());
					mSongLengthSecond.setText(Long.valueOf(seconds).toString());
				}
				MetronomeValues timeSignature = song.getTimeSignature();
				mTempo.setText(Long.valueOf(song.getTempo()).toString());
				mTimeSignatureBeats.setText(Long.valueOf(timeSignature.beats).toString());
				mTimeSignatureNoteValue.setText(Long.valueOf(timeSignature.noteValue).toString());
				mDepreciated.setChecked(song.getDeprecated() != 0);
	
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) mKey.getAdapter();
				// Finds the saved key by matching its text against the entries of the keys array.
				int spinnerValue = adapter.getPosition(song.getSongKey());
				mKey.setSelection(spinnerValue);
				
			} else {
				// A new song starts at 120 bpm in 4/4.
				mTempo.setText(Long.valueOf(120).toString());
				mTimeSignatureBeats.setText(Long.valueOf(4).toString());
				mTimeSignatureNoteValue.setText(Long.valueOf(4).toString());
			}
		}
		catch(Exception e){
			// errors while loading the song leave the fields as they are
		}

	}


/**
 * Dialog listing music files from the MediaStore, sorted by localized title. It reports the tapped
 * row through mListener and then dismisses itself.
 */
public static class AudioPickerDialogFragment extends DialogFragment
implements View.OnClickListener{
	
	public static AudioPickerDialogFragment newInstance() {
		AudioPickerDialogFragment frag = new AudioPickerDialogFragment();
	    return frag;
	}
	
	public ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
	Context mContext;
	public AudioPickerDialogListener mListener;
	
	public AudioPickerDialogFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.dialog_audio_picker, container, false);
		// Order matters: the click handler reads DATA, ARTIST and TITLE by their positions 1, 2
		// and 3 in this projection.
		String[] projection = {
	    		MediaStore.Audio.Media._ID, 
	    		MediaStore.Audio.Media.DATA, 
	    		MediaStore.Audio.Media.ARTIST, 
	    		MediaStore.Audio.Media.TITLE, 
	    		};
		
		AudioAdapter cursorAdapter = null; // set the cursor adapter
	    // Only rows whose IS_MUSIC value is non-zero are returned.
	    Cursor cursor = getActivity().getContentResolver().query
	    					(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				    	    projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
				    	    MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
		cursorAdapter = new AudioAdapter(getActivity(), cursor);
		ListView list = (ListView) v.findViewById(android.R.id.list); 
	    list.setAdapter(cursorAdapter); 
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickedView, int position,
					long id) {
				 try {
					 // For a CursorAdapter the item is the shared cursor moved to the tapped row.
					 Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
					 String dataPath = cursor.getString(1);
					 String artist = cursor.getString(2);
					 String title = cursor.getString(3);
					 if (mListener != null) {
				            mListener.userSelectedAValue(dataPath, artist,title);
				        }
					 AudioPickerDialogFragment.this.dismiss();
				 } catch (Exception e) {
					 System.out.println("Nay, cannot get the selected index");
				 }
				
			}});
	   
		// getDialog returns null when the fragment is shown embedded rather than as a dialog, so
		// the title is only set in dialog mode.
		Dialog dialog = getDialog();

	    if (dialog != null){
	    	Context context = dialog.getContext();
	    	mContext = context;
	    	if(context!= null){
	    		dialog.setTitle(context.getString(R.string.select_audio));
	    	}
	    }

	    return v;
	}

	@Override
	public void onClick(View view) {
	}
	
	public void setAudioPickerDialogListener(AudioPickerDialogListener listener) {
        mListener = listener;
    }

	/**
	 * Puts title and artist into the two text views of list_item_2 and stores the file path as the
	 * row's tag.
	 */
	class AudioAdapter extends CursorAdapter {

		public AudioAdapter(Context context, Cursor cursor) {
			// Flag 0 registers no content observer and no auto-requery, so the list shows the rows
			// as queried when the dialog opened.
			super(context, cursor, 0);
			this.mContext = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
		      
			try {
		            final String title = c.getString(
		            		c.getColumnIndex(MediaStore.Audio.Media.TITLE));
		            final String artist = c.getString(
		            		c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		            final String audioFilePath = c.getString(
		            		c.getColumnIndex(MediaStore.Audio.Media.DATA));
		            if(view != null){
		                final TextView songTitle = (TextView) view.findViewById(R.id.text1);
		                final TextView artistTitle = (TextView) view.findViewById(R.id.text2);
		                songTitle.setText(title);
		                artistTitle.setText(artist);
		                view.setTag(audioFilePath);
		            }
			        } 
			        catch (IllegalArgumentException e)
			        {
			        	// An IllegalArgumentException while reading the columns is logged and the
			        	// row is left as inflated.
			        	Log.e(this.getClass().getName(), "Crash in bindview of AudioAdapter bindview", null);
			        }
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
		        final LayoutInflater inflater = LayoutInflater.from(context);
		        final View v = inflater.inflate(R.layout.list_item_2, parent,false);
		        // Binds straight after inflating; CursorAdapter also calls bindView for each row
		        // it displays.
		        bindView(v, context, cursor);
		        return v;
		}

	}
}
	
/**
 * Callback for the audio dialog, carrying the path, artist and title of the chosen row.
 */
public interface AudioPickerDialogListener {
    public void userSelectedAValue(String path, String artist, String title);
}


/**
 * Dialog listing external files whose MIME type matches a PDF, Word or PowerPoint extension. It
 * reports the tapped row through mListener and then dismisses itself.
 */
public static class DocumentPickerDialogFragment extends DialogFragment
implements View.OnClickListener{
	
	public static DocumentPickerDialogFragment newInstance() {
		DocumentPickerDialogFragment frag = new DocumentPickerDialogFragment();
	    return frag;
	}
	
	public ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
	Context mContext;
	public DocumentPickerDialogListener mListener;
	
	public DocumentPickerDialogFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.dialog_audio_picker, container, false);
		// Each type comes from MimeTypeMap's lookup by extension and fills one of the five
		// placeholders in the selection below, in the same order.
		String pdfType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
		String wordType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc");
		String wordxType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx");
		String pptType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt");
		String pptxType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx");
		Uri uri = MediaStore.Files.getContentUri("external");
		String selection = "mime_type=? or mime_type=?  or mime_type=?  or mime_type=?  or mime_type=?"; 
		String mimeType[] = {pdfType, wordType, wordxType, pptType, pptxType};
		DocumentAdapter cursorAdapter = null; // set the cursor adapter
	    // A null projection returns every column of the files table.
	    Cursor cursor = getActivity().getContentResolver().query
	    					(uri,
	    	    null, //the whole row
	    	    selection, //only rows with one of the document mime types
	    	    mimeType, //selection args
	    	    MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC"); //Sort order
		cursorAdapter = new DocumentAdapter(getActivity(), cursor);
		ListView list = (ListView) v.findViewById(android.R.id.list); 
	    list.setAdapter(cursorAdapter); 
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickedView, int position,
					long id) {
				 try {
					 Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
					 // The value in column 1 of the whole-row cursor is what gets passed to the
					 // listener.
					 String dataPath = cursor.getString(1);
					 if (mListener != null) {
				            mListener.userSelectedAValue(dataPath);
				        }
					 DocumentPickerDialogFragment.this.dismiss();
				 } catch (Exception e) {
					 System.out.println("Nay, cannot get the selected index");
				 }
				
			}});
	   
		Dialog dialog = getDialog();

	    if (dialog != null){
	    	Context context = dialog.getContext();
	    	mContext = context;
	    	if(context!= null){
	    		dialog.setTitle(context.getString(R.string.select_audio));
	    	}
	    }

	    return v;
	}

	@Override
	public void onClick(View view) {
	}
	
	public void setDocumentPickerDialogListener(DocumentPickerDialogListener listener) {
        mListener = listener;
    }

	class DocumentAdapter extends CursorAdapter {

		public DocumentAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
			this.mContext = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
		      
			try {
				// Shows the file path and its MIME type; the path also becomes the row's tag.
				final String filePath = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				final String mimeType = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
				
				if(view != null){
				    final TextView pathView = (TextView) view.findViewById(R.id.text1);
				    final TextView mimeView = (TextView) view.findViewById(R.id.text2);
				    pathView.setText(filePath);
				    mimeView.setText(mimeType);
				    view.setTag(filePath);
				}
			} 
			catch (IllegalArgumentException e)
			{
			    Log.e(this.getClass().getName(), "Crash in bindview of AudioAdapter bindview", null);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        final LayoutInflater inflater = LayoutInflater.from(context);
	        final View v = inflater.inflate(R.layout.list_item_2, parent,false);
	        bindView(v, context, cursor);
	        return v;
		}

	}
}
	
/**
 * Callback for the document dialog, carrying only the chosen value.
 */
public interface DocumentPickerDialogListener {
    public void userSelectedAValue(String path);
}

/**
 * Opens FileChooserActivity with isDirectory and sdCardOnly both false; the chosen file comes back
 * under AUDIO_PATH.
 */
void showAudioPickerDialog() {
	Intent chooseFile = new Intent(this, FileChooserActivity.class);
	chooseFile.putExtra("isDirectory", false);
	chooseFile.putExtra("sdCardOnly", false);
	this.startActivityForResult(chooseFile, AUDIO_PATH);
}


/**
 * Same chooser as for audio, but the result comes back under REQUEST_PATH and lands in the
 * document field.
 */
void showDocumentPickerDialog() {
	Intent chooseFile = new Intent(this, FileChooserActivity.class);
	chooseFile.putExtra("isDirectory", false);
	chooseFile.putExtra("sdCardOnly", false);
	this.startActivityForResult(chooseFile, REQUEST_PATH);
}

public static final int SELECT_FILE = 101;

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	String filePath = "";
	String rev = "";
	Bundle extra;
	// Each branch acts only on RESULT_OK, so a cancelled picker leaves the fields and tags as they
	// were.
	switch (requestCode) {
	case SELECT_PHOTO:
	    if(resultCode == RESULT_OK){  
	        // Resolves the picked image URI to a file path through its DATA column. The path goes
	        // into the document field and the tag is set empty, clearing any revision from an
	        // earlier document.
	        Uri selectedImage = data.getData();
	        String[] filePathColumn = {MediaStore.Images.Media.DATA};

	        Cursor cursor = getContentResolver().query(
	                           selectedImage, filePathColumn, null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            String picturePath = cursor.getString(columnIndex);
	            mDocument.setText(picturePath);
		        this.mDocument.setTag("");
	        }
	        if (cursor != null) {
	            cursor.close();
	        }
	    }

	    break;
		case REQUEST_PATH:
		    
			if (resultCode == RESULT_OK) {
				 extra = data.getExtras();
				 filePath = extra.getString("filepath");
				 rev = extra.getString("dbx_file_revision");
	        		// An empty filepath is ignored; otherwise the path and its dbx_file_revision
	        		// replace the document text and tag.
	        		if(filePath.length()!=0) {
	        			mDocument.setText(filePath);
	        	        this.mDocument.setTag(rev);
	        		}
			}
	        
			break;
		case AUDIO_PATH:
			if (resultCode == RESULT_OK) {
				 extra = data.getExtras();
				 filePath = extra.getString("filepath");
				 rev = extra.getString("dbx_file_revision");
	        		// Same handling as for documents, applied to the audio field and its tag.
	        		if(filePath.length()!=0) {
	        			mAudio.setText(filePath);
	        	        this.mAudio.setTag(rev);
	        		}
			}
	        
			break;
			default:
	}
}

/**
 * Called by DropboxFileDownloader when it ends. success and filePath are not read, so the song id
 * is returned as RESULT_OK either way.
 */
@Override
public void onFinishDownloading(Boolean success, String filePath) {
	Intent resultIntent = new Intent();
	resultIntent.putExtra("songid", mSongID);
	setResult(RESULT_OK, resultIntent);
	closeDBConnections();
	finish();
	
}

@Override
protected void onPause() {
	super.onPause();
}


private MyApplication mApp;
/**
 * Also runs on return from Dropbox sign-in. If a save queued Dropbox files and getAccessToken now
 * gives a token, the download starts again; an IllegalStateException there is logged.
 */
@Override
public void onResume() {
	super.onResume();
	if(mDropboxFiles != null && !mDropboxFiles.isEmpty()){
		String accessToken = MyApplication.getAccessToken(getApplicationContext());
		if(accessToken != null){
			try{
				DropboxClientFactory.init(accessToken);
				DropboxFileDownloader fileDownloader = new DropboxFileDownloader(SongEdit.this , DropboxClientFactory.getClient(), mDropboxFiles);
				fileDownloader.delegate= SongEdit.this;
				fileDownloader.execute();
			} catch  (IllegalStateException e){
				Log.i(getClass().toString(), "Error authenticating", e);
			}
		}

	}
}

}
