/*
 * Shows the song catalog as an indexed list whose rows come from one CursorLoader on the song
 * content provider. Every reload passes an args Bundle with "search", "sort", "filter" and "tags";
 * onCreateLoader reads it, and getSongsCursorLoader encodes those values and the show-deactivated
 * flag into the query string of a provider URI. The sort column and the field filter are kept in
 * the default SharedPreferences under "sortby" and "filter". The tag filter is kept under
 * "tag_filter", unless tags came in the fragment arguments. The fields mFilter, mTags,
 * mShowDeactivated and the two tag flags are shared by the menu, the dialogs and each reload, and
 * setListShown(false, true) puts the list into its loading state before each reload it precedes,
 * until onLoadFinished shows the result. The same fragment also handles per-song actions: adding a
 * song to setlists or tags and removing it, plus import, export and Dropbox sync.
 */
package com.app.slh.Fragments;

import Interfaces.ITagFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.slh.Adapter.SongItemAdapter;
import com.app.slh.LyricActivity;
import com.app.slh.LyricSearchActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.SongCatalogSelectorActivity;
import com.app.slh.SongEdit;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.indexScroller.IndexableListView;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.Song;
import com.app.slh.services.DropboxUpdateService;
import com.app.slh.services.ImportExportService;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.UserInterfaceUtil;
import com.dropbox.core.android.Auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SongCatalogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, INavDrawerFragment, ISongCatalog, ITagFilter {
    /**
     * Found in onCreateView under android.R.id.list. Fast scrolling stays off until the first
     * cursor arrives in onLoadFinished.
     */
    private IndexableListView mListView;
    /**
     * Footer text holding the song count. setListShown clears it while a load runs, and
     * updateFooterItems fills it in again.
     */
    private TextView mLine1;
    MyApplication mApp;
    /**
     * Request codes for SongEdit results. ADD_NEW_SONG and UPDATE_SONG take the same branch in
     * onActivityResult.
     */
    public static final int ADD_NEW_SONG = 1;
    public static final int UPDATE_SONG = 3;
    /**
     * Request codes for the file chooser. The chosen path is handed to ImportExportService.
     */
    private static final int IMPORT_SONG = 5;
    private static final int EXPORT_SONG = 4;
    private SongItemAdapter mSongAdapter;
    private EditText search;
    /**
     * Set from the clicked row in onListItemClick. The row's song id and lyrics are read from it.
     */
    private Song mSelectedSong = null;
    /**
     * Not carried in the loader Bundle. onCreateLoader reads this field directly, so it must be
     * changed before restartLoader is called. It also decides whether the menu offers "show" or
     * "hide" deactivated.
     */
    boolean mShowDeactivated = false;
    private LinearLayout mFooter;
	/**
	 * Set when a Dropbox sync is asked for before any access token exists. onResume clears it and
	 * runs the sync once the token is present.
	 */
	private Boolean mSyncDropbox = false;
	/**
	 * SQL-style condition built by FilterDialogFragment, such as "ARTIST.name like '~Beatles~'".
	 * An empty string means no field filter. It is read from the "filter" preference at start and
	 * saved in the instance state.
	 */
	String mFilter = "";
    /**
     * Comma-separated tag ids, such as "3, 7". They come either from the "tags" argument or from
     * the "tag_filter" preference, and an empty string means no tag restriction.
     */
    String mTags = "";
    /**
     * True when mTags came from the saved tag filter rather than from arguments. It makes the
     * clear-filter item appear, and that item then also drops the tags.
     */
    Boolean mIsSongListFilterByTags = false;
    /**
     * True only when the fragment was opened with a non-empty "tags" argument. In that mode
     * removeSong strips the tags instead of deleting the song, the add-tag item appears and the
     * tag-filter item is hidden.
     */
    Boolean mIsTagSongsView = false;

    /**
     * which indexes getSortDialogValues, and the match is made on the label text, not the
     * position. A label that matches nothing falls back to songs.name. The result is also
     * committed to the "sortby" preference.
     */
    public static String ProcessSortDialogResult(Context context, int which) {
        // Default for any label that matches none of the branches below.
        String sortBy = String.format("%s.%s", "songs", "name");

        // The array is rebuilt from resources on each call. With which = 1 the label is the artist
        // string, which gives "ARTIST.name".
        String selectedLabel = getSortDialogValues(context)[which].toString();

        if (selectedLabel.equals(context.getString(R.string.insert_title))) {
            sortBy = String.format("%s.%s", "songs", "name");
        } else if (selectedLabel.equals(context.getString(R.string.artist))) {
            sortBy = String.format("%s.%s", "ARTIST", "name");
        } else if (selectedLabel.equals(context.getString(R.string.genre))) {
            sortBy = String.format("%s.%s", "Genre", "name");
        } else if (selectedLabel.equals(context.getString(R.string.tempo))) {
            sortBy = String.format("%s.%s", "songs", "tempo");
        } else if (selectedLabel.equals(context.getString(R.string.key))) {
            sortBy = String.format("%s.%s", "songs", "song_key");
        }  else if (selectedLabel.equals(context.getString(R.string.song_length))) {
            sortBy = String.format("%s.%s", "songs", "song_length");
        }  else if (selectedLabel.equals(context.getString(R.string.other))) {
            sortBy = String.format("%s.%s", "songs", "other");
        } else if (selectedLabel.equals(context.getString(R.string.notes))) {
            sortBy = String.format("%s.%s", "songs", "notes");
        }

        // commit writes synchronously, so a getSortPreferenceValue call right after this sees the
        // new value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("sortby", sortBy);
        editor.commit();

        return sortBy;
    }

    /**
     * Uses the same label matching as ProcessSortDialogResult, but against getFilterDialogValues,
     * which has no song-length entry, so which = 5 means notes here but song length for sorting.
     * Only the column is returned; no preference is written. For example, which = 3 gives
     * "songs.tempo".
     */
    public static String ProcessFilterDialogResult(Context context, int which) {
        String filter = String.format("%s.%s", "songs", "name");

        String selectedLabel = getFilterDialogValues(context)[which].toString();

        if (selectedLabel.equals(context.getString(R.string.insert_title))) {
            filter = String.format("%s.%s", "songs", "name");
        } else if (selectedLabel.equals(context.getString(R.string.artist))) {
            filter = String.format("%s.%s", "ARTIST", "name");
        } else if (selectedLabel.equals(context.getString(R.string.genre))) {
            filter = String.format("%s.%s", "Genre", "name");
        } else if (selectedLabel.equals(context.getString(R.string.tempo))) {
            filter = String.format("%s.%s", "songs", "tempo");
        } else if (selectedLabel.equals(context.getString(R.string.key))) {
            filter = String.format("%s.%s", "songs", "song_key");
        } else if (selectedLabel.equals(context.getString(R.string.other))) {
            filter = String.format("%s.%s", "songs", "other");
        } else if (selectedLabel.equals(context.getString(R.string.notes))) {
            filter = String.format("%s.%s", "songs", "notes");
        }

        return filter;
    }

	/**
	 * Falls back to "songs.name" when no sort has been saved yet.
	 */
	public static String getSortPreferenceValue(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		return prefs.getString("sortby",  String.format("songs.%s", "name"));
	}

    /**
     * Finds the dialog position of the saved sort by mapping each index to its column and
     * comparing. For example, a saved "Genre.name" matches index 2. If no index matches, 0 (title)
     * is preselected.
     */
    public static int getSelectedSortValue(Activity activity) {
        CharSequence[] validSortItems = getSortDialogValues(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String value = prefs.getString("sortby",  String.format("songs.%s", "name"));

        for (int i=0; i< validSortItems.length; i++) {
            if(value.equals(ProcessSortDialogResult(activity, i))) {
                return i;
            }
        }

        return 0;
    }

	/**
	 * An empty string means the list is unfiltered, and createOptionsMenu then omits the
	 * clear-filter item (unless a tag filter is set).
	 */
	public static String getFilterPreferenceValue(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		return prefs.getString("filter","");
	}

    /**
     * Holds ids in the same comma-separated form that showTagFilterDialog produces, such as "3,
     * 9". An empty value means no tag filter.
     */
    public static String getTagFilterPreferenceValue(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString("tag_filter","");
    }

    /**
     * Written by filterTags. The clear-filter action resets the same key directly.
     */
    public static void setTagFilterPreferenceValue(Context context, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("tag_filter",value);
        editor.commit();
    }

    /**
     * The single loader id used for initLoader and for every restartLoader. Restarting under this
     * id replaces the running query, so only the newest arguments produce rows.
     */
    static final int SONG_LOADER = 2;
    TextView mEmptyText;

    /**
     * Progress area that setListShown shows while the list and empty text are hidden.
     */
    private View mLoader;

    /**
     * Relies on onCreateView having run, because mFooter, mEmptyText, mListView, mLoader and
     * mLine1 are used here without null checks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Bundle extras = getArguments();

        // If arguments exist, only their "tags" is used, and it counts as a tag view only when
        // non-empty. The saved tag filter is consulted only when there are no arguments at all.
        if(extras != null) {
            mTags = extras.getString("tags");

            if(mTags != null && !mTags.isEmpty()) {
                mIsTagSongsView = true;
            }

        } else {
            mTags = getTagFilterPreferenceValue(getActivity());

            if(!mTags.isEmpty()) {
                mIsSongListFilterByTags = true;
            }
        }

        // A retained instance keeps its fields, such as mTags and mShowDeactivated, across
        // activity recreation. onSaveInstanceState stores only the filter.
        setRetainInstance(true);

        super.onActivityCreated(savedInstanceState);

        mApp = (MyApplication) getActivity().getApplication();

        // With setlist features off, the footer is hidden. updateFooterItems also writes the count
        // only when those features are on.
        if(!mApp.getIsSetlistFeaturesEnabled()){ mFooter.setVisibility(View.GONE); }

        if(!mApp.getIsSetlistFeaturesEnabled()){}

        mEmptyText.setText(getString(R.string.empty_songCatalog));

        // Shows the progress area until onLoadFinished replaces it with the list or the empty
        // text.
        setListShown(false, true);

	    // Picks up a filter saved in an earlier session, so the first query is already filtered.
	    mFilter = getFilterPreferenceValue(getActivity());

		Bundle args = new Bundle();

        args.putString("sort", getSortPreferenceValue(getActivity()));
        args.putString("filter", mFilter);
        // Starts as an empty string and is overwritten with mTags only when tags exist.
        // onCreateLoader treats a missing key the same way.
        args.putString("tags","");

        if(!mTags.equals("")) {
            args.putString("tags",mTags);
        }

        // If a loader with this id already exists, initLoader reuses it and ignores these args;
        // otherwise onCreateLoader builds one from them.
        getLoaderManager().initLoader(SONG_LOADER, args, this);

        mSongAdapter = new SongItemAdapter(getActivity(), this, mApp.getIsSetlistFeaturesEnabled(), mApp.getTheTheme(), mApp.getTheListSize(),SystemUtil.isTablet(getActivity()));
        mSongAdapter.setSongCatalogDelegate(this);

        // Kept off until data is present; onLoadFinished re-enables fast scrolling and the
        // scrolling cache.
        mListView.setFastScrollEnabled(false);
        setListAdapter(mSongAdapter);
        
        // Runs after initLoader, so a restored filter affects the menu and later reloads, not the
        // query just started.
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getString("filter");
        }
        
        setHasOptionsMenu(true);
    }
    
    /**
     * Every branch, the default included, ends by calling mApp.updatePurchaseInfo, whatever the
     * result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case ADD_NEW_SONG:
            case UPDATE_SONG:
                // On success the list enters its loading state and a change is announced on the
                // provider's base URI, rather than restarting the loader.
                if (resultCode == Activity.RESULT_OK) {
                    ContentResolver cr = getActivity().getContentResolver();
                    setListShown(false, true);
                    cr.notifyChange(SongProvider.CONTENT_URI, null);
                }
                mApp.updatePurchaseInfo();
                break;
            // The request code passed to openAddSongFromCatalogActivity from the add-tag menu item.
            // The result carries ids separated by commas, such as "12, 40". Each id is trimmed and
            // given the current view's tags.
            case SongCatalogSelectorActivity.ADD_SONG_TO_TAG_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    ContentResolver cr = getActivity().getContentResolver();
                    // An empty or missing "songids" value leaves the tags unchanged and the list
                    // as it is.
                    String songsToAdd = data.getExtras().getString("songids");

                    if(songsToAdd != null && songsToAdd.length() != 0) {
                        ArrayList<String> items = new ArrayList<String>();
                        items.addAll(Arrays.asList(songsToAdd.split(",")));

                        for (int songIdInt = 0; songIdInt < items.size(); songIdInt++) {
                            // Long.valueOf throws NumberFormatException on any piece that is not a
                            // plain number after trimming.
                            Long songId = Long.valueOf(items.get(songIdInt).trim());
                            // mTags is passed whole, so each song gets every tag of the current
                            // view. For example, with mTags "3, 7" each song gets tags 3 and 7.
                            TagDBAdapter.addSongTags(cr, songId, mTags);
                        }

                        setListShown(false, true);
                        cr.notifyChange(SongProvider.CONTENT_URI, null);
                    }
                }
                mApp.updatePurchaseInfo();
                break;
            case EXPORT_SONG:
                if (resultCode == Activity.RESULT_OK) {
                    // "filepath" is the directory chosen in FileChooserActivity; an empty path
                    // starts nothing.
                    String filePath = data.getExtras().getString("filepath");
                    if(filePath.length() != 0) { exportSongs(filePath); }
                }
                mApp.updatePurchaseInfo();
                break;
            case IMPORT_SONG:
                if (resultCode == Activity.RESULT_OK) {
                    String filePath = data.getExtras().getString("filepath");
                    if(filePath.length() != 0) { importSongs(filePath); }
                }
                mApp.updatePurchaseInfo();
                break;                
            default:
                mApp.updatePurchaseInfo();
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Restores the filter before the menu is rebuilt, so the clear-filter item reflects it.
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getString("filter");
            
            getActivity().invalidateOptionsMenu();
        }
            
        // The layout must provide android.R.id.list, since ListFragment looks the list up by that
        // id. It also provides the progress area, the footer, its line1 text and the empty view.
        View view = inflater.inflate(R.layout.listview_indexed_with_footer, container, false);

        mListView = (IndexableListView) view.findViewById(android.R.id.list);
        mLoader = view.findViewById(R.id.progress_area);
        mFooter = view.findViewById(R.id.footer);
        mEmptyText = view.findViewById(android.R.id.empty);
        mLine1 = view.findViewById(R.id.line1);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Opens the song's document directly only when the song has no lyrics, has a document, and the
     * "document_display" preference (default true) is on. PDFs and images need
     * "use_external_pdf_viewer" (default false) as well. For example, lyrics empty, path
     * "set.PDF", external viewer off: isPdf is true, so the condition fails and LyricActivity
     * opens.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Boolean preferExternalDisplay = sharedPrefs.getBoolean("document_display", true);
        Boolean preferExternalPdfViewer = sharedPrefs.getBoolean("use_external_pdf_viewer", false);

        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        // need to build song from cursor to get the name
        mSelectedSong = SongDBAdapter.getSongViewModelFromCursor(cursor);

        // A row that yields no song model leaves the click without effect.
        if(mSelectedSong == null) { return; }

        ContentResolver cr = getActivity().getContentResolver();

        // The stored location is resolved against all storage locations, and then DropboxUtil
        // turns it into the path that the extension checks below test.
        String documentLocation = SongDBAdapter.getDocumentLocation(cr, mSelectedSong.getID(), mApp.getAllStorageLocations());
        String documentPath = DropboxUtil.getDropboxPath(getActivity(), documentLocation);

        String lyrics = mSelectedSong.getLyrics();

        // The path is lower-cased first, so "JPG" and "Pdf" also match. The check is a plain
        // suffix match with no dot required.
        boolean isImage = StringUtils.endsWith(documentPath.toLowerCase(), "jpg") || StringUtils.endsWith(documentPath.toLowerCase(), "jpeg") || StringUtils.endsWith(documentPath.toLowerCase(), "png");
        boolean isPdf = StringUtils.endsWith(documentPath.toLowerCase(), "pdf");

        //Only open documents in this portion if lyrics is blank
        if( ! documentPath.isEmpty() && lyrics.isEmpty() && preferExternalDisplay && (!isPdf || preferExternalPdfViewer) &&(!isImage || preferExternalPdfViewer)) {
            LyricFragment.openDocument(getActivity(),documentPath);
        } else {
            Intent i = new Intent(getActivity(), LyricActivity.class);
            i.putExtra("songid", mSelectedSong.getID());
            // The catalog is not a setlist, so no setlist entry id is given and -1 is passed.
            i.putExtra("setlistsongid", Long.valueOf(-1));

            // Passing the tags keeps the lyric screen in the same tag context as this list.
            if (!mTags.equals("")) {
                i.putExtra("tags",mTags);
            }

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
    
    /**
     * A null cursor changes nothing, so the progress area stays visible.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            // The count is written before setListShown(true, ...), which clears line1 only when
            // hiding the list.
            updateFooterItems(cursor);
            if (mSongAdapter != null) {
                mSongAdapter.swapCursor(cursor);

				mListView.setFastScrollEnabled(true);
                mListView.setScrollingCacheEnabled(true);

			}
                
            // The second argument is true when the result is empty. With 0 rows the list is hidden
            // and the empty text shown; with 5 rows the list is shown and the empty text hidden.
            this.setListShown(true, (cursor.getCount() == 0));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        if (mSongAdapter != null)
            mSongAdapter.swapCursor(null);
    }
    

    /**
     * Splits the filter on commas, skips empty pieces and compares each trimmed piece as a Long.
     * For example, tag 7 against "3, 7" yields "3" and " 7", and the second piece matches. An
     * empty filter gives one empty piece, so the result is false.
     */
    private static boolean isTagInFilter(Context context, Long tag, String tagFilter) {

        boolean isTagInFilter = false;

        String[] tags = tagFilter.split(",");

        for (int i = 0; i < tags.length; i++)
        {
            String currentTag = tags[i];

            if(currentTag.isEmpty()) {continue;}

            if(tag.equals(Long.valueOf(currentTag.trim()))) {
                isTagInFilter = true;
                break;
            }
        }

        return isTagInFilter;
    }

    /**
     * Lists every tag with those already in forTag checked. On OK the checked tag ids are handed
     * to tagFilterDelegate.filterTags as one string. Cancel does nothing.
     */
    public static void showTagFilterDialog(final Context context, String forTag, final ITagFilter tagFilterDelegate){

        Cursor tags = TagDBAdapter.getAllTags(context.getContentResolver());

        if(tags != null) {
            final String[] items = new String[tags.getCount()];
            final Long[] tagIds = new Long[tags.getCount()];
            boolean[] checkedItems = new boolean[tags.getCount()];
            // Holds positions in items and tagIds, not tag ids. It is seeded with the pre-checked
            // positions so that an OK with no clicks keeps the current filter.
            final ArrayList selectedItems = new ArrayList();

            int i = 0;

            // The three arrays are filled in cursor order, so position i in each refers to the
            // same tag.
            tags.moveToFirst();
            while (!tags.isAfterLast()) {
                String tagName = tags.getString(tags.getColumnIndex("name"));
                items[i] = tagName;

                Long tagId = tags.getLong(tags.getColumnIndex("_id"));
                tagIds[i] = tagId;

                Boolean isTagFiltered = isTagInFilter(context, tagId, forTag);
                checkedItems[i] = isTagFiltered;
                if(isTagFiltered) {
                    selectedItems.add(i);
                }

                i++;

                tags.moveToNext();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.filter_by_tags));
            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        // If the user checked the item, add it to the selected items
                        selectedItems.add(which);
                    } else if (selectedItems.contains(which)) {
                        // Else, if the item is already in the array, remove it
                        selectedItems.remove(Integer.valueOf(which));
                    }
                }
            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Build a comma separated list of the selected tag ids
                    String tagsToFilter = "";

                    // Ids are joined with ", " in click order rather than list order. For example,
                    // positions [2, 0] with ids 9 and 3 give "9, 3". With nothing checked the
                    // result is "", which filterTags treats as clearing the tag filter.
                    for (int i = 0; i < selectedItems.size(); i++) {
                        Integer selectedIndex = (Integer) selectedItems.get(i);

                        if(i != (selectedItems.size() - 1)) {
                            tagsToFilter += String.format("%d, ", tagIds[selectedIndex]);
                        } else {
                            tagsToFilter += String.valueOf(tagIds[selectedIndex]);
                        }
                    }

                    tagFilterDelegate.filterTags(tagsToFilter);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

	/**
	 * If an import or export is already running, this request is dropped without notice. The
	 * current tags are passed along with the path.
	 */
	private void importSongs(String filePath) {
		//kick off the import service
		if(!ImportExportService.isMyServiceRunning(getActivity())) {
            ImportExportService.startImportExport(getActivity(),true, filePath, mTags);
        }
	}
	
	private void exportSongs(String dir) {
			
		//kick off the export service
		if(!ImportExportService.isMyServiceRunning(getActivity())) {
            // false marks an export, where importSongs passes true. The argument is a directory.
            ImportExportService.startImportExport(getActivity(),false, dir, mTags);
        }
		
	}
	
    /**
     * The position of each label is what the sort dialog reports. ProcessSortDialogResult maps it
     * back by comparing label text, so entries can be reordered here without touching that method.
     */
    public static CharSequence[] getSortDialogValues(Context context) {
        return new CharSequence[]
                        { context.getString(R.string.insert_title), context.getString(R.string.artist), context.getString(R.string.genre), context.getString(R.string.tempo), context.getString(R.string.key), context.getString(R.string.song_length), context.getString(R.string.notes), context.getString(R.string.other) };
    }

    /**
     * The Spinner in FilterDialogFragment is filled from this array, and its selected position is
     * passed to ProcessFilterDialogResult. Both must therefore read this same array.
     */
    public static CharSequence[] getFilterDialogValues(Context context) {
        return new CharSequence[]
                        { context.getString(R.string.insert_title), context.getString(R.string.artist), context.getString(R.string.genre), context.getString(R.string.tempo), context.getString(R.string.key), context.getString(R.string.notes), context.getString(R.string.other) };
    }

    /**
     * Preselects the saved sort. Choosing an entry saves it through ProcessSortDialogResult and
     * reloads with the current filter and tags; no "search" is passed, so any typed search is
     * dropped.
     */
    void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getActivity().getString(R.string.sort_title));

        builder.setSingleChoiceItems(getSortDialogValues(getActivity()), getSelectedSortValue(getActivity()), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                    Bundle args = new Bundle();
                    args.putString("sort", ProcessSortDialogResult(getActivity(), which));
                    args.putString("filter", mFilter);
                    if(!mTags.equals("")) {
                        args.putString("tags",mTags);
                    }
                    setListShown(false, true);
                    getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);

                    dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The dialog reports the finished condition string to mFilterDialogListener, which saves it
     * and reloads.
     */
    void showFilterDialog() {
        FilterDialogFragment newFragment = FilterDialogFragment.newInstance();
        newFragment.setFilterDialogListener(mFilterDialogListener);
        // Show the dialog.
        newFragment.show(getActivity().getSupportFragmentManager(), "filter_dialog");
    }

    /**
     * Collects a column, an operator and a value, and turns them into one condition string for the
     * song query. mContext and every view are bound only when the fragment runs as a dialog, since
     * they are set only when getDialog returns non-null.
     */
    public static class FilterDialogFragment extends DialogFragment
            implements android.view.View.OnClickListener {

        Context mContext;
        Button mSaveButton;
        Button mCancelButton;
        private EditText mFilterValue;
        private Spinner mSongItems;
        private Spinner mOperators;

        /**
         * Create a new instance of FilterDialogFragment, which calls back on the listener when a filter is saved
         */
        static FilterDialogFragment newInstance() {
            FilterDialogFragment f = new FilterDialogFragment();
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout (defined in XML) for this fragment
            View v = inflater.inflate(R.layout.dialog_filter, container, false);

            // Grab a reference to the dialog
            Dialog mDialog = getDialog();
            if (mDialog != null) {
                mContext = mDialog.getContext();
                if (mContext != null) {
                    mDialog.setTitle(mContext.getString(R.string.filter));

                    mSaveButton = (Button) v.findViewById(R.id.save);
                    mSaveButton.setOnClickListener(this);

                    mCancelButton = (Button) v.findViewById(R.id.cancel);
                    mCancelButton.setOnClickListener(this);

                    mSongItems = (Spinner) v.findViewById(R.id.song_item);
                    mOperators = (Spinner) v.findViewById(R.id.operator);
                    mFilterValue = (EditText) v.findViewById(R.id.filter_value);

                    // Choosing tempo clears the value and limits input to numbers. Any other
                    // column switches back to text without clearing.
                    mSongItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String selected = (String)parent.getItemAtPosition(position);

                            if(selected.equals(mContext.getString(R.string.tempo))) {
                                mFilterValue.setText("");
                                mFilterValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                            } else {
                                mFilterValue.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    CharSequence[] filterDialogValues = getFilterDialogValues(mContext);
                    ArrayAdapter<CharSequence> songItemAdapter = new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_spinner_item, filterDialogValues);
                    mSongItems.setAdapter(songItemAdapter);

                    List<CharSequence> operatorList = new ArrayList<CharSequence>();
                    operatorList.add(mContext.getString(R.string.equals));
                    operatorList.add(mContext.getString(R.string.not_equal_to));
                    ArrayAdapter<CharSequence> operatorAdapter = new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_spinner_item, operatorList);
                    mOperators.setAdapter(operatorAdapter);
                }
            }
            return v;
        }

        /**
         * Builds column + operator + value. For example, Artist, equals and "Beatles" give
         * "ARTIST.name like '~Beatles~'". Genre, not equal and "Rock" give "Genre.name != 'Rock'".
         * Tempo, equals and "120" give "songs.tempo like 120".
         */
        @Override
        public void onClick(View v) {

            if (v == mSaveButton) {
                String songItem = null;
                String filter = null;
                String operator = null;
                String value = null;

                String filterTag = "~";

                int idx = mSongItems.getSelectedItemPosition();
                songItem = ProcessFilterDialogResult(mContext, idx);

                operator = (String) mOperators.getSelectedItem();

                String operatorEquals = mContext.getString(R.string.equals);
                // Only the equals label maps to " like "; any other label maps to " != ".
                operator = operator.equals(operatorEquals) ? " like " : " != ";

                value = mFilterValue.getText().toString();

                if (operator.equals(" like ")) {

                    // idx is the spinner position, and the spinner was filled from
                    // getFilterDialogValues. Its order must therefore match the index used by
                    // ProcessFilterDialogResult.
                    if(getFilterDialogValues(mContext)[idx].equals(mContext.getString(R.string.tempo))) {
                        // its a numeric
                        if (!value.isEmpty() && TextUtils.isDigitsOnly(value)) {
                            // Formatting with "%s" leaves the text unchanged, so an all-digit
                            // tempo is compared as an unquoted number.
                            value = String.format("%s", value);
                        } else {
                            // sqlEscapeString wraps the value in single quotes and doubles any
                            // quote inside it. A non-numeric or empty tempo is therefore compared
                            // as text.
                            value = DatabaseUtils.sqlEscapeString(value);
                        }
                    } else {
                        // The ~ markers are added before escaping, so they end up inside the
                        // quotes, as in '~music~'.
                        value = DatabaseUtils.sqlEscapeString(String.format("%s%s%s", filterTag, value, filterTag)); // e.g. name like '~music~'
                    }

                } else {
                    // Not-equal values are escaped as-is, with no ~ markers, even for tempo.
                    value = DatabaseUtils.sqlEscapeString(value); // e.g. name != 'Music'
                }

                filter = String.format("%s%s%s", songItem, operator, value);

                // With no listener the condition is discarded, but the dialog still closes.
                if (mListener != null) {
                    mListener.userSelectedAValue(filter);
                }

                dismiss();
            }

            if (v == mCancelButton) {
                dismiss();
            }

        }

        // Listener notified when a filter is saved
        public FilterDialogListener mListener;

        // Used to set the listener.
        public void setFilterDialogListener(FilterDialogListener listener) {
            mListener = listener;
        }
    }

    // Delegate to pass the chosen filter back to the song catalog
    public interface FilterDialogListener {
        public void userSelectedAValue(String filter);
    }

    /**
     * Saves the new filter, updates mFilter and reloads with an empty search and the current tags.
     * The menu is then rebuilt, so clear-filter appears.
     */
    private FilterDialogListener mFilterDialogListener = new FilterDialogListener() {
        public void userSelectedAValue(String filter) {
            
            
            Bundle args = new Bundle();
            args.putString("search", "");
            // get sort from preference
            args.putString("sort", getSortPreferenceValue(getActivity()));
            
            args.putString("filter", filter);
            args.putString("tags","");

            if(!mTags.equals("")) { args.putString("tags",mTags); }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("filter", filter);
            editor.commit();

            mFilter = filter;
          
            setListShown(false, true);
            getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);
            
            getActivity().invalidateOptionsMenu();
        
        }
    };
    
    
    /**
     * With shown false, the list and empty text are hidden, the progress area is shown and the
     * count text is cleared. With shown true, the progress area is hidden and the second argument
     * picks what is visible: true shows the empty text, false shows the list.
     */
    public void setListShown(boolean shown, boolean animate) {

        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mEmptyText.setVisibility(shown ? View.VISIBLE : View.GONE);
        mLoader.setVisibility(shown ? View.GONE : View.VISIBLE);

        if (!shown) {
            mLine1.setText("");
        } else {
            mListView.setVisibility(animate ? View.GONE : View.VISIBLE);
            mEmptyText.setVisibility(!animate ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Collects names from the cursor's rows, reading setlist rows when isSetlist is true and tag
     * rows otherwise. The cursor is closed in every case, and any exception while reading gives
     * null instead of an array.
     */
    private String[] getNameArray(Cursor data, Boolean isSetlist) {
        List<String> names = new ArrayList<String>();

        try {
            // moveToNext starts from the cursor's current position, so a fresh cursor is read from
            // its first row.
            while (data.moveToNext()) {
                if(isSetlist) {
                    SetlistItem setlistItem = SetlistDBAdapter.getSetlistItemFromCursor(data);
                    names.add(setlistItem.getName());
                } else {
                    names.add(TagDBAdapter.getTagItemFromCursor(data).getName());
                }
            }
        } catch (final Exception e) {
            return null;
        } finally {
            data.close();
        }

        // move the names to a string array
        return names.toArray(new String[names.size()]);
    }

    /**
     * Writes "1 song" or "N songs" using the song and songs strings. Nothing is written when
     * setlist features are off or the fragment is detached.
     */
    private void updateFooterItems(Cursor cursor) {

        if ((mApp.getIsSetlistFeaturesEnabled()) && (getActivity() != null))
        {
            int count = 0;

            if (cursor != null)
                count = cursor.getCount();

            mLine1.setText(String.valueOf(count) + " " + ((count == 1) ? getActivity().getString(R.string.song) : getActivity().getString(R.string.songs)));
        }
    }
    
    /**
     * The tag count is queried each time the menu is built, so the tag-filter item appears as soon
     * as a first tag exists.
     */
    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme) {
        
        SubMenu subAdd = menu.addSubMenu(getString(R.string.add));
        subAdd.add(0, R.id.addsong, 0, getString(R.string.addsong));

        // Adding existing songs to the tags is offered only in a tag view, since it needs mTags.
        if(mIsTagSongsView) {
            subAdd.add(0, R.id.menu_addtag, 0, R.string.add_catalog);
        }

        subAdd.add(0, R.id.lyric_search_menu, 0, R.string.lyricsearch);
        MenuItem subMenu1Item = subAdd.getItem();

        subMenu1Item.setIcon(isLightTheme ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark);
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        
        // Order 2 places the overflow submenu after the items added with order 0.
        SubMenu sub1 = menu.addSubMenu(Menu.NONE, R.id.menu_overflow, 2, "Overflow");
        sub1.add(0, android.R.id.home, 0, R.string.home);
        
        MenuItem item = menu.add(0, R.id.menu_search, 0, getString(R.string.search));
        item.setIcon(isLightTheme ? R.drawable.ic_search : R.drawable.ic_search_dark);
            
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The search item is shown as a collapsible action view. Collapsing it reloads without the
        // typed text.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Reloads with the saved sort, mFilter and mTags, as Show / Hide deactivated do.
                getLoaderManager().restartLoader(SONG_LOADER, getListArgs(), SongCatalogFragment.this);
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
        });
        
        sub1.add(0, R.id.menu_sort, 0, getString(R.string.sort)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        sub1.add(0, R.id.menu_filter, 0, getString(R.string.filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        int tagCount = TagDBAdapter.getTagCount(getActivity().getContentResolver());

        // A tag view already has fixed tags, so the saved tag filter is not offered there.
        if(!mIsTagSongsView && tagCount > 0) {
            sub1.add(0, R.id.menu_tag_filter, 0, getString(R.string.tag_filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // Shown while a field filter or a saved tag filter is active. A tag view gets the singular
        // label, since clearing there leaves its tags in place.
        if(!mFilter.isEmpty() || mIsSongListFilterByTags) {
            sub1.add(0, R.id.menu_clear_filter, 0, mIsTagSongsView ? getString(R.string.clear_filter) : getString(R.string.clear_filters)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        sub1.add(0, R.id.menu_update_dropbox, 0, getString(R.string.update_dropbox_files)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        sub1.add(0, R.id.menu_import, 0, getString(R.string.importsongs)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        sub1.add(0, R.id.menu_export, 0, getString(R.string.exportsongs)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem subMenu2Item = sub1.getItem();
        subMenu2Item.setIcon(isLightTheme ? R.drawable.ic_overflow : R.drawable.ic_overflow_dark);
        subMenu2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
         
        // Only one of the two toggles is present, chosen by the current mShowDeactivated.
        if (!mShowDeactivated) 
            sub1.add(0, R.id.show_deactivated, 0, R.string.show_deactivated);
        else 
            sub1.add(0, R.id.hide_deactivated, 0, R.string.hide_deactivated);
    }
    

    
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Every change of the text restarts the loader with the full current text, the saved sort,
        // mFilter and the tags. Clearing the box reloads with an empty search.
        public void onTextChanged(CharSequence searchFilter, int start, int before, int count) {
            
            Bundle args = new Bundle();
            args.putString("search", searchFilter.toString());
            // get sort from preference
            args.putString("sort", getSortPreferenceValue(getActivity()));
            args.putString("filter", mFilter);
            args.putString("tags","");

            if(!mTags.equals("")) { args.putString("tags",mTags); }

            setListShown(false, true);
            getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);
        }
    };
    

    /** The saved sort, the field filter and the tags, as the list's reloads pass them. */
    private Bundle getListArgs() {
        Bundle args = new Bundle();
        args.putString("sort", getSortPreferenceValue(getActivity()));
        args.putString("filter", mFilter);
        args.putString("tags", mTags);
        return args;
    }

    /**
     * Returns true only for lyric search and add song; every other item, including the Dropbox
     * sign-in path, returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        case R.id.hide_deactivated:

            // Set before the reload because onCreateLoader takes the flag from this field, not
            // from the Bundle.
            mShowDeactivated = false;

            getActivity().invalidateOptionsMenu();
            setListShown(false, true);
            getLoaderManager().restartLoader(SONG_LOADER, getListArgs(), SongCatalogFragment.this);

            break;

        case R.id.show_deactivated:

            mShowDeactivated = true;

            setListShown(false, true);
            getLoaderManager().restartLoader(SONG_LOADER, getListArgs(), SongCatalogFragment.this);
            getActivity().invalidateOptionsMenu();

            break;
        case R.id.lyric_search_menu:
            Intent i = new Intent(getActivity(), LyricSearchActivity.class);

            if(!mTags.equals("")) {
                i.putExtra("tags",mTags);
            }

            // Request code 0 reaches the default branch of onActivityResult, which only refreshes
            // purchase info.
            startActivityForResult(i,0);
            return true;
        case R.id.addsong:

            Intent j = new Intent(getActivity(), SongEdit.class);

            if(!mTags.equals("")) {
                j.putExtra("tags",mTags);
            }

            // The result returns as ADD_NEW_SONG, and an OK result makes the list reload.
            startActivityForResult(j,SongCatalogFragment.ADD_NEW_SONG);
            return true;
        case R.id.menu_addtag:

            String songs = "";

            Adapter adapter = getListView().getAdapter();
            // Ids of every song now in the list are joined with commas and no spaces, such as
            // "4,9,15". They are sent with request code ADD_SONG_TO_TAG_RESULT.
            for (int position = 0; position < adapter.getCount(); position++) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                long songId = cursor.getLong(cursor.getColumnIndex("_id"));

                if(songs.length() > 0) {
                    songs = songs + "," + songId;
                } else {
                    songs = songs + songId;
                }
            }

            // The adapter's current rows are sent along as the songs already in this view.
            if(mIsTagSongsView) {
                SongCatalogSelectorActivity.openAddSongFromCatalogActivity(this,songs,true, SongCatalogSelectorActivity.ADD_SONG_TO_TAG_RESULT);
            }
            break;

        case R.id.menu_export:
                // Asks for a directory, which exportSongs receives as "filepath".
                Intent directoryChooserIntent = new Intent(getActivity(), FileChooserActivity.class);
                directoryChooserIntent.putExtra("isDirectory", true);
                directoryChooserIntent.putExtra("sdCardOnly", false);
                startActivityForResult(directoryChooserIntent, EXPORT_SONG);
            break;
            
        case R.id.menu_import:
            Intent fileChooserIntent = new Intent(getActivity(), FileChooserActivity.class);
            // The import chooser is also opened in directory mode.
            fileChooserIntent.putExtra("isDirectory", true);
            fileChooserIntent.putExtra("sdCardOnly", false);
            startActivityForResult(fileChooserIntent, IMPORT_SONG);
            
            break;
            
        case R.id.menu_sort:

        	// Sort, filter, tag filter and search are each gated the same way. Without setlist
        	// features a purchase alert is shown, with the feature name formatted into
        	// purchase_alert_message.
        	if(mApp.getIsSetlistFeaturesEnabled()) {
        		showSortDialog();
        	} else {

                String purchase = getActivity().getString(R.string.purchase);
                String feature = getActivity().getString(R.string.sort);
                String message = String.format(getActivity().getString(R.string.purchase_alert_message),feature);

                UserInterfaceUtil.createPurchaseAlert(getActivity(), purchase, message);
        	}

            break;
        case R.id.menu_filter:
        	if(mApp.getIsSetlistFeaturesEnabled()) {
        		showFilterDialog();
        	} else {

                String purchase = getActivity().getString(R.string.purchase);
                String feature = getActivity().getString(R.string.filter);
                String message = String.format(getActivity().getString(R.string.purchase_alert_message),feature);

                UserInterfaceUtil.createPurchaseAlert(getActivity(), purchase, message);
        	}
        	break;
        case R.id.menu_tag_filter:
            if(mApp.getIsSetlistFeaturesEnabled()) {
                showTagFilterDialog(getActivity(), mTags,this);
            } else {

                String purchase = getActivity().getString(R.string.purchase);
                // The tag-filter alert names the general filter feature.
                String feature = getActivity().getString(R.string.filter);
                String message = String.format(getActivity().getString(R.string.purchase_alert_message),feature);

                UserInterfaceUtil.createPurchaseAlert(getActivity(), purchase, message);
            }
            break;

        case R.id.menu_clear_filter:

            // The field filter is always cleared. The search text is reset and the saved sort
            // kept.
            Bundle args = new Bundle();
            args.putString("search", "");
            // get sort from preference
            args.putString("sort", getSortPreferenceValue(getActivity()));
            args.putString("filter", "");
            // A saved tag filter is dropped; a view opened for given tags keeps them.
            if(mIsSongListFilterByTags) {
                args.putString("tags","");
            } else {
                args.putString("tags",mTags);
            }

            setListShown(false, true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("filter", "");

            // Outside a tag view the saved tag filter is cleared too, along with mTags and its
            // flag. A tag view keeps its tags.
            if(!mIsTagSongsView) {
                editor.putString("tag_filter", "");
                mTags = "";
                mIsSongListFilterByTags = false;
            }

            editor.commit();

            // The args already carry the cleared values, so resetting mFilter after the restart
            // does not affect this query.
            getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogFragment.this);

            mFilter = "";
            this.getActivity().invalidateOptionsMenu();

            break;

        case R.id.menu_update_dropbox:


            // Without a token the request is remembered in mSyncDropbox and authentication starts.
            // onResume then runs the sync once a token exists.
            if(MyApplication.getAccessToken(getActivity()) == null) {
                mSyncDropbox = true;
                Auth.startOAuth2Authentication(getActivity().getApplicationContext(), "YOUR_DROPBOX_APP_KEY");
                return false;
            }

            // A sync already running is not started a second time.
            if(!DropboxUpdateService.isMyServiceRunning(getActivity())) {
                DropboxUpdateService.syncDropbox(getActivity());
            }
            break;

        case R.id.menu_search:

        	if(mApp.getIsSetlistFeaturesEnabled()) {
        		
	        	// A fresh action view is set each time this item is chosen, and the text watcher
	        	// is attached to it. Typing therefore triggers a reload per change.
	        	item.setActionView(R.layout.collapsible_edittext);
	            search = (EditText) item.getActionView();
	            search.addTextChangedListener(filterTextWatcher);
	            search.requestFocus();

	            InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            // Forces the soft keyboard open so typing can start at once in the focused field.
	            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        	} else {

                String purchase = getActivity().getString(R.string.purchase);
                String feature = getActivity().getString(R.string.search);
                String message = String.format(getActivity().getString(R.string.purchase_alert_message),feature);

                UserInterfaceUtil.createPurchaseAlert(getActivity(), purchase, message);
        	}
        	
            break;
        }
        
        return false;
    }
    
    /**
     * Only mFilter goes into the Bundle. Tags are read again from the arguments or the
     * "tag_filter" preference in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the filter
        outState.putString("filter", mFilter);

        super.onSaveInstanceState(outState);
    }

    public CursorLoader getSongsCursorLoader(String[] projection, String search, String sortBy, String filterBy, String tags, Boolean showDeactivated){
        
        final String BASE_CONTENT_URI = SongProvider.CONTENT_URI + "/EX";
        
        // The query values are encoded, so "&", "#", "+" or "%" stay in them. For example, sort
        // "songs.name", tags "3, 7" and deactivated songs hidden give
        // "?search=&sort=songs.name&filter=&tags=3%2C%207&showdeactivated=0". The "/EX" suffix is
        // added to the provider URI.
        String URL = String.format("?search=%s&sort=%s&filter=%s&tags=%s&showdeactivated=%s", Uri.encode(search), Uri.encode(sortBy), Uri.encode(filterBy), Uri.encode(tags), Long.toString(showDeactivated ? 1 : 0));
        
        Uri uri = Uri.parse(BASE_CONTENT_URI + URL);
        
        // Selection, selection arguments and sort order are all null, so every query condition
        // travels in the URI built above.
        return new CursorLoader(getActivity(), uri, projection, null, null, null);
    }

    /**
     * Keys missing from args become "", except a missing "sort", which becomes "name.name". Null
     * args leave all four values empty. mShowDeactivated comes from the field.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        
        String[] projection = new String[] { 
                "_id", 
                "name", 
                "creation_date", 
                "song_type", 
                "artist_id", 
                "genre_id", 
                "tempo", 
                "song_length", 
                "notes", 
                "private_notes",
                "lyrics", 
                "created_by_username",
                "depricated", 
                "transpose", 
                "song_key"
        };
        
        String search = "";
        String sortBy = "";
        String filter =  "";
        String tags = "";

        if(args != null) {
            
            if(args.getString("search") != null) { 
                search = args.getString("search"); 
            }
            
            if(args.getString("sort") != null) {
                sortBy = args.getString("sort");
            } else {
                sortBy = "name.name";
            }
            
            if(args.getString("filter") != null) {
                filter = args.getString("filter");
            } else {
                filter = "";
            }

            if(args.getString("tags") != null) {
                tags = args.getString("tags");
            } else {
                tags = "";
            }
        }
        
        return getSongsCursorLoader(projection, search, sortBy, filter, tags, mShowDeactivated);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the token check, so a sign-in that yields no token does not
        // retry on later resumes.
        if(mSyncDropbox) {
            mSyncDropbox = false;

            if(MyApplication.getAccessToken(getActivity()) != null) {
                try {

                    if (!DropboxUpdateService.isMyServiceRunning(getActivity())) {
                        DropboxUpdateService.syncDropbox(getActivity());
                    }

                    return;

                } catch (IllegalStateException ex) {
                    // An IllegalStateException from starting the sync is logged and the resume
                    // continues.
                    Log.i(getClass().toString(), "Error authenticating", ex);
                }
            }
        }


    }

    public Cursor getCursorFromList(Cursor data) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "IsChecked", "Name" });

        while (data.moveToNext()) {

            SetlistItem setlistItem = SetlistDBAdapter.getSetlistItemFromCursor(data);
            cursor.newRow()
                    .add("_id",0)
                    .add("name", setlistItem.getName());
        }

        return cursor;
    }

    /**
     * Lets the user pick any setlists by name and appends the song to the end of each one chosen.
     * The return value is false in every case.
     */
    @Override
    public boolean addSongToSetlist(final Long songId) {

        Cursor data = SetlistDBAdapter.getAllSetlists(getActivity().getContentResolver());
        final String[] listItemArr = getNameArray(data, true);

        boolean[] checkedItems = new boolean[listItemArr.length];
        Arrays.fill(checkedItems, Boolean.FALSE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select one or more Setlists");

        // Used as a set of chosen names. Setlists that share a name become one entry and are
        // resolved to a single id below.
        final Map<String, String> chooseDataMap = new HashMap<String, String>();
        builder.setMultiChoiceItems(listItemArr, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                String name = listItemArr[which];

                if (isChecked) {
                    if (chooseDataMap.get(name) == null) {
                        chooseDataMap.put(name, name);
                    }
                } else if (chooseDataMap.get(name) != null) {
                    chooseDataMap.remove(name);
                }
            }
        });

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Set<String> keySet = chooseDataMap.keySet();
                Iterator<String> itr = keySet.iterator();

                // Each key is removed and a new iterator is taken before the next step. Removing
                // through the map during plain iteration would make the next call to next throw
                // ConcurrentModificationException.
                while (itr.hasNext()) {
                    String key = itr.next();
                    chooseDataMap.remove(key);

                    ContentResolver cr = getActivity().getContentResolver();
                    long setlistId = SetlistDBAdapter.getSetlistIdFromName(cr,key);

                    // A name that no longer resolves to a setlist gives -1 and is skipped.
                    if(setlistId != -1) {
                        SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, setlistId, songId);
                    }

                    keySet = chooseDataMap.keySet();
                    itr = keySet.iterator();
                }
            }
        });


        builder.show();

        return false;
    }

    /**
     * Same selection flow as addSongToSetlist, but over tag names. Each chosen tag is resolved to
     * its id and added to the song.
     */
    @Override
    public boolean addSongToTag(final Long songId) {
        Cursor data = TagDBAdapter.getAllTags(getActivity().getContentResolver());
        final String[] listItemArr = getNameArray(data, false);

        boolean[] checkedItems = new boolean[listItemArr.length];
        Arrays.fill(checkedItems, Boolean.FALSE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select one or more Tags");

        final Map<String, String> chooseDataMap = new HashMap<String, String>();
        builder.setMultiChoiceItems(listItemArr, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                String name = listItemArr[which];

                if (isChecked) {
                    if (chooseDataMap.get(name) == null) {
                        chooseDataMap.put(name, name);
                    }
                } else if (chooseDataMap.get(name) != null) {
                    chooseDataMap.remove(name);
                }
            }
        });


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Set<String> keySet = chooseDataMap.keySet();
                Iterator<String> itr = keySet.iterator();

                // Key removal and the new iterator follow the same pattern as in addSongToSetlist,
                // so the map can shrink during the loop.
                while (itr.hasNext()) {
                    String key = itr.next();
                    chooseDataMap.remove(key);

                    ContentResolver cr = getActivity().getContentResolver();
                    Long tagId = TagDBAdapter.getTagIdFromName(cr,key);

                    if(tagId != -1) {
                        // The single id is passed as a string, the same form as one entry of a
                        // comma-separated tag list.
                        TagDBAdapter.addSongTags(cr, songId, tagId.toString());
                    }

                    keySet = chooseDataMap.keySet();
                    itr = keySet.iterator();
                }
            }
        });

        builder.show();

        return false;
    }

    @Override
    public boolean removeSong(Long songId) {

        // Inside a view opened for given tags, the song is not deleted; just those tags are
        // removed from it. The catalog, even with a saved tag filter, deletes it.
        if(!mIsTagSongsView) {
            // delete song
            SongDBAdapter.removeSong(getActivity().getContentResolver(), songId);
        } else {
            //remove tags
            TagDBAdapter.removeSongTags(getActivity().getContentResolver(), songId, mTags);
        }

        // The list is put into its loading state, and a change is announced on the provider's base
        // URI.
        setListShown(false, true);
        getActivity().getContentResolver().notifyChange(SongProvider.CONTENT_URI, null);


        return false;
    }

    /**
     * Called with the tag filter dialog's result. Saves the trimmed tags and sets the tag-filter
     * flag, then reloads with the saved sort and mFilter; search is dropped. An empty string
     * clears the tag filter.
     */
    @Override
    public boolean filterTags(String tags) {

        mTags = tags.trim();

        Bundle bundle = new Bundle();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Reads the same "sortby" key and default as getSortPreferenceValue.
        bundle.putString("sort", sharedPreferences.getString("sortby",  String.format("songs.%s", "name")));
        bundle.putString("filter", mFilter);

        bundle.putString("tags", mTags);

        setTagFilterPreferenceValue(getActivity(), mTags);

        if(!tags.isEmpty()) {
            mIsSongListFilterByTags = true;
        } else {
            mIsSongListFilterByTags = false;
        }

        setListShown(false, true);
        getLoaderManager().restartLoader(SONG_LOADER, bundle, this);

        // Rebuilding the menu adds or removes the clear-filter item to match the new tag state.
        this.getActivity().invalidateOptionsMenu();

        return false;
    }
}
