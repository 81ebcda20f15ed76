/*
 * Binds setlist rows from a cursor to list-item views, drawing songs and breaks differently and
 * giving each row an options dialog. newView picks a layout from the list size, then bindView
 * fills the shared view holder through SongItemAdapter and restyles the row by song type and
 * theme. Tapping a row's options icon stores that row's view model in mSelectedSong and passes it
 * to the fragment. The dialog choice then reads that field to edit, open lyrics, remove through
 * the delegate, or add catalog songs, new songs or breaks, with activity results sent back to the
 * fragment. showDraggerIcon only changes the field, so it shows on rows bound after the call.
 */
package com.app.slh.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.Consts;
import com.app.slh.Fragments.ISetlistSong;
import com.app.slh.Fragments.SetlistSongsFragment;
import com.app.slh.LyricActivity;
import com.app.slh.R;
import com.app.slh.SongCatalogSelectorActivity;
import com.app.slh.SongEdit;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.SetlistSong;
import com.app.slh.quickaction.ActionItem;
import com.app.slh.quickaction.QuickAction;
import com.app.slh.utility.TimeUtil;
import com.app.slh.viewmodel.SetlistSongViewModel;

public class SetlistSongItemAdapter extends CursorAdapter {
    int resource;
    /**
     * When true, both song and break rows show the drag handle in place of the options icon.
     */
    boolean mShowDragger = false;
    boolean mIsTablet = false;
    /**
     * Gates notes and break times on break rows, and whether the lyrics screen gets the setlist
     * song id or -1.
     */
    private boolean mShowDetails = false;
    /**
     * Only THEME_LIGHT gives gray song text; every other value gives light gray.
     */
    private int mTheme = Consts.THEME_LIGHT;
    /**
     * Selects the row layout in newView and is passed on to populateSongItems; unknown values fall
     * back to the small layout.
     */
    private int _listSize = Consts.LIST_SIZE_SMALL;
    /**
     * False only for THEME_DARK, so a theme that is neither light nor dark gets light-gray text
     * but light icons.
     */
    private boolean _themeIsLight = true;
    /**
     * Set from the tapped row's tag and read by both click listeners; it keeps the last tapped row
     * until another is tapped.
     */
    private SetlistSongViewModel mSelectedSong = null;
    private QuickAction mQuickActionListItem = null;
    SetlistSongsFragment mMainFragment = null;
    ISetlistSong mDelegate = null;

    /**
     * A null cursor means no rows until one is swapped in, and flag 0 registers no automatic
     * requery.
     */
    public SetlistSongItemAdapter(Context context, ISetlistSong deleg, SetlistSongsFragment mainFragment, boolean showDraggerIcon,
                                  boolean showDetails, int theme, boolean isTablet, int listSize) {
        super(context, null, 0);
        mShowDragger = showDraggerIcon;
        mShowDetails = showDetails;
        _listSize = listSize;
        mTheme = theme;
        if (theme == Consts.THEME_DARK) {
            _themeIsLight = false;
        }
        mMainFragment = mainFragment;
        mIsTablet = isTablet;
        mDelegate = deleg;
    }

    /**
     * Builds a six-item popup whose listener dispatches by action id, not by position, so item
     * order here does not affect which action runs.
     */
    private void initQuickActionItems() {
        ActionItem edit = new ActionItem(R.id.quick_action_edit, mContext.getString(R.string.edit), mContext.getResources().getDrawable(R.drawable.ic_menu_edit));
        ActionItem open = new ActionItem(R.id.quick_action_lyrics, mContext.getString(R.string.lyrics), mContext.getResources().getDrawable(R.drawable.ic_menu_lyrics));
        ActionItem del = new ActionItem(R.id.quick_action_remove, mContext.getString(R.string.remove), mContext.getResources().getDrawable(R.drawable.ic_menu_delete));
        ActionItem add_catalog = new ActionItem(R.id.quick_action_add_catalog, "Catalog", mContext.getResources().getDrawable(R.drawable.ic_menu_add_to_playlist));
        ActionItem add_song = new ActionItem(R.id.quick_action_add_new, mContext.getString(R.string.add_new), mContext.getResources().getDrawable(R.drawable.ic_menu_create));
        ActionItem add_break = new ActionItem(R.id.quick_action_add_break, mContext.getString(R.string.add_break), mContext.getResources().getDrawable(R.drawable.ic_menu_add_break));

        mQuickActionListItem = new QuickAction(mContext);
        mQuickActionListItem.addActionItem(edit);
        mQuickActionListItem.addActionItem(open);
        mQuickActionListItem.addActionItem(del);
        mQuickActionListItem.addActionItem(add_catalog);
        mQuickActionListItem.addActionItem(add_song);
        mQuickActionListItem.addActionItem(add_break);
//setup the action item click listener
        mQuickActionListItem.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Nothing has been tapped yet, so there is no row to act on.
                if (mSelectedSong == null)
                    return;
                if (actionId == R.id.quick_action_edit) //Edit
                {
                    Intent intent = new Intent(mContext, SongEdit.class);
                    intent.putExtra("_id", mSelectedSong.getID());
                    intent.putExtra("song_type", mSelectedSong.getSongType());
                    // Started through the fragment so the fragment receives the result.
                    mMainFragment.startActivityForResult(intent, SetlistSongsFragment.UPDATE_SONG);
                } else if (actionId == R.id.quick_action_remove)  //Delete
                {
                    if (mSelectedSong != null) {
                        mDelegate.removeSetlistSong(mSelectedSong);
                    }
                } else if (actionId == R.id.quick_action_add_catalog)  //Add from song catalog
                {
                    // The adapter is passed so the songs already in this setlist can be left out
                    // of the catalog picker. The result comes back to the fragment.
                    String songIdsToExclude = SongDBAdapter.getSongIdsInSetlist(SetlistSongItemAdapter.this);
                    SongCatalogSelectorActivity.openAddSongFromCatalogActivity(mMainFragment, songIdsToExclude, false, SongCatalogSelectorActivity.ADD_SONG_TO_SETLIST_RESULT);
                } else if (actionId == R.id.quick_action_add_new)  //Create
                {
                    // The setlist song is loaded again only to get its setlist id; if the lookup
                    // returns null, nothing opens.
                    SetlistSong ss = SetlistSongDBAdapter.getSetlistSong(mContext.getContentResolver(), mSelectedSong.getSetlistSongID());
                    if (ss != null) {
                        // 0L matches the song type that bindView draws as a song; the break action
                        // passes 1L instead.
                        SetlistSongsFragment.openAddNewSongActivity(mMainFragment, 0L, ss.getSetlistID());
                    }
                } else if (actionId == R.id.quick_action_add_break)  //Add break
                {
                    SetlistSong ss = SetlistSongDBAdapter.getSetlistSong(mContext.getContentResolver(), mSelectedSong.getSetlistSongID());
                    if (ss != null) {
                        SetlistSongsFragment.openAddNewSongActivity(mMainFragment, 1L, ss.getSetlistID());
                    }
                } else if (actionId == R.id.quick_action_lyrics) //Open
                {
                    if (mSelectedSong != null) {
                        // Stays -1 when details are hidden, so the lyrics screen gets no setlist
                        // song id.
                        Long setlistSongID = -1L;
                        if (mShowDetails) {
                            setlistSongID = mSelectedSong.getSetlistSongID();
                        }
                        Intent intent = new Intent(mContext, LyricActivity.class);
                        intent.putExtra("songid", mSelectedSong.getID());
                        intent.putExtra("setlistsongid", setlistSongID);
                        // Lets startActivity work even when mContext is not an Activity context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        SongItemAdapter.ViewHolder holder = SongItemAdapter.initViewHolder(view);
        // Read before building the view model so a break row can ask for its set total.
        long currentSetlistID = cursor.getLong(cursor.getColumnIndex("setlistid"));
        SetlistSongViewModel ssvm = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor(cursor);
        // Fills the fields both row types share; the branches below then override text, colours
        // and visibility by song type.
        SongItemAdapter.populateSongItems(mContext, holder, ssvm, mShowDetails, mIsTablet, _listSize);
        initQuickActionItems();
        // The tag carries this row's view model, because the cursor will have moved to other rows
        // by the time the icon is tapped.
        holder.iconLyrics.setTag(ssvm);
        holder.iconLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //Quick actions
                mSelectedSong = (SetlistSongViewModel) v.getTag();
                mMainFragment.setSelectedSong(mSelectedSong);
                Context c = v.getContext();
                // The order here sets the dialog positions 0 to 5 used by the switch below and
                // must match the order of the images array.
                String[] strings = new String[]{c.getString(R.string.edit),
                        c.getString(R.string.lyrics),
                        c.getString(R.string.remove),
                        c.getString(R.string.add_catalog),
                        c.getString(R.string.add_new),
                        c.getString(R.string.add_break)};

                Integer[] images = {_themeIsLight  ? R.drawable.ic_edit : R.drawable.ic_edit_dark,
                        _themeIsLight  ? R.drawable.ic_open : R.drawable.ic_open_dark,
                        _themeIsLight  ? R.drawable.ic_delete : R.drawable.ic_delete_dark,
                        _themeIsLight  ? R.drawable.ic_catalog : R.drawable.ic_catalog_dark,
                        _themeIsLight  ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark,
                        _themeIsLight  ? R.drawable.ic_pause : R.drawable.ic_pause_dark
                };
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(c, strings, images);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Options");
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in the strings array, e.g. 3 is the catalog
                        // entry.
                        switch (which) {
                            case 0:  //Edit
                                Intent open = new Intent(mContext, SongEdit.class);
                                open.putExtra("_id", mSelectedSong.getID());
                                open.putExtra("song_type", mSelectedSong.getSongType());
                                mMainFragment.startActivityForResult(open, SetlistSongsFragment.UPDATE_SONG);
                                break;
                            case 1: //Open lyrics
                                if (mSelectedSong != null) {
                                    Long setlistSongID = -1L;
                                    if (mShowDetails) {
                                        setlistSongID = mSelectedSong.getSetlistSongID();
                                    }
                                    Intent intent = new Intent(mContext, LyricActivity.class);
                                    intent.putExtra("songid", mSelectedSong.getID());
                                    intent.putExtra("setlistsongid", setlistSongID);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                }
                                break;
                            case 2://Delete
                                if (mSelectedSong != null) {
                                    mDelegate.removeSetlistSong(mSelectedSong);
                                }
                                break;
                            case 3: //Add from catalog
                                // The adapter's rows supply the song ids already in the setlist,
                                // which the catalog picker is told to leave out.
                                String songIdsToExclude = SongDBAdapter.getSongIdsInSetlist(SetlistSongItemAdapter.this);
                                SongCatalogSelectorActivity.openAddSongFromCatalogActivity(mMainFragment, songIdsToExclude, false, SongCatalogSelectorActivity.ADD_SONG_TO_SETLIST_RESULT);
                                break;
                            case 4: //Add
                                SetlistSong ss = SetlistSongDBAdapter.getSetlistSong(mContext.getContentResolver(), mSelectedSong.getSetlistSongID());
                                if (ss != null) {
                                    SetlistSongsFragment.openAddNewSongActivity(mMainFragment, 0L, ss.getSetlistID());
                                }
                                break;
                            case 5: //Add break
                                // Reuses the variable declared in case 4, since all cases of a
                                // switch share one scope.
                                ss = SetlistSongDBAdapter.getSetlistSong(mContext.getContentResolver(), mSelectedSong.getSetlistSongID());
                                if (ss != null) {
                                    SetlistSongsFragment.openAddNewSongActivity(mMainFragment, 1L, ss.getSetlistID());
                                }
                                break;
                        }
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });

        // A song type of 0 is a song; any other value is drawn as a break.
        if (ssvm.getSongType() == 0L) {
            // The number is only written when the sequence view is visible as populated; otherwise
            // old text from a reused row is cleared.
            String sequenceText = ssvm.getDisplaySequenceNumber().toString();
            if (holder.sequenceNumberView.getVisibility() == View.VISIBLE) {
                holder.sequenceNumberView.setText(sequenceText);
            } else {
                holder.sequenceNumberView.setText("");
            }

            TextView totalSongLength = view.findViewById(R.id.totalSonglength);
            // A recycled break row may still show its set total.
            if (totalSongLength != null) {
                totalSongLength.setVisibility(View.GONE);
            }
            // Undoes the gray background a reused break row would carry.
            holder.line2.setBackgroundColor(Color.TRANSPARENT);
            if (mTheme == Consts.THEME_LIGHT) {
                holder.songLength.setTextColor(context.getResources().getColor(R.color.gray));
                holder.genre.setTextColor(context.getResources().getColor(R.color.gray));
                holder.artistName.setTextColor(context.getResources().getColor(R.color.gray));
                holder.tempo.setTextColor(context.getResources().getColor(R.color.gray));
                holder.nameView.setTextColor(context.getResources().getColor(R.color.gray));
            } else {
                holder.songLength.setTextColor(context.getResources().getColor(R.color.lightgray));
                holder.genre.setTextColor(context.getResources().getColor(R.color.lightgray));
                holder.artistName.setTextColor(context.getResources().getColor(R.color.lightgray));
                holder.tempo.setTextColor(context.getResources().getColor(R.color.lightgray));
                holder.nameView.setTextColor(context.getResources().getColor(R.color.lightgray));
            }
            // The drag handle and options icon share the slot, so exactly one of them is visible.
            if (mShowDragger) {
                holder.iconDragger.setVisibility(View.VISIBLE);
                holder.iconLyrics.setVisibility(View.GONE);
            } else {
                holder.iconDragger.setVisibility(View.GONE);
                holder.iconLyrics.setVisibility(View.VISIBLE);
            }
        } else //Should be type_break
        {
            // Break rows hide song-only fields and leave the sequence number blank.
            holder.artistName.setVisibility(View.GONE);
            holder.key.setVisibility(View.GONE);
            holder.tempo.setVisibility(View.GONE);
            holder.genre.setVisibility(View.GONE);
            holder.tempoIcon.setVisibility(View.GONE);
            holder.sequenceNumberView.setText("");
            // Notes are shown only when non-empty and details are on; with details off, a
            // non-empty note keeps whatever visibility the view already had.
            if (ssvm.getNotes().length() > 0) {
                if (mShowDetails) {
                    holder.notes.setVisibility(View.VISIBLE);
                }
            } else {
                holder.notes.setVisibility(View.GONE);
            }
            if (mShowDetails) {
                holder.songLength.setVisibility(View.VISIBLE);
                String totalSetlistTime = "";
                String songLength = "";
                // Asks the database for a set total, given this setlist and this break's sequence
                // number.
                long setTime = SetlistSongDBAdapter.getTotalSetTime(context.getContentResolver(), currentSetlistID, ssvm.getSequenceNumber());
                // A break with its own length reads as the formatted time, the break label and two
                // spaces; a zero length leaves the text empty.
                if (ssvm.getSongLength() != 0) {
                    songLength = TimeUtil.convertTimeToString(ssvm.getSongLength()) + " " + context.getString(R.string.songbreak) + "  ";
                }
                holder.songLength.setText(songLength);
                TextView totalSongLength = view.findViewById(R.id.totalSonglength);
                // A zero total hides the total view; the text is only built for a non-zero total.
                if (setTime != 0) {
                    totalSetlistTime = context.getString(R.string.totalsettime) + " " + TimeUtil.convertTimeToString(setTime);
                } else if (totalSongLength != null) {
                    totalSongLength.setVisibility(View.GONE);
                }
                if (totalSongLength != null) {
                    // Only a positive total is shown, so a negative one is built above but hidden
                    // here.
                    if (setTime > 0) {
                        totalSongLength.setVisibility(View.VISIBLE);
                        totalSongLength.setText(totalSetlistTime);
                        totalSongLength.setTextColor(Color.WHITE);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) totalSongLength.getLayoutParams();
                        // With no break length shown before it, the total starts flush left;
                        // otherwise it is pushed right by 50 pixels.
                        if (ssvm.getSongLength() == 0) {
                            params.setMargins(0, 0, 0, 0);
                        } else {
                            params.setMargins(50, 0, 0, 0);
                        }
                    } else {
                        totalSongLength.setVisibility(View.GONE);
                    }
                }
            }
            // Break rows always get a gray background and white name and length text, whatever the
            // theme.
            holder.line2.setBackgroundColor(Color.GRAY);
            holder.nameView.setTextColor(Color.WHITE);
            holder.songLength.setTextColor(Color.WHITE);

            // Same icon rule as song rows, so dragging mode looks the same for both types.
            if (mShowDragger) {
                holder.iconLyrics.setVisibility(View.GONE);
                holder.iconDragger.setVisibility(View.VISIBLE);
            } else {
                holder.iconLyrics.setVisibility(View.VISIBLE);
                holder.iconDragger.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        if (_listSize == Consts.LIST_SIZE_EXTRA_LARGE) {
            view = inflater.inflate(R.layout.setlist_song_item_extra_large, parent, false);
        } else if (_listSize == Consts.LIST_SIZE_LARGE) {
            view = inflater.inflate(R.layout.setlist_song_item_large, parent, false);
        } else if (_listSize == Consts.LIST_SIZE_MEDIUM) {
            view = inflater.inflate(R.layout.setlist_song_item_med, parent, false);
        } else if (_listSize == Consts.LIST_SIZE_EXTRA_SMALL) {
            view = inflater.inflate(R.layout.setlist_song_item_extra_small, parent, false);
        } else { //Default to size small
            view = inflater.inflate(R.layout.setlist_song_item, parent, false);
        }
        if (view != null) {
            bindView(view, context, cursor);
        }
        bindView(view, context, cursor);
        return view;
    }

    /**
     * Rows already on screen keep their icons until they are bound again.
     */
    public void showDraggerIcon(boolean showDragger) {
        mShowDragger = showDragger;
    }
}
