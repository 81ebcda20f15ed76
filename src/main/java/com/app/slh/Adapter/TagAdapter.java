/*
 * Binds a tag cursor to rows. newView picks a setlist row layout by list size, and bindView reads
 * each row as a Tag through TagDBAdapter. It sets the name, hides the second text line and stores
 * the tag id on the options button. Tapping that button opens an icon dialog whose choice goes to
 * the ITagList delegate.
 */
package com.app.slh.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.Consts;
import com.app.slh.Fragments.ITagList;
import com.app.slh.R;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.model.Tag;

/**
 * Tag rows: the name and an options button offering edit and remove through ITagList. The rows
 * use the setlist row layouts of the chosen list size.
 */
public class TagAdapter extends CursorAdapter {
    /**
     * Must be set through setTagListDelegate before any options choice is made, since the dialog
     * calls it without a null check.
     */
    private ITagList mDelegate = null;
    private boolean mThemeIsLight = true;
    private int mListSize = Consts.LIST_SIZE_SMALL;

    public TagAdapter(Context context, Cursor cursor, boolean autoRequery, int theme, int listSize) {
        // autoRequery is passed to CursorAdapter's boolean constructor, which decides whether the
        // cursor is requeried when its data changes.
        super(context, cursor, autoRequery);
        // Any theme other than THEME_DARK picks the light icons.
        mThemeIsLight = theme != Consts.THEME_DARK;
        mListSize = listSize;
    }

    public void setTagListDelegate(ITagList delegate) {
        mDelegate = delegate;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Tag tag = TagDBAdapter.getTagItemFromCursor(cursor);
        ((TextView) view.findViewById(R.id.text1)).setText(tag.getName());
        view.findViewById(R.id.text2).setVisibility(View.GONE);

        View options = view.findViewById(R.id.icon_open);
        // The id is stored on the button and read back as a Long when the button is clicked, so
        // each dialog acts on the tag of the row that was tapped.
        options.setTag(tag.getID());
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Long tagId = (Long) v.getTag();
                Context c = v.getContext();
                String[] items = {c.getString(R.string.edit), c.getString(R.string.remove)};
                Integer[] icons = {mThemeIsLight ? R.drawable.ic_edit : R.drawable.ic_edit_dark,
                        mThemeIsLight ? R.drawable.ic_delete : R.drawable.ic_delete_dark};
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle("Options");
                builder.setAdapter(new ArrayAdapterWithIcon(c, items, icons), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is edit; any other index, which here can only be 1, removes the
                        // tag.
                        if (which == 0) {
                            mDelegate.editTag(tagId);
                        } else {
                            mDelegate.removeTag(tagId);
                        }
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // LIST_SIZE_SMALL and any unmatched value use the default setlist_item layout.
        if (mListSize == Consts.LIST_SIZE_EXTRA_LARGE) {
            return inflater.inflate(R.layout.setlist_item_extra_large, parent, false);
        } else if (mListSize == Consts.LIST_SIZE_LARGE) {
            return inflater.inflate(R.layout.setlist_item_large, parent, false);
        } else if (mListSize == Consts.LIST_SIZE_MEDIUM) {
            return inflater.inflate(R.layout.setlist_item_med, parent, false);
        } else if (mListSize == Consts.LIST_SIZE_EXTRA_SMALL) {
            return inflater.inflate(R.layout.setlist_item_extra_small, parent, false);
        }
        return inflater.inflate(R.layout.setlist_item, parent, false);
    }
}
