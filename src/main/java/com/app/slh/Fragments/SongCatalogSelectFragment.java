/*
 * Lets the user pick songs from a list and returns their ids to the activity that launched it. The
 * list loads through a CursorLoader. Every reload builds a Bundle of search, sort, filter, tags
 * and, unless show-all is on, the excluded ids from the launching intent, then restarts loader
 * SONG_LOADER; onCreateLoader turns that Bundle into a query URI. Filter, tag and sort choices are
 * stored in preferences through SongCatalogFragment's helpers, and invalidateOptionsMenu rebuilds
 * the menu so the clear-filter item follows mFilter and mTags. List clicks toggle ids in
 * mSelectedItems, which survives recreation through the saved state, and the Add button sends that
 * list back and finishes the activity.
 */
package com.app.slh.Fragments;

import Interfaces.ITagFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.slh.Adapter.SongCatalogSelectorAdapter;
import com.app.slh.Consts;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.utility.UserInterfaceUtil;

import java.util.ArrayList;

public class SongCatalogSelectFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ITagFilter {
    /**
     * Loader id shared by the initLoader call and every restartLoader call, so each reload
     * replaces the one song query.
     */
    static final int SONG_LOADER = 2;
    /**
     * Ids the user has toggled on, in the order they were first picked; rebuilt as a new list on
     * each click.
     */
    ArrayList<Long> mSelectedItems;
    MyApplication mApp;
    /**
     * Comma list from the intent extra "songsinlist"; it becomes the single selection argument of
     * the query whenever show-all is off.
     */
    private String mExcludedSongIDs;
    private ListView mListView;
    private ProgressBar mLoader;
    TextView mEmptyText;

    /**
     * When true, reloads leave "excluded" out of their arguments; it is read from and written to
     * the activity's own preferences under "showAllSongs".
     */
    boolean mShowAll = false;

    private SongCatalogSelectorAdapter mSongAdapter;
    /**
     * Set from the intent extra "isTagSongsView". When it is true, the saved tag filter and
     * show-all setting are not applied at start, and the show-all menu item is not added.
     */
    private Boolean mIsTagSongsView;

    /**
     * Both start empty; an empty value means no filter or no tag filter in the query and in the
     * menu check.
     */
    String mFilter = "", mTags = "";

    /**
     * Joins the list's checked ids with commas, e.g. checked ids 4 and 9 give "4,9" and none give
     * "". Needs the fragment's view to exist, since it looks the list up through getView.
     */
    private String getSavedItems() {
        ListView list = (ListView) getView().findViewById(
                android.R.id.list);
        long[] selected = list.getCheckedItemIds();
        String savedItems = "";
        for (int i = 0; i < selected.length; i++) {
            Long songID = selected[i];
            if (savedItems.length() > 0) {
                savedItems += "," + songID;
            } else {
                savedItems += songID;
            }
        }

        return savedItems;
    }

    @Override
    public boolean filterTags(String tags) {
        // Callback used by the tag filter dialog, which receives this fragment as its listener.
        // tags must be non-null because trim is called on it.
        mTags = tags.trim();
        Bundle args = new Bundle();
        args.putString("sort", PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString(
                        "sortby",
                        String.format("songs.%s", "name")));
        args.putString("filter", mFilter);
        // Tags are put even when empty here; onCreateLoader turns an empty or missing value into
        // "" either way, so the query is the same.
        args.putString("tags", mTags);
        if (!mShowAll)
            args.putString("excluded", mExcludedSongIDs);
        // Storing the tags lets the next start and the show-all toggle read them back.
        SongCatalogFragment.setTagFilterPreferenceValue(getActivity(), mTags);
        setListShown(false, true);
        getLoaderManager().restartLoader(SONG_LOADER, args, this);
        // Rebuilds the menu so the clear-filter item appears or disappears with the new tags.
        getActivity().invalidateOptionsMenu();
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before the options menu is built, because onCreateOptionsMenu reads the
        // theme from mApp; setHasOptionsMenu is called only at the end of this method.
        mApp = (MyApplication) getActivity().getApplication();
        // Multiple choice mode keeps a checked state per row; getSavedItems reads that state
        // through getCheckedItemIds.
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Bundle extras = getActivity().getIntent().getExtras();
        // With no extras the excluded list is ""; with extras that lack the key, getString gives
        // null.
        mExcludedSongIDs = extras != null ? extras.getString("songsinlist") : "";
        mIsTagSongsView = extras != null ? extras.getBoolean("isTagSongsView") : false;
        mEmptyText.setText(getString(R.string.nosongcatalogsongs));
        mListView.setVisibility(View.GONE); // initially empty

        mFilter = SongCatalogFragment.getFilterPreferenceValue(getActivity());
        if (!mIsTagSongsView) {
            mTags = SongCatalogFragment.getTagFilterPreferenceValue(getActivity());
        }

        // These are the activity's private preferences, a separate file from the default
        // preferences that hold the filter and tag filter.
        SharedPreferences preferences = getActivity().getPreferences(
                Context.MODE_PRIVATE);
        if (!mIsTagSongsView) {
            mShowAll = preferences.getBoolean("showAllSongs", false);
        }

        // The first load is built from preference values only; the filter restored from
        // savedInstanceState further down reaches only later reloads and the menu.
        Bundle args = new Bundle();
        args.putString("sort", SongCatalogFragment.getSortPreferenceValue(getActivity()));
        args.putString("filter", mFilter);

        if (!mShowAll)
            args.putString("excluded", mExcludedSongIDs);

        if (!mTags.equals(""))
            args.putString("tags", mTags);

        // If a loader with this id already exists, for instance after a configuration change,
        // initLoader reuses it and its existing data instead of using these args.
        getLoaderManager().initLoader(SONG_LOADER, args, this);

        Button addButton = (Button) getView().findViewById(R.id.btnadd);
        Button cancelButton = (Button) getView().findViewById(R.id.btncancel);
        // Hides the list and shows the progress bar until onLoadFinished reports the first result.
        setListShown(false, true);

        /* On Click listener for Add button */
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked rows only decide whether anything was chosen; the ids sent back come
                // from mSelectedItems.
                String selectedItemsAsString = getSavedItems();
                if (selectedItemsAsString.length() != 0) {
                    Intent intent = new Intent();
                    // ArrayList.toString gives e.g. "[3, 9]", so the extra becomes "3, 9".
                    String selectedSongIDs = mSelectedItems.toString()
                            .replace("[", "").replace("]", "");
                    intent.putExtra("songids", selectedSongIDs);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.noitemslisted),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        /* On Click listener for Cancel button */
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // A filter dialog that survived recreation of this fragment is found by its tag and given
        // the listener again, so its choice still reloads this list.
        SongCatalogFragment.FilterDialogFragment fragment =
                (SongCatalogFragment.FilterDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
                        "filter_dialog");
        if (fragment != null) {
            fragment.setFilterDialogListener(mFilterDialogListener);
        }

        if (savedInstanceState != null) {
            // Restore the saved filter.
            mFilter = savedInstanceState.getString("filter");
        }

        // Called last, so the menu is first built after mApp and the flags above are set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Selection starts empty, or as onSaveInstanceState kept it.
        mSelectedItems = new ArrayList<Long>();
        if (savedInstanceState != null && savedInstanceState.getSerializable("selected") != null)
            mSelectedItems = (ArrayList<Long>) savedInstanceState.getSerializable("selected");
    }

    /**
     * Missing "search", "sort", "filter" and "tags" become "". The values go encoded into the
     * URI query, e.g. search "love" and sort "songs.name" give
     * ".../EX?search=love&sort=songs.name&filter=&tags=". The excluded ids go as the only
     * selection argument, with a null selection.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Load songs for list
        String[] projection = {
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
                "song_key"
        };
        String excludedSongs = "";
        String search = "";
        String sort = "";
        String filter = "";
        String tags = "";
        if (args != null) {
            // When show-all is on, "excluded" is absent, so this is null and a null goes in as the
            // selection argument.
            excludedSongs = args.getString("excluded");
            search = args.getString("search") != null ? args.getString("search") : "";
            sort = args.getString("sort") != null ? args.getString("sort") : "";
            filter = args.getString("filter") != null ? args.getString("filter") : "";
            tags = args.getString("tags") != null ? args.getString("tags") : "";
        }
        String url = String.format("?search=%s&sort=%s&filter=%s&tags=%s", Uri.encode(search), Uri.encode(sort), Uri.encode(filter), Uri.encode(tags));
        // The encoded query string from the line above is appended after an "/EX" path segment on
        // the provider's content URI.
        Uri requestURI = Uri.parse(SongProvider.CONTENT_URI + "/EX" + url);
        return new CursorLoader(getActivity(), requestURI, projection, null,
                new String[]{excludedSongs}, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks light or dark icons; relies on mApp from onActivityCreated.
        boolean isLight = mApp.getTheTheme() == Consts.THEME_LIGHT;

        menu.add(0, R.id.menu_search, 1, getString(R.string.search)).setIcon(
                isLight ? R.drawable.ic_search : R.drawable.ic_search_dark)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                                | MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The sort, filter, tag filter, optional show-all and clear-filter entries all sit in this
        // submenu.
        SubMenu sub = menu.addSubMenu(0, R.id.menu_overflow, 2, "Overflow");

        if (!mIsTagSongsView) {
            MenuItem showAllItem = sub.add(0, R.id.menu_show_all, 0, getString(R.string.show_all));
            showAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            showAllItem.setCheckable(true);
            // The check mark mirrors mShowAll each time the menu is rebuilt.
            showAllItem.setChecked(mShowAll);
        }

        sub.add(0, R.id.menu_sort, 0, getString(R.string.sort))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        sub.add(0, R.id.menu_tag_filter, 0, getString(R.string.tag_filter))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        sub.add(0, R.id.menu_filter, 0, getString(R.string.filter))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Clear filter is offered only while a text filter or tags are active; the reload paths
        // call invalidateOptionsMenu so this check runs again.
        if (!mFilter.isEmpty() || !mTags.isEmpty()) {
            sub.add(0, R.id.menu_clear_filter, 0, getString(R.string.clear_filter))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // getItem returns the submenu's own menu item, which is given the overflow icon and kept
        // always visible.
        MenuItem item = sub.getItem();
        item.setIcon(isLight ? R.drawable.ic_overflow
                : R.drawable.ic_overflow_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.song_catalog_selector,
                    container, false);

            // The list, progress bar and empty text are kept in fields for setListShown, which
            // switches them.
            mListView = (ListView) view.findViewById(android.R.id.list);
            mLoader = (ProgressBar) view.findViewById(R.id.progressbar_loading);
            mEmptyText = (TextView) view.findViewById(android.R.id.empty);
            mSongAdapter = new SongCatalogSelectorAdapter(getActivity());
            // The adapter starts without a cursor; onLoadFinished swaps one in.
            setListAdapter(mSongAdapter);

            return view;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Toggles the clicked id: e.g. with [3, 7], clicking 7 gives [3] and clicking 9 gives [3,
        // 7, 9]. Every copy of a matching id is dropped, and a new id is appended at the end.
        ArrayList<Long> selectedIDS = new ArrayList<Long>();
        boolean isExisting = false;

        for (Long value : mSelectedItems) {
            if (value.equals(id)) {
                isExisting = true;
            } else
                selectedIDS.add(value);
        }

        if (!isExisting) {
            selectedIDS.add(id);
        }
        mSelectedItems = selectedIDS;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            // swapCursor leaves closing the old cursor to the loader.
            mSongAdapter.swapCursor(cursor);

            // Passing true for an empty result shows the empty text instead of the list; see
            // setListShown.
            setListShown(true, cursor.getCount() == 0);
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "Problem loading cursor in song catalog selector ");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        mSongAdapter.swapCursor(null);
    }

    /**
     * Persists the chosen filter under "filter" in the default preferences, keeps it in
     * mFilter, and reloads with the current tags and, unless show-all is on, the excluded ids.
     */
    private SongCatalogFragment.FilterDialogListener mFilterDialogListener = new SongCatalogFragment.FilterDialogListener() {
        @Override
        public void userSelectedAValue(String filter) {
            Bundle args = new Bundle();
            args.putString("search", "");
            args.putString("sort", SongCatalogFragment.getSortPreferenceValue(getActivity()));
            args.putString("filter", filter);
            if (!mShowAll)
                args.putString("excluded", mExcludedSongIDs);

            if (!mTags.equals(""))
                args.putString("tags", mTags);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("filter", filter);
            editor.commit();
            mFilter = filter;

            setListShown(false, true);
            getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogSelectFragment.this);
            getActivity().invalidateOptionsMenu();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local shadows the field of the same name; both come from the same application
        // object.
        MyApplication mApp = (MyApplication) getActivity().getApplication();

        switch (item.getItemId()) {
            case R.id.menu_sort:
                // Sort, tag filter, filter and search each require getIsSetlistFeaturesEnabled;
                // otherwise a purchase alert names the feature instead.
                if (mApp.getIsSetlistFeaturesEnabled()) {
                    showSortDialog();
                } else {
                    String title = getActivity().getString(R.string.purchase);
                    String featurename = getActivity().getString(R.string.sort);
                    String message = String.format(getActivity().getString(R.string.purchase_alert_message), featurename);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                }

                break;
            case R.id.menu_tag_filter:
                if (mApp.getIsSetlistFeaturesEnabled()) {
                    SongCatalogFragment.showTagFilterDialog(getActivity(), mTags, this);
                } else {
                    String title = getActivity().getString(R.string.purchase);
                    String featurename = getActivity().getString(R.string.filter);
                    String message = String.format(getActivity().getString(R.string.purchase_alert_message), featurename);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                }
                break;
            case R.id.menu_filter:
                if (mApp.getIsSetlistFeaturesEnabled()) {
                    showFilterDialog();
                } else {
                    String title = getActivity().getString(R.string.purchase);
                    String featurename = getActivity().getString(R.string.filter);
                    String message = String.format(getActivity().getString(R.string.purchase_alert_message), featurename);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                }

                break;
            case R.id.menu_clear_filter:
                // Tags are left out, so the reload runs with no tag filter, matching the
                // "tag_filter" preference cleared below.
                Bundle args = new Bundle();
                args.putString("search", "");
                args.putString("sort", SongCatalogFragment.getSortPreferenceValue(getActivity()));
                args.putString("filter", "");
                if (!mShowAll)
                    args.putString("excluded", mExcludedSongIDs);

                setListShown(false, true);

                SharedPreferences.Editor editor = PreferenceManager.
                        getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("filter", "");
                editor.putString("tag_filter", "");

                editor.commit();
                // The query is built from args, so clearing mFilter and mTags after restartLoader
                // does not change it; the fields matter for the menu rebuilt next.
                getLoaderManager().restartLoader(SONG_LOADER, args, this);
                mFilter = "";
                mTags = "";
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.menu_show_all:
                Bundle args2 = new Bundle();
                args2.putString("sort", SongCatalogFragment.getSortPreferenceValue(getActivity()));
                args2.putString("filter", mFilter);

                // Toggles show-all: turning it off, or any selection in the tag-songs view, puts
                // the excluded ids back and sets mShowAll false; turning it on leaves them out.
                if (mShowAll || mIsTagSongsView) {
                    args2.putString("excluded", mExcludedSongIDs);
                    mShowAll = false;
                } else {
                    mShowAll = true;
                }

                SharedPreferences showPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor showEditor = showPreferences.edit();
                showEditor.putBoolean("showAllSongs", mShowAll);
                showEditor.commit();
                // Filter and tags are read again from preferences, and sort and filter are put a
                // second time, overwriting the values put above.
                mFilter = SongCatalogFragment.getFilterPreferenceValue(getActivity());
                mTags = SongCatalogFragment.getTagFilterPreferenceValue(getActivity());
                args2.putString("sort", SongCatalogFragment.getSortPreferenceValue(getActivity()));
                args2.putString("filter", mFilter);
                if (!mTags.equals(""))
                    args2.putString("tags", mTags);
                getLoaderManager().restartLoader(SONG_LOADER, args2, this);
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.menu_search:
                if (mApp.getIsSetlistFeaturesEnabled()) {
                    // Each selection installs a fresh EditText as the action view and attaches the
                    // text watcher to it, then forces the soft keyboard open.
                    item.setActionView(R.layout.collapsible_edittext);
                    search = (EditText) item.getActionView();
                    search.addTextChangedListener(filterTextWatcher);
                    search.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    String title = getActivity().getString(R.string.purchase);
                    String featurename = getActivity().getString(R.string.search);
                    String message = String.format(getActivity().getString(R.string.purchase_alert_message), featurename);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                }
                break;
            default:
                break;
        }
        // Always returns false, so the selection is also offered to other handlers.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The filter text and the selection are saved; tags and show-all are rebuilt from
        // preferences.
        outState.putString("filter", mFilter);
        outState.putSerializable("selected", mSelectedItems);
        super.onSaveInstanceState(outState);
    }

    /**
     * visible=false shows only the progress bar. With visible=true, animate decides between the
     * list and the empty text: true shows the empty text, false shows the list. E.g.
     * onLoadFinished with 0 rows passes (true, true), so the empty text shows and the list stays
     * gone.
     */
    public void setListShown(boolean visible, boolean animate) {
        mListView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mEmptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
        mLoader.setVisibility(!visible ? View.VISIBLE : View.GONE);

        if (visible) {
            mListView.setVisibility(animate ? View.GONE : View.VISIBLE);
            mEmptyText.setVisibility(!animate ? View.GONE : View.VISIBLE);
        }
    }

    void showFilterDialog() {
        SongCatalogFragment.FilterDialogFragment newFragment = SongCatalogFragment.FilterDialogFragment.
                newInstance();
        newFragment.setFilterDialogListener(mFilterDialogListener);
        // The tag "filter_dialog" is the one onActivityCreated looks up to reattach the listener
        // after recreation.
        newFragment.show(getActivity().getSupportFragmentManager(), "filter_dialog");
    }

    void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getActivity().getString(R.string.sort_title));
        // The preselected row is the stored sort index, so the dialog opens on the current sort.
        builder.setSingleChoiceItems(SongCatalogFragment.getSortDialogValues(getActivity()),
                SongCatalogFragment.getSelectedSortValue(getActivity()),
                new DialogInterface.OnClickListener() {
                    // The chosen index is turned into a sort string and stored by
                    // ProcessSortDialogResult, then the list reloads with the current filter, tags
                    // and, unless show-all is on, excluded ids.
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle args = new Bundle();
                        args.putString("sort",
                                SongCatalogFragment.ProcessSortDialogResult(getActivity(), which));

                        if (!mShowAll)
                            args.putString("excluded", mExcludedSongIDs);
                        args.putString("filter", mFilter);
                        if (!mTags.equals(""))
                            args.putString("tags", mTags);
                        // Unlike the filter paths, this does not rebuild the menu; the sort choice
                        // has no effect on the menu's items.
                        getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogSelectFragment.this);
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The search box from the action view; only set once search has been selected from the menu.
     */
    private EditText search;

    /**
     * Reloads on every text change with the typed text as "search", keeping mFilter and mTags. The
     * sort comes from the activity's "sortby" preference, defaulting to "songs.name".
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String sort = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("sortby",
                    String.format("songs.%s", "name"));
            Bundle args = new Bundle();
            args.putString("search", s.toString());
            // Every keystroke restarts the loader, so only the latest text is queried; clearing
            // the box sends an empty search.
            if (!mShowAll)
                args.putString("excluded", mExcludedSongIDs);
            args.putString("sort", sort);
            args.putString("filter", mFilter);
            if (!mTags.equals(""))
                args.putString("tags", mTags);
            getLoaderManager().restartLoader(SONG_LOADER, args, SongCatalogSelectFragment.this);
        }
    };
}
