/*
 * Shows a song's tempo and time signature and drives the hosting LyricActivity's shared Metronome
 * from a play/pause button. The song ID comes from the "songid" argument or from setSongID.
 * updateMetronome reads the stored values through SongDBAdapter, and showValues both displays them
 * and, while playing, retunes the beat delay. playMetronome and stopMetronome keep mIsPlaying, the
 * button icon, the optional delegate and the pending auto-stop callback in step. The edit dialog
 * reports back through onFinishEditDialog.
 */
package com.app.slh.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.MetronomeValues;
import com.app.slh.newMetronome.core.Metronome;
import com.app.slh.newMetronome.core.MetronomeEditDialogFragment;

/**
 * The metronome panel under the lyrics: the song's tempo and time signature, start/stop, and the
 * settings dialog. The beats come from the hosting LyricActivity's Metronome.
 */
public class MetronomeFragment extends Fragment implements View.OnClickListener, MetronomeEditDialogFragment.EditMetronomeDialogListener {

    /**
     * Told of every start with true and every stop with false; it may be null.
     */
    public IMetronome delegate;

    /**
     * -1 means no song is set yet. onCreateView only falls back to the "songid" argument in that
     * case, so an ID passed to setSongID before the view is built wins over the argument.
     */
    long mSongID = -1;
    /**
     * Beats per minute. showValues never stores zero or less here, so the 60000 / mTempo divisions
     * cannot divide by zero.
     */
    long mTempo = 120;
    boolean mIsPlaying = false;
    TextView mTempoText;
    TextView mTimeSignatureText;
    ImageButton mPlayButton;
    /**
     * Bound to the main looper, so the auto-stop runs on the UI thread where the views are
     * touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Ends a start that was limited to a number of beats.
    private final Runnable mStopAfterBeats = new Runnable() {
        @Override
        public void run() {
            stopMetronome();
        }
    };

    public static MetronomeFragment newInstance(long songID) {
        MetronomeFragment frag = new MetronomeFragment();
        Bundle args = new Bundle();
        args.putLong("songid", songID);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.metronome_fragment, container, false);
        if (mSongID == -1 && getArguments() != null) {
            mSongID = getArguments().getLong("songid", -1);
        }
        mTempoText = (TextView) view.findViewById(R.id.metronome_tempo);
        mTimeSignatureText = (TextView) view.findViewById(R.id.metronome_time_signature);
        mPlayButton = (ImageButton) view.findViewById(R.id.metronome_play);
        mPlayButton.setOnClickListener(this);
        view.findViewById(R.id.metronome_edit).setOnClickListener(this);
        // The views now exist, so showValues can fill the text; any earlier call skipped it
        // because mTempoText was still null.
        updateMetronome();
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops playback and drops any pending auto-stop before the fragment goes away.
        stopMetronome();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.metronome_play) {
            if (mIsPlaying) {
                stopMetronome();
            } else {
                playMetronome();
            }
        } else if (v.getId() == R.id.metronome_edit) {
            // The dialog is keyed to the same song, and its result comes back through
            // onFinishEditDialog.
            MetronomeEditDialogFragment dialog = MetronomeEditDialogFragment.newInstance(mSongID);
            dialog.setEditMetronomeDialogListener(this);
            dialog.show(getParentFragmentManager(), "metronome_edit");
        }
    }

    @Override
    public void onFinishEditDialog(Long tempo, Long beats, Long noteValue) {
        // Uses the dialog's values directly instead of rereading the database.
        showValues(tempo, beats, noteValue);
    }

    public void setSongID(long songID) {
        mSongID = songID;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Reloads the current song's tempo and time signature; a playing metronome follows the new
     * tempo.
     */
    public void updateMetronome() {
        // Without an activity there is no ContentResolver, so nothing is reloaded.
        if (getActivity() == null) {
            return;
        }
        MetronomeValues values = SongDBAdapter.getTimeSignature(getActivity().getContentResolver(), mSongID);
        showValues(values.tempo, values.beats, values.noteValue);
    }

    private void showValues(Long tempo, Long beats, Long noteValue) {
        // A tempo of zero or less falls back to 120 BPM. Example: a stored 0 gives 120, which is
        // 60000 / 120 = 500 ms per beat.
        mTempo = tempo > 0 ? tempo : 120;
        if (mTempoText != null) {
            mTempoText.setText(String.format(getString(R.string.metronome_bpm), mTempo));
            // A beat count or note value of 0 shows as 4, so a stored 0/0 reads as 4/4.
            mTimeSignatureText.setText((beats != 0 ? beats : 4) + "/" + (noteValue != 0 ? noteValue : 4));
        }
        if (mIsPlaying) {
            // The delay is retuned only while playing, so a tempo change takes effect mid-play; a
            // stopped metronome picks up mTempo on the next playMetronome.
            getMetronome().setDelay((int) (60000 / mTempo));
        }
    }

    /**
     * Starts at the song's tempo with the chosen sound. With "play_metronome_for_x_measures" on,
     * it stops again after "play_metronome_beats" beats.
     */
    public void playMetronome() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Rereads the song first, so the delay is computed from the stored tempo.
        updateMetronome();
        Metronome metronome = getMetronome();
        // Milliseconds per beat, using integer division: 100 BPM gives 600 ms and 90 BPM gives 666
        // ms.
        int delay = (int) (60000 / mTempo);
        metronome.setSound(prefs.getInt("metronome_sound", R.id.beep_sound));
        metronome.setDelay(delay);
        metronome.start();
        mIsPlaying = true;
        // Clears the auto-stop from any earlier start, so a restart gets a fresh countdown.
        mHandler.removeCallbacks(mStopAfterBeats);
        if (prefs.getBoolean("play_metronome_for_x_measures", false)) {
            // The stop is posted beats × delay ms later. For example, 4 beats at 120 BPM (500 ms
            // each) stop after 2000 ms.
            mHandler.postDelayed(mStopAfterBeats, prefs.getLong("play_metronome_beats", 4) * delay);
        }
        showPlayState();
        if (delegate != null) {
            delegate.startMetronome(true);
        }
    }

    public void stopMetronome() {
        // Cleared first, so no auto-stop stays queued after a manual stop.
        mHandler.removeCallbacks(mStopAfterBeats);
        // getMetronome needs the activity, so the Metronome is only stopped while attached; the
        // flag, icon and delegate are reset either way.
        if (getActivity() != null) {
            getMetronome().stop();
        }
        mIsPlaying = false;
        showPlayState();
        if (delegate != null) {
            delegate.startMetronome(false);
        }
    }

    private Metronome getMetronome() {
        // The host must be a LyricActivity, because the Metronome belongs to the activity and not
        // to this fragment.
        return ((LyricActivity) getActivity()).metronome;
    }

    private void showPlayState() {
        // Stop can run before the view exists or after detach, so both the button and the activity
        // must be present.
        if (mPlayButton == null || getActivity() == null) {
            return;
        }
        // Any theme other than light gets the dark icons.
        boolean isLight = ((MyApplication) getActivity().getApplication()).getTheTheme() == Consts.THEME_LIGHT;
        if (mIsPlaying) {
            mPlayButton.setImageResource(isLight ? R.drawable.ic_btn_pause : R.drawable.ic_btn_pause_dark);
        } else {
            mPlayButton.setImageResource(isLight ? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
        }
    }
}
