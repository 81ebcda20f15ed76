/*
 * Exposes the Genre table through the shared TableProvider paths for the whole table and for one
 * row by id.
 */
package com.app.slh.contentprovider;

import android.net.Uri;

public class GenreProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.app.slh.contentprovider.genre/Genre");

    public GenreProvider() {
        super("Genre", CONTENT_URI);
    }
}
