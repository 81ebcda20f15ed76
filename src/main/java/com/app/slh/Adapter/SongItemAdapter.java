/*
 * Adapts a cursor of songs into list rows. newView picks a layout by list size, and bindView reads
 * each row into a SongViewModel through SongDBAdapter and fills it with populateSongItems. When an
 * ISongCatalog delegate is set, bindView also wires the row's options button to a dialog; each
 * choice either goes to the delegate or starts SongEdit through the owning fragment. The section
 * letters are rebuilt from the cursor in the cursor constructor and in swapCursor. The
 * SectionIndexer methods map between those letters and row positions by moving the cursor row by
 * row.
 */
package com.app.slh.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.app.slh.Consts;
import com.app.slh.Fragments.ISongCatalog;
import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.R;
import com.app.slh.SongEdit;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.utility.TimeUtil;
import com.app.slh.viewmodel.SetlistSongViewModel;
import com.app.slh.viewmodel.SongViewModel;

/**
 * Song catalog rows. The row views are shared with the setlist song rows (initViewHolder and
 * populateSongItems). The sections are the first letters of the song names, for the fast scroller.
 */
public class SongItemAdapter extends CursorAdapter implements SectionIndexer {
    /**
     * Starts SongEdit so the result returns to this fragment; it stays null with the cursor-only
     * constructor, whose rows never show options.
     */
    private Fragment mFragment = null;
    /**
     * While null, bindView hides the options button and no options dialog can open.
     */
    private ISongCatalog mDelegate = null;
    private boolean mShowDetails = false;
    private boolean mIsTablet = false;
    private boolean mThemeIsLight = true;
    private int mListSize = Consts.LIST_SIZE_SMALL;
    /**
     * One single-character string per character that getFirstCharOfAllSongs returns; empty until a
     * cursor is given.
     */
    private String[] mSections = new String[0];

    /**
     * Views looked up by id from one row; bindView builds a new holder each time rather than
     * caching it on the view.
     */
    public static class ViewHolder {
        View iconLyrics;
        TextView sequenceNumberView;
        View line2;
        TextView nameView;
        TextView artistName;
        TextView genre;
        TextView key;
        View tempoIcon;
        TextView tempo;
        TextView songLength;
        TextView notes;
        View iconDragger;
    }

    /**
     * Starts with no cursor; rows and sections appear once swapCursor supplies one. Any theme
     * other than THEME_DARK counts as light for the icons.
     */
    public SongItemAdapter(Context context, Fragment fragment, boolean showDetails, int theme, int listSize, boolean isTablet) {
        super(context, null, 0);
        mFragment = fragment;
        mShowDetails = showDetails;
        mThemeIsLight = theme != Consts.THEME_DARK;
        mListSize = listSize;
        mIsTablet = isTablet;
    }

    /**
     * Names only, for picking a song from a dialog; the rows have no options button.
     */
    public SongItemAdapter(Context context, Cursor cursor) {
        // Flags 0 means the adapter neither requeries nor registers a content observer on the
        // cursor.
        super(context, cursor, 0);
        // Sections are built here because this path never goes through swapCursor.
        mSections = getSectionsOf(cursor);
    }

    public void setSongCatalogDelegate(ISongCatalog delegate) {
        mDelegate = delegate;
    }

    /**
     * Every id must exist in the inflated layout, since populateSongItems calls each view without
     * a null check.
     */
    public static ViewHolder initViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.iconLyrics = view.findViewById(R.id.song_options);
        holder.sequenceNumberView = (TextView) view.findViewById(R.id.sequence_number);
        holder.line2 = view.findViewById(R.id.song_line);
        holder.nameView = (TextView) view.findViewById(R.id.song_name);
        holder.artistName = (TextView) view.findViewById(R.id.artist_name);
        holder.genre = (TextView) view.findViewById(R.id.genre_name);
        holder.key = (TextView) view.findViewById(R.id.song_key);
        holder.tempoIcon = view.findViewById(R.id.tempo_icon);
        holder.tempo = (TextView) view.findViewById(R.id.song_tempo);
        holder.songLength = (TextView) view.findViewById(R.id.song_length);
        holder.notes = (TextView) view.findViewById(R.id.song_notes);
        holder.iconDragger = view.findViewById(R.id.drag_handle);
        return holder;
    }

    /**
     * Fills a row from the song. The details (artist, key, tempo, length, notes; genre on tablets)
     * show only when showDetails is on and they have a value. The sequence number is shown for
     * setlist songs only. The list size picks the row layout, in newView.
     */
    public static void populateSongItems(Context context, ViewHolder holder, SongViewModel song,
                                         boolean showDetails, boolean isTablet, int listSize) {
        holder.nameView.setText(song.getName());
        // Only the visibility is set here; the number's text is left to the caller.
        holder.sequenceNumberView.setVisibility(song instanceof SetlistSongViewModel ? View.VISIBLE : View.GONE);

        setDetail(holder.artistName, song.getArtistName(), showDetails);
        setDetail(holder.genre, song.getGenreName(), showDetails && isTablet);
        setDetail(holder.key, song.getSongKey(), showDetails);
        setDetail(holder.notes, song.getNotes(), showDetails);

        // A null tempo counts as 0, and 0 or less hides the field; e.g. 120 shows "120".
        long tempo = song.getTempo() == null ? 0 : song.getTempo();
        setDetail(holder.tempo, tempo > 0 ? String.valueOf(tempo) : "", showDetails);
        // The icon follows the tempo text, so it disappears whenever the tempo is hidden.
        holder.tempoIcon.setVisibility(holder.tempo.getVisibility());

        long length = song.getSongLength() == null ? 0 : song.getSongLength();
        // A null or 0 length hides the field instead of showing a zero time.
        setDetail(holder.songLength, length > 0 ? TimeUtil.convertTimeToString(length) : "", showDetails);

        // Defaults for every row: no drag handle, options shown. bindView hides the options again
        // when there is no delegate.
        holder.iconDragger.setVisibility(View.GONE);
        holder.iconLyrics.setVisibility(View.VISIBLE);
    }

    private static void setDetail(TextView view, String value, boolean show) {
        // E.g. show true with "" or null clears the text and sets GONE, so an empty detail takes
        // no room in the row.
        boolean visible = show && value != null && !value.isEmpty();
        view.setText(visible ? value : "");
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = initViewHolder(view);
        SongViewModel song = SongDBAdapter.getSongViewModelFromCursor(cursor);
        populateSongItems(context, holder, song, mShowDetails, mIsTablet, mListSize);

        if (mDelegate == null) {
            holder.iconLyrics.setVisibility(View.GONE);
            return;
        }

        // The listener reads the song back from the button's tag when the button is clicked.
        holder.iconLyrics.setTag(song);
        holder.iconLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions(v.getContext(), (SongViewModel) v.getTag());
            }
        });
    }

    /**
     * The row's options: edit, add to setlists, add to tags, remove (which only untags inside a tag).
     */
    private void showOptions(final Context context, final SongViewModel song) {
        String[] items = {context.getString(R.string.edit),
                context.getString(R.string.add_to_setlist),
                context.getString(R.string.add_to_tag),
                context.getString(R.string.remove)};
        Integer[] icons = {mThemeIsLight ? R.drawable.ic_edit : R.drawable.ic_edit_dark,
                mThemeIsLight ? R.drawable.ic_catalog : R.drawable.ic_catalog_dark,
                mThemeIsLight ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark,
                mThemeIsLight ? R.drawable.ic_delete : R.drawable.ic_delete_dark};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Options");
        builder.setAdapter(new ArrayAdapterWithIcon(context, items, icons), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index in items, so the order of items, icons and these cases
                // must stay the same.
                switch (which) {
                    case 0:
                        Intent intent = new Intent(context, SongEdit.class);
                        intent.putExtra("_id", song.getID());
                        intent.putExtra("song_type", song.getSongType());
                        // Started through the fragment so its onActivityResult receives
                        // UPDATE_SONG.
                        mFragment.startActivityForResult(intent, SongCatalogFragment.UPDATE_SONG);
                        break;
                    case 1:
                        mDelegate.addSongToSetlist(song.getID());
                        break;
                    case 2:
                        mDelegate.addSongToTag(song.getID());
                        break;
                    case 3:
                        mDelegate.removeSong(song.getID());
                        break;
                }
            }
        });
        builder.create().show();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // LIST_SIZE_SMALL and any unmatched value fall through to the default setlist_song_item
        // layout.
        if (mListSize == Consts.LIST_SIZE_EXTRA_LARGE) {
            return inflater.inflate(R.layout.setlist_song_item_extra_large, parent, false);
        } else if (mListSize == Consts.LIST_SIZE_LARGE) {
            return inflater.inflate(R.layout.setlist_song_item_large, parent, false);
        } else if (mListSize == Consts.LIST_SIZE_MEDIUM) {
            return inflater.inflate(R.layout.setlist_song_item_med, parent, false);
        } else if (mListSize == Consts.LIST_SIZE_EXTRA_SMALL) {
            return inflater.inflate(R.layout.setlist_song_item_extra_small, parent, false);
        }
        return inflater.inflate(R.layout.setlist_song_item, parent, false);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Sections are rebuilt before the swap so getSections matches the new cursor; a null
        // cursor gives no sections.
        mSections = getSectionsOf(newCursor);
        return super.swapCursor(newCursor);
    }

    private static String[] getSectionsOf(Cursor cursor) {
        if (cursor == null) {
            return new String[0];
        }
        // The position is saved and restored around the scan so the cursor is left where it was.
        int position = cursor.getPosition();
        String letters = SongDBAdapter.getFirstCharOfAllSongs(cursor);
        cursor.moveToPosition(position);
        // Each character becomes its own section, e.g. "ABD" gives {"A", "B", "D"}.
        String[] sections = new String[letters.length()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = String.valueOf(letters.charAt(i));
        }
        return sections;
    }

    private String getLetterAt(int position) {
        Cursor cursor = getCursor();
        // Moves the shared cursor; a position outside the cursor gives "".
        if (cursor == null || !cursor.moveToPosition(position)) {
            return "";
        }
        String name = cursor.getString(cursor.getColumnIndex(SongDBAdapter.SONG_NAME));
        // The first character is upper-cased in the default locale, e.g. "yesterday" gives "Y",
        // and then compared to the section strings as they are.
        return name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    /**
     * The first row whose name starts with the section's letter.
     */
    @Override
    public int getPositionForSection(int section) {
        // A section outside the array maps to the first row.
        if (section < 0 || section >= mSections.length) {
            return 0;
        }
        // Linear scan from the top, moving the cursor for each row; a letter no row starts with
        // also gives 0.
        for (int i = 0; i < getCount(); i++) {
            if (getLetterAt(i).equals(mSections[section])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // An empty letter, from an empty name or an unreachable row, matches no single-character
        // section, so the result falls back to section 0.
        String letter = getLetterAt(position);
        for (int i = 0; i < mSections.length; i++) {
            if (mSections[i].equals(letter)) {
                return i;
            }
        }
        return 0;
    }
}
