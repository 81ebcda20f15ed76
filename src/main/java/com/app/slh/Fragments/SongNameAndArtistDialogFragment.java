/*
 * Dialog that asks for a song name and an artist name, prefilled from its arguments, and passes
 * both to a listener when Save is tapped. The fragment watches both text fields with one
 * TextWatcher, so Save is enabled only while neither field is empty. Cancel and Save both dismiss
 * the dialog. The listener is held only in a field set by
 * setSongNameAndArtistDialogFragmentListener, so it must be set before Save is tapped.
 */
package com.app.slh.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.app.slh.R;

public class SongNameAndArtistDialogFragment extends AppCompatDialogFragment implements
        View.OnClickListener, TextWatcher {

    TextView mSongNameText;
    TextView mArtistNameText;
    Button mSaveButton;
    Button mCancelButton;
    String mSongName;
    String mArtistName;
    Context mContext;

    /**
     * Receives the final texts; not stored in the arguments, so it must be set again on a
     * recreated fragment.
     */
    ISongNameAndArtistDialogFragmentListener mSongNameAndArtistDialogFragmentListener;

    public interface ISongNameAndArtistDialogFragmentListener {
        void onFinish(String songName, String artistName);
    }

    /**
     * Values are held in the arguments bundle, so a recreated dialog still has them. Both must be
     * non-null because onCreateView calls isEmpty on them.
     */
    public static SongNameAndArtistDialogFragment newInstance(String songName, String artistName) {
        SongNameAndArtistDialogFragment frag = new SongNameAndArtistDialogFragment();
        Bundle args = new Bundle();
        args.putString("artistname", artistName);
        args.putString("songname", songName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_search_song_details, container, false);
        mSongNameText = (TextView) view.findViewById(R.id.song_name);
        mArtistNameText = (TextView) view.findViewById(R.id.artist_name);
        mSaveButton = (Button) view.findViewById(R.id.save);
        mCancelButton = (Button) view.findViewById(R.id.cancel);
        mSongNameText.setFocusable(true);

        mSaveButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        mSongNameText.addTextChangedListener(this);
        mArtistNameText.addTextChangedListener(this);
        // Reads the values given to newInstance; both must be non-null for the isEmpty checks that
        // follow.
        mSongName = getArguments().getString("songname");
        mArtistName = getArguments().getString("artistname");

        // Save starts disabled if either value is empty, e.g. song "Hello" with artist "" stays
        // disabled, and song "Hello" with artist "Adele" ends up enabled.
        if (!mSongName.isEmpty()) {
            mSongNameText.setText(mSongName);
        } else {
            mSaveButton.setEnabled(false);
        }

        if (!mArtistName.isEmpty()) {
            mArtistNameText.setText(mArtistName);
        } else {
            mSaveButton.setEnabled(false);
        }

        if (!mArtistName.isEmpty() && !mSongName.isEmpty()) {
            // We want to enable immediately
            mSaveButton.setEnabled(true);
        }

        // Set the dialog title
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, so the title is set only
        // when there is one.
        if (dialog != null) {
            mContext = dialog.getContext();
            if (mContext != null) {
                dialog.setTitle(mContext.getString(R.string.addnewsong));
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == mSaveButton) {
            // Sends the current field texts, which may differ from the values passed to
            // newInstance.
            mSongName = mSongNameText.getText().toString();
            mArtistName = mArtistNameText.getText().toString();
            mSongNameAndArtistDialogFragmentListener.onFinish(mSongName, mArtistName);
            this.dismiss();
        }

        if (v == mCancelButton) {
            this.dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields share this watcher, so each change rechecks both texts, whichever field
        // changed; e.g. song "A" with artist "" disables Save.
        String songName = mSongNameText.getText().toString();
        String artistName = mArtistNameText.getText().toString();

        if (artistName.isEmpty()) {
            mSaveButton.setEnabled(false);
        } else if (songName.isEmpty()) {
            mSaveButton.setEnabled(false);
        } else {
            mSaveButton.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void setSongNameAndArtistDialogFragmentListener(
            ISongNameAndArtistDialogFragmentListener listener) {
        mSongNameAndArtistDialogFragmentListener = listener;
    }
}
