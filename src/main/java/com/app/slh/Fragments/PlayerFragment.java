/*
 * Drives a play/pause button, a seek bar and an elapsed/total time label for the media player
 * owned by the hosting LyricActivity, which every handler reaches by casting getActivity(). While
 * audio plays, mUpdateTimeTask runs on mHandler every 100 ms to refresh the label and bar. It is
 * removed on pause, reset, seek-bar drag and destroy. Play looks up the song's audio location by
 * mSongID, passes it through DropboxUtil and asks the activity to play it. When the
 * "play_audio_auto_scroll" preference is on, the fragment observes the application's auto-play
 * value and toggles playback to match it.
 */
package com.app.slh.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.Utilities;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Observer {
	private ImageButton btnPlay;
	private SeekBar mSongProgressBar;
	
	private TextView mDuration;
	private Utilities utils;
	/**
	 * Bound to the Looper of the constructing thread; mUpdateTimeTask runs there and touches
	 * views.
	 */
	private Handler mHandler = new Handler(); // android.os.Handler

	MyApplication mApp;
	/**
	 * mPlayAudioAutoScroll gates update(); until the preference is read both keep these defaults.
	 */
	boolean mPlayAudioAutoScroll = false, mShowAudioPlayer = true;
	/**
	 * Stays 0 until set from arguments, setSongID or saved state; playSong looks up audio by it.
	 */
	long mSongID = 0;
	
	/**
	 * The id goes under "songid", which onCreateView reads back into mSongID.
	 */
	public static PlayerFragment newInstance(long id) {
		PlayerFragment d = new PlayerFragment();
		Bundle args = new Bundle();
		args.putLong("songid", id);
		d.setArguments(args);
		return d;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
		// mApp is assigned in onCreateView, which runs before this callback, so it is non-null
		// here.
		mApp.getAutoPlayObserver().addObserver(this);
		// Any failure reading preferences is swallowed, leaving the field defaults in place.
		try {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
			mPlayAudioAutoScroll = p.getBoolean("play_audio_auto_scroll", false);
			mShowAudioPlayer = p.getBoolean("showaudioplayer", true);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the play button is handled; other ids fall through silently.
		switch (v.getId()) {
			case R.id.btnPlay:
				playSong();
				break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.player, container, false);
		btnPlay = (ImageButton) fragView.findViewById(R.id.btnPlay);
		mSongProgressBar = (SeekBar) fragView.findViewById(R.id.songProgressBar);
		mDuration = (TextView) fragView.findViewById(R.id.duration);
		mDuration.setText("");
		btnPlay.setOnClickListener(this);
		mApp = (MyApplication) getActivity().getApplication(); // Set global App variable
		utils = new Utilities();
		// Listeners
		mSongProgressBar.setOnSeekBarChangeListener(this);
		Bundle b = getArguments();
		if(b != null) {
			mSongID = b.getLong("songid");
		}

		LyricActivity activity = (LyricActivity) getActivity();
		// Clears any task left from an earlier view so two update loops never run on the same
		// handler.
		this.mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = activity.mMediaPlayer.getDuration();
		long currentPosition = activity.mMediaPlayer.getCurrentPosition();
		mSongProgressBar.setProgress(0);
		
			if(mApp != null) {
				Boolean isLight = mApp.getTheTheme() == Consts.THEME_LIGHT;
				btnPlay.setImageResource(isLight ? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
			}
	
		// Only when the duration is positive; otherwise the label stays empty. Example: position
		// 75000 ms and duration 200500 ms give 1 min and 75-60=15 s, then 3 min and 200-180=20 s,
		// shown as "1:15/3:20".
		if(totalDuration > 0)
			mDuration.setText(String.format("%d:%02d/%d:%02d", 
					TimeUnit.MILLISECONDS.toMinutes(currentPosition),
					TimeUnit.MILLISECONDS.toSeconds(currentPosition) - 
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition)),
					TimeUnit.MILLISECONDS.toMinutes(totalDuration),				    
					TimeUnit.MILLISECONDS.toSeconds(totalDuration) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration))
					));
		// The polling loop is restarted only if audio is already playing.
		if(activity.mMediaPlayer.isPlaying())
			updateProgressBar();
		return fragView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The task reposts itself, so without this it would keep running after the fragment is
		// gone.
		this.mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Added again in onActivityCreated, which follows each new view.
		mApp.getAutoPlayObserver().deleteObserver(this);
	}
	
	/**
	 * Nothing happens while dragging; the seek is applied once in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putLong("songid", mSongID);
	  // Stores bar progress, not a player position; onViewStateRestored converts it back through
	  // utils.
	  savedInstanceState.putInt("seek_position", mSongProgressBar.getProgress());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the loop so it can't overwrite the thumb while the user drags it.
		this.mHandler.removeCallbacks(mUpdateTimeTask);
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		LyricActivity activity = (LyricActivity) getActivity();
		this.mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = activity.mMediaPlayer.getDuration();
		// utils converts the bar value back to a player position using the total duration.
		int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
		activity.mMediaPlayer.seekTo(currentPosition);
		if(activity.mMediaPlayer.isPlaying())
			updateProgressBar();
	}

	/**
	 * Always reposts itself, even when no activity is attached; only removeCallbacks ends the
	 * loop.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		   public void run() {
			   LyricActivity activity = (LyricActivity) getActivity();
			   if(activity != null) {
				   long totalDuration = activity.mMediaPlayer.getDuration();
				   long currentPosition = activity.mMediaPlayer.getCurrentPosition();
				   if(totalDuration > 0)
					   mDuration.setText(String.format("%d:%02d/%d:%02d", 
						    TimeUnit.MILLISECONDS.toMinutes(currentPosition),
						    TimeUnit.MILLISECONDS.toSeconds(currentPosition) - 
						    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition)),
						    TimeUnit.MILLISECONDS.toMinutes(totalDuration),				    
						    TimeUnit.MILLISECONDS.toSeconds(totalDuration) -
						    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration))
						));
				   // utils maps the position and duration onto the seek bar's scale.
				   int progress = utils.getProgressPercentage(currentPosition, totalDuration);
				   mSongProgressBar.setProgress(progress);
			   }
		      // Running this thread every 100 milliseconds
		      mHandler.postDelayed(this, 100);
		   }
	};
	
	/**
	 * Toggles playback: if playing, it pauses, shows the play icon and stops the loop; otherwise
	 * it starts the song and, if the activity reports success, shows the pause icon and starts the
	 * loop. A null mApp selects the dark icons. Only IllegalArgument and IllegalState exceptions
	 * are caught; others propagate.
	 */
	public void playSong() {
		Boolean isLight = mApp != null && mApp.getTheTheme() == Consts.THEME_LIGHT;
		LyricActivity activity = (LyricActivity) getActivity();
		if(activity != null) {
			try {
				if(activity.mMediaPlayer != null) 
				{
					if(activity.mMediaPlayer.isPlaying()) {
						activity.pauseSong();
						btnPlay.setImageResource(isLight ? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
						mHandler.removeCallbacks(mUpdateTimeTask);
					} else {
						// Resolves the stored audio location for mSongID against all storage
						// locations; DropboxUtil then turns it into the path handed to the
						// activity.
						String location = SongDBAdapter.getAudioLocation(getActivity().getContentResolver(), mSongID, mApp.getAllStorageLocations());
						if(activity.playSong(DropboxUtil.getDropboxPath(getActivity(), location), 0)) {
							btnPlay.setImageResource(isLight ? R.drawable.ic_btn_pause: R.drawable.ic_btn_pause_dark);
							updateProgressBar();
						}
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Each view is null-checked because they are assigned only in onCreateView. This resets the UI
	 * only and does not stop the player.
	 */
	public void resetPlayer() {
		Boolean isLight = mApp != null && mApp.getTheTheme() == Consts.THEME_LIGHT;
		if(this.mHandler != null)
			this.mHandler.removeCallbacks(mUpdateTimeTask);
		if(this.btnPlay != null)
			btnPlay.setImageResource(isLight ? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
		if(this.mSongProgressBar != null)
			mSongProgressBar.setProgress(0);
		
	}
	
	/**
	 * Affects only the next lookup in playSong; audio already playing is unchanged.
	 */
	public void setSongID(long id) {
		mSongID = id;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// mApp is used unchecked; the observer is added only after onCreateView has set it.
		Boolean isPlaying = mApp.getAutoPlayObserver().getValue();
		LyricActivity activity = (LyricActivity) getActivity();
		if(mPlayAudioAutoScroll && activity != null && activity.mMediaPlayer != null) {
			// playSong toggles, so it is called only when the player is not already as asked.
			if(isPlaying && !activity.mMediaPlayer.isPlaying())
				playSong();
			else if(!isPlaying && activity.mMediaPlayer.isPlaying())
				playSong();
		}
		
	}

	/**
	 * The first refresh comes after 100 ms; after that the task reschedules itself.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);        
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
	  super.onViewStateRestored(savedInstanceState);
	  if(savedInstanceState != null) {
			mSongID = savedInstanceState.getLong("songid");
			if(savedInstanceState != null) {
				LyricActivity activity = (LyricActivity) getActivity();
				this.mHandler.removeCallbacks(mUpdateTimeTask);
				int totalDuration = activity.mMediaPlayer.getDuration();
				int currentPosition = utils.progressToTimer(savedInstanceState.getInt("seek_position"), totalDuration);
				// The bar starts at 0; if audio is playing, the loop redraws the real progress
				// within 100 ms.
				mSongProgressBar.setProgress(0);
				if(activity.mMediaPlayer.isPlaying())
					updateProgressBar();
			}
	  }
	}
}
