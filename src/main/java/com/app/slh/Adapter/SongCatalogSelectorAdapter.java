/*
 * Shows each catalog song from the cursor as a checkable single-line row. newView inflates the row
 * layout and binds it at once. bindView labels it "name - artist", or just the name when the
 * artist is empty, and tags the text view with the song id.
 */
package com.app.slh.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.R;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.viewmodel.SongCatalogSelectedViewModel;
import com.app.slh.viewmodel.SongViewModel;

public class SongCatalogSelectorAdapter extends CursorAdapter{
    public SongCatalogSelectorAdapter(Context context) {
        super(context, null, 0);
    }

    /**
     * A fresh holder is made on each bind and is not kept on the view.
     */
    static class ViewHolder {
        protected CheckedTextView text;
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {//Bind data to views
        SongViewModel svm= SongDBAdapter.getSongViewModelFromCursor(cursor);
        SongCatalogSelectedViewModel scvm=new SongCatalogSelectedViewModel(svm);
        ViewHolder viewHolder=new ViewHolder();
        viewHolder.text = (CheckedTextView) view.findViewById(android.R.id.text1);
        String artist = "";
        // With an empty artist, the label is the name plus a trailing space, e.g. "Song ";
        // otherwise it is "Song - Band".
        if (!svm.getArtistName().isEmpty()) { artist = String.format("- %s", svm.getArtistName());}
        viewHolder.text.setText(String.format("%s %s", scvm.getName(), artist));
        // The tag carries this row's song id.
        viewHolder.text.setTag(scvm.getID());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {// Inflate view
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.song_catalog_selector_item, parent, false);
        bindView(view, context, cursor);
        return view;
    }
}
