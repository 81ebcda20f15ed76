/*
 * Exposes the TagSongs table through the shared TableProvider paths for the whole table and for
 * one row by id.
 */
package com.app.slh.contentprovider;

import android.net.Uri;

public class TagSongsProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.app.slh.contentprovider.tagsongs/TagSongs");

    public TagSongsProvider() {
        super("TagSongs", CONTENT_URI);
    }
}
