/*
 * Lists the tags that are not marked deleted through a CursorLoader on TagProvider, with a count
 * footer; tapping a tag opens TagSongsActivity. Creating and renaming go through the nested
 * TagDialogFragment, which edits a Tag and passes it to a TagDialogListener. The listener built in
 * onActivityCreated inserts the tag when its id is -1 and updates it otherwise, then restarts the
 * loader to refresh the list. setListShown switches between the progress view and the list or the
 * empty text. onCreateView binds the views first, and onActivityCreated then builds the adapter
 * and listener and starts the first load.
 */
package com.app.slh.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.andreabaccega.widget.FormEditText;
import com.app.slh.Adapter.TagAdapter;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.TagSongsActivity;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Tag;

public class TagListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, INavDrawerFragment, ITagList {
    /**
     * Loader id shared by every restartLoader call, so each reload replaces the previous one.
     */
    static final int TAG_LOADER = 2;
    private MyApplication mApp;
    private TextView mEmptyText;
    TagDialogListener mTagDialogListener;
    private LinearLayout mFooter;
    private TextView mLine1;
    private ListView mListView;
    private View mLoader;
    private Tag mSelectedTag = null;
    private TagAdapter mTagAdapter;

    /**
     * Edits one tag's name. The tag travels as an id in the arguments, with -1 meaning a new tag,
     * and is loaded in onCreateView.
     */
    public static class TagDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher {
        Button mCancelButton;
        Context mContext;
        public TagDialogListener mListener;
        Button mSaveButton;
        Tag mTag;
        FormEditText mTextTagName;


        /**
         * Only the id is stored, so the dialog reads the tag from the database again rather than
         * keeping the object passed in.
         */
        static TagDialogFragment newInstance(Tag t) {
            TagDialogFragment f = new TagDialogFragment();
            Bundle args = new Bundle();
            if (t != null) {
                args.putLong("tagId", t.getID());
            } else {
                args.putLong("tagId", -1);
            }
            f.setArguments(args);
            return f;
        }


        /**
         * Save does nothing until the form field passes validation; it then sets the name on the
         * loaded Tag, hands it to the listener and dismisses.
         */
        public void onClick(View v) {
            if (v == this.mSaveButton) {
                if (!this.mTextTagName.testValidity()) {
                    return;
                }
                this.mTag.setName(this.mTextTagName.getText().toString());
                this.mListener.okButtonSelected(this.mTag);
                dismiss();
            }
            if (v == this.mCancelButton) {
                dismiss();
            }
        }


        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.dialog_tag, container, false);
            this.mSaveButton = (Button) layout.findViewById(R.id.save);
            this.mSaveButton.setOnClickListener(this);
            this.mCancelButton = (Button) layout.findViewById(R.id.cancel);
            this.mCancelButton.setOnClickListener(this);
            this.mTextTagName = (FormEditText) layout.findViewById(R.id.tag_name);
            Long tagId = Long.valueOf(getArguments().getLong("tagId", -1));
            if (tagId.longValue() != -1) {
               this.mTag = TagDBAdapter.getTagByID(getActivity().getContentResolver(), tagId);
            } else {

                // The id of -1 is what okButtonSelected checks to choose an insert over an update.
                this.mTag = new Tag(Long.valueOf(-1), "", Long.valueOf(-1), DateConverter.getCurrentUTCDate(), Long.valueOf(0));
            }
            this.mTextTagName.addTextChangedListener(this);
            Dialog dialog = getDialog();
            // An empty name marks a new tag: the title becomes the create title and save starts
            // disabled until text is typed.
            if (this.mTag != null) {
                dialog.setTitle(R.string.edit_name);
                if (!this.mTag.getName().isEmpty()) {
                    this.mTextTagName.setText(this.mTag.getName());
                } else {
                    dialog.setTitle(R.string.create_tag);
                    this.mSaveButton.setEnabled(false);
                }
            }

            if (dialog != null) {
                this.mContext = dialog.getContext();
            }

            return layout;
        }


        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }


        /**
         * Keeps save enabled only while the field holds text, so an empty name can never be
         * submitted.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (this.mTextTagName.getText().toString().isEmpty()) {
                this.mSaveButton.setEnabled(false);
            } else {
                this.mSaveButton.setEnabled(true);
            }
        }


        public void afterTextChanged(Editable s) {

        }

        /**
         * Must be set before the dialog is shown, since onClick calls the listener directly.
         */
        public void setTagDialogListener(TagDialogListener listener) {
            this.mListener = listener;
        }
    }

    public interface TagDialogListener {
        void okButtonSelected(Tag tag);
    }

    /**
     * Writes the count with singular or plural wording: 1 row gives "1 " plus the singular string,
     * 3 rows give the plural. Skipped when setlist features are off or the fragment is detached.
     */
    private void updateFooterItems(Cursor data) {

        if (this.mApp.getIsSetlistFeaturesEnabled() && getActivity() != null) {
            int totalTags = 0;
            if (data != null) {
                totalTags = data.getCount();
            }
            this.mLine1.setText(totalTags + " " + (totalTags == 1 ? getActivity().getString(R.string.tag) : getActivity().getString(R.string.tags)));
        }
    }

    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme) {
        menu.add(0, R.id.menu_addtag, 0, getString(R.string.create_tag)).setIcon(isLightTheme ? R.drawable.ic_add_inverse : R.drawable.ic_add_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    /**
     * Opens the dialog for an existing tag; an id not found in the database only logs an error.
     */
    public void editTag(Long tagId) {
        Tag tag = TagDBAdapter.getTagByID(getActivity().getContentResolver(), tagId);
        if (tag != null) {
            TagDialogFragment dialog = TagDialogFragment.newInstance(tag);
            dialog.setTagDialogListener(this.mTagDialogListener);
            dialog.show(getActivity().getSupportFragmentManager(), "tag_dialog");
            return;
        }
        Log.e(getClass().toString(), "Tag returned null while editing. It should not");
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mApp = (MyApplication) getActivity().getApplication();


        // With setlist features off the footer stays hidden, and updateFooterItems also skips
        // writing its text.
        if (!this.mApp.getIsSetlistFeaturesEnabled()) {
            mFooter.setVisibility(View.GONE);

        }
        if (!this.mApp.getIsSetlistFeaturesEnabled()) {
        }
        this.mEmptyText.setText(getString(R.string.empty_taglist));
        // The adapter starts with no cursor; onLoadFinished swaps in each loaded one.
        this.mTagAdapter = new TagAdapter(getActivity(), null, true, this.mApp.getTheTheme(), this.mApp.getTheListSize());
        // Lets the adapter call back into this fragment through ITagList.
        this.mTagAdapter.setTagListDelegate(this);
        setListAdapter(this.mTagAdapter);
        this.mTagDialogListener = new TagDialogListener() {


            public void okButtonSelected(Tag tag) {
                if (tag.getID().longValue() == -1) {
                    TagDBAdapter.insertTag(TagListFragment.this.getActivity().getContentResolver(), tag.getName(), -1L);
                } else {
                    TagDBAdapter.updateTag(TagListFragment.this.getActivity().getContentResolver(), tag);
                }
                // Shows the progress view until the restarted load reaches onLoadFinished.
                TagListFragment.this.setListShown(false, true);

                TagListFragment.this.getLoaderManager().restartLoader(TAG_LOADER, null, TagListFragment.this);
            }
        };
        setListShown(false, true);
        Bundle args = new Bundle();
        // No "sort" key is given, so onCreateLoader falls back to sorting by name in ascending
        // order.
        getLoaderManager().restartLoader(TAG_LOADER, args, this);
        getActivity().invalidateOptionsMenu();
        // Keeps this fragment instance across activity re-creation, so its fields survive a
        // rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);


    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {


        // Ascending by name unless a "sort" argument is given; the selection keeps rows whose
        // deleted column is not 1, including rows where it is NULL.
        String sort = "name asc";

        if (args != null && args.getString("sort") != null) {
            sort = args.getString("sort");
        }
        return new CursorLoader(getActivity(), TagProvider.CONTENT_URI, TagDBAdapter.allColumnsProjection, "(deleted != 1 or deleted IS NULL)", null, sort);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.listview_with_footer, container, false);
        this.mListView = (ListView) layout.findViewById(android.R.id.list);
        this.mListView.setFastScrollEnabled(true);
        this.mListView.setScrollingCacheEnabled(true);
        this.mLoader = layout.findViewById(R.id.progress_area);
        this.mFooter = (LinearLayout) layout.findViewById(R.id.footer);
        this.mEmptyText = (TextView) layout.findViewById(android.R.id.empty);
        this.mLine1 = (TextView) layout.findViewById(R.id.line1);
        return layout;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        // Builds the tag from the cursor row at the tapped position, and only its id goes to
        // TagSongsActivity.
        mSelectedTag = TagDBAdapter.getTagItemFromCursor((Cursor) l.getItemAtPosition(position));

        Intent myIntent = new Intent(getActivity(), TagSongsActivity.class);

        myIntent.putExtra("tagId", mSelectedTag.getID());
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(myIntent);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Null cursors are ignored. Passing "no rows" as animate makes setListShown show only the
        // empty text for 0 rows and only the list otherwise.
        if (data != null) {
            updateFooterItems(data);
            if (this.mTagAdapter != null) {
                this.mTagAdapter.swapCursor(data);
            }
            setListShown(true, data.getCount() == 0);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_addtag) {
            showTagDialog(null);
            return true;
        }
        // Returns false for other items so the host can still handle them.
        return false;
    }

    public boolean removeTag(Long tagId) {

        // On success, shows the progress view and sends a change notice on the song provider URI.
        // The method returns false in every case.
        if (TagDBAdapter.removeTag(getActivity().getContentResolver(), tagId)) {
            setListShown(false, true);
            getActivity().getContentResolver().notifyChange(SongProvider.CONTENT_URI, null);
        }

        return false;
    }

    /**
     * When not shown, the list and the empty text are hidden, the progress view is visible and the
     * footer text is cleared until updateFooterItems writes it again. When shown, the progress
     * view is hidden and animate picks the view: true shows the empty text, false shows the list.
     */
    public void setListShown(boolean shown, boolean animate) {
        this.mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        this.mEmptyText.setVisibility(shown ? View.VISIBLE : View.GONE);
        this.mLoader.setVisibility(shown ? View.GONE : View.VISIBLE);
        if (!shown) {
            this.mLine1.setText("");
        } else {
            this.mListView.setVisibility(animate ? View.GONE : View.VISIBLE);

            this.mEmptyText.setVisibility(!animate ? View.GONE : View.VISIBLE);
        }

    }

    void showTagDialog(Tag tag) {
        // A null tag opens the dialog in create mode.
        TagDialogFragment dialog = TagDialogFragment.newInstance(tag);
        dialog.setTagDialogListener(this.mTagDialogListener);
        dialog.show(getActivity().getSupportFragmentManager(), "tag_dialog");
    }
}
