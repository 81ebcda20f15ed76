/*
 * Exposes the Tag table through the shared TableProvider paths for the whole table and for one row
 * by id.
 */
package com.app.slh.contentprovider;

import android.net.Uri;

public class TagProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.app.slh.contentprovider.tag/Tag");

    public TagProvider() {
        super("Tag", CONTENT_URI);
    }
}
