/*
 * Shows and edits a song's tempo, beats and note value in a dialog, and links that dialog to the
 * host LyricActivity's metronome. When the fragment is created with a song id, it reads stored
 * values from the database into three text fields. Save writes them back and passes them to a
 * listener. Choosing a sound stores the radio button id in preferences and sets it on the
 * metronome. Tapping the tempo label sets the metronome delay from the time between taps, and
 * every delay the metronome emits is shown back in the tempo field. Both subscriptions live until
 * onDestroy.
 */
package com.app.slh.newMetronome.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.helpers.InputFilterMinMax;
import com.app.slh.model.MetronomeValues;
import com.app.slh.newMetronome.rx.FilterTimeIntervalWindow;
import com.app.slh.newMetronome.rx.MapMillisToBpm;
import com.app.slh.newMetronome.rx.MapRoundFloatToInt;
import com.app.slh.utility.Utilities;
import com.jakewharton.rxbinding.view.RxView;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.TimeInterval;

/**
 * Dialog for editing a song's metronome settings
 */

public class MetronomeEditDialogFragment extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * The window, in milliseconds, given to FilterTimeIntervalWindow for the time between taps on
     * the tempo label.
     */
    public static final long MAX_DELAY = 3000;
    public static final long MIN_DELAY = 215;

    Button mCancelButton;
    Button mSaveButton;
    Context mContext;
    /**
     * Defaults of 4 beats, note value 4 and 120 tempo, kept until setSongID replaces them with
     * stored values.
     */
    Long mBeats = 4L;
    boolean isLight = false;
    Long mNoteValue = 4L;
    Long mTempoValue = 120L;
    /**
     * Stays -1 until the "songid" argument is read in onCreateView or setSongID is called.
     */
    long mSongID = -1;
    MyApplication mApp;
    private Utilities utils;
    /**
     * Kept so onDestroy can unsubscribe both streams.
     */
    Subscription delaySubscription, clicksSubscription;

    private TextView mTempoText;
    private TextView mBeatsText;
    private TextView mNoteValueText;
    private TextView mTempo;
    private RadioGroup mSoundType;
    /**
     * A radio button id, not a sound index; onCreateView replaces it with the saved preference.
     */
    int mBeatSound = 12;

    public MetronomeEditDialogFragment() {

        // Empty constructor required
    }

    /**
     * The song id goes into the arguments under "songid", the key onCreateView reads, so it
     * survives when the fragment is recreated.
     */
    public static MetronomeEditDialogFragment newInstance(long songID) {
        MetronomeEditDialogFragment frag = new MetronomeEditDialogFragment();
        Bundle args = new Bundle();
        args.putLong("songid", songID);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The checked button id is stored as is under "metronome_sound", the same key onCreateView
        // restores from. The metronome is only told when an activity is attached.
        LyricActivity activity = (LyricActivity) getActivity();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt("metronome_sound", i);
        editor.apply();

        if (activity != null) {
            activity.metronome.setSound(i);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:

                String tempoVal = mTempoText.getText().toString();
                String beatsVal = mBeatsText.getText().toString();
                String noteVal = mNoteValueText.getText().toString();

                // An empty field falls back to 120 for tempo and to 4 for beats and note value.
                Long tempo = tempoVal.isEmpty() ? 120 : Long.valueOf(tempoVal);
                Long beats = beatsVal.isEmpty() ? 4 : Long.valueOf(beatsVal);
                Long noteValue = noteVal.isEmpty() ? 4 : Long.valueOf(noteVal);

                // The database is only written when tempo and beats were entered, but the listener
                // below is still called. A dialog recreated on rotation has lost its listener and
                // reports to the metronome shown now.
                if (!tempoVal.isEmpty() && !beatsVal.isEmpty()) {
                    SongDBAdapter.updateMetronome(getActivity().getContentResolver(), mSongID, tempo, beats, noteValue);
                }
                // The fragment in metronome_container must implement EditMetronomeDialogListener
                // for this cast to hold.
                if (mEditMetronomeDialogListener == null) {
                    mEditMetronomeDialogListener = (EditMetronomeDialogListener) getParentFragmentManager().findFragmentById(R.id.metronome_container);
                }
                mEditMetronomeDialogListener.onFinishEditDialog(tempo, beats, noteValue);
                dismiss();
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view wiring, subscriptions and argument reading happen only when the fragment is
        // shown as a dialog. Otherwise the bare inflated view is returned.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(R.layout.metronome_edit, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle((mContext = dialog.getContext()).getString(R.string.metronome_settings));
            mApp = (MyApplication) getActivity().getApplication();
            isLight = mApp.getTheTheme() == Consts.THEME_LIGHT;
            mSaveButton = (Button) view.findViewById(R.id.save);
            mSoundType = (RadioGroup) view.findViewById(R.id.radio_sounds);
            mCancelButton = (Button) view.findViewById(R.id.cancel);
            mTempo = (TextView) view.findViewById(R.id.tempo);
            mTempoText = (TextView) view.findViewById(R.id.edit_tempo);
            mBeatsText = (TextView) view.findViewById(R.id.edit_time_signature_top);
            mNoteValueText = (TextView) view.findViewById(R.id.edit_time_signature_bottom);


            mSaveButton.setOnClickListener(this);
            mCancelButton.setOnClickListener(this);
            mSoundType.setOnCheckedChangeListener(this);

            // Bounds are given as strings to InputFilterMinMax: 1 to 400 for tempo, and 1 to 8 for
            // both time signature fields.
            mTempoText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "400")});
            mNoteValueText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "8")});
            mBeatsText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "8")});

            // Falls back to the beep button when no sound was saved. The checked-change listener
            // is attached above, before check, so restoring the choice can also run
            // onCheckedChanged and apply it to the metronome.
            mBeatSound = prefs.getInt("metronome_sound", R.id.beep_sound);
            mSoundType.check(mBeatSound);
            // The host must be a LyricActivity, because its intervalScheduler, mainThreadScheduler
            // and metronome are used below.
            LyricActivity activity = (LyricActivity) getActivity();
            // Tapping the tempo label sets the delay from the time between taps
            clicksSubscription = RxView.clicks(mTempo)
                    .timeInterval(activity.intervalScheduler)
                    .filter(new FilterTimeIntervalWindow(MIN_DELAY, MAX_DELAY))
                    .subscribe(new Action1<TimeInterval<Void>>() {
                        // The interval is the time in milliseconds since the previous click, cast
                        // to int. The first click is measured from subscription time. For example,
                        // taps 500 ms apart give setDelay(500).
                        @Override
                        public void call(TimeInterval<Void> timeIntervalClick) {
                            ((LyricActivity) getActivity()).metronome.setDelay((int) timeIntervalClick.getIntervalInMilliseconds());
                        }
                    });
            // Every delay the metronome emits, including ones set by tapping, is turned into a
            // rounded integer through MapMillisToBpm and MapRoundFloatToInt. It is then formatted
            // and written into the tempo field, so the field follows the running metronome.
            delaySubscription = activity.metronome.getDelayObservable()
                    .observeOn(activity.mainThreadScheduler)
                    .map(new MapMillisToBpm())
                    .map(new MapRoundFloatToInt())
                    .map(new Func1<Integer, String>() {
                        @Override
                        public String call(Integer integer) {
                            return getActivity().getApplicationContext().getString(R.string.tempo_disp, integer);
                        }
                    })
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String text) {
                            final String fText = text;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTempoText.setText(fText);
                                }
                            });
                        }
                    });
            // Read last, after the text fields are bound, because setSongID only fills the fields
            // when mTempoText is non-null.
            Bundle args = getArguments();
            if (args != null) {
                mSongID = args.getLong("songid");
                setSongID(mSongID);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops the delay stream from writing into this dialog's views, and stops
        // tap clicks from reaching the metronome, after the fragment is gone.
        super.onDestroy();

        if (delaySubscription != null) {
            delaySubscription.unsubscribe();
        }
        if (clicksSubscription != null) {
            clicksSubscription.unsubscribe();
        }
    }

    // Defines the listener interface with a method passing back data result.
    public interface EditMetronomeDialogListener {
        /**
         * Receives the values after the empty-field fallbacks, so none of the three is null.
         */
        void onFinishEditDialog(Long tempo, Long beats, Long noteValue);
    }

    // Defines the listener member variable
    EditMetronomeDialogListener mEditMetronomeDialogListener;

    // Set the listener
    public void setEditMetronomeDialogListener(EditMetronomeDialogListener editMetronomeDialogListener) {
        // When this is never called, onClick looks the listener up in the metronome container at
        // save time.
        mEditMetronomeDialogListener = editMetronomeDialogListener;
    }

    /**
     * The database query runs even when the views are not bound yet, but its result is only
     * applied when they are. Tempo is copied unchanged, while a stored 0 for beats or note value
     * becomes 4. For example, stored beats 0 and note 8 show as 4 and 8.
     */
    public void setSongID(long songID) {
        this.mSongID = songID;
        MetronomeValues metronomeValues = SongDBAdapter.getTimeSignature(getActivity().getContentResolver(), this.mSongID);
        if (mTempoText != null) {
            this.mTempoValue = metronomeValues.tempo;
            if (metronomeValues.beats != 0) {
                this.mBeats = metronomeValues.beats;
            } else {
                this.mBeats = 4L;
            }
            if (metronomeValues.noteValue != 0) {
                this.mNoteValue = metronomeValues.noteValue;
            } else {
                this.mNoteValue = 4L;
            }
            mTempoText.setText(mTempoValue.toString());
            mBeatsText.setText(mBeats.toString());
            mNoteValueText.setText(mNoteValue.toString());
        }
    }
}
