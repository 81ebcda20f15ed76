/*
 * Builds dialog rows on the platform's select_dialog_item layout and puts the icon at the same
 * index in the image array to the left of each row's label.
 */
package com.app.slh.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Dialog list rows: each label with its icon on the left. items and images pair by position.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
    private final Integer[] mImages;

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, android.R.layout.select_dialog_item, items);
        mImages = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // The images array must be at least as long as items, or binding a row past its end throws
        // ArrayIndexOutOfBoundsException.
        textView.setCompoundDrawablesWithIntrinsicBounds(mImages[position], 0, 0, 0);
        // The 12 dp gap between icon and label is converted to pixels by screen density, e.g. 24
        // px at density 2.0.
        textView.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
