package com.app.slh.indexScroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The song catalog's list. With fast scroll on, the thumb shows the alphabet sections of an adapter
 * that implements SectionIndexer (SongItemAdapter) and jumps to the first song of a letter.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
