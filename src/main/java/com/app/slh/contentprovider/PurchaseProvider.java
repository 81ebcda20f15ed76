/*
 * Exposes the purchased table and adds a helper that replaces all of its rows with one row
 * recording a product's purchase state. The state is stored as its enum ordinal, so reordering
 * Consts.PurchaseState would change what the stored numbers mean.
 */
package com.app.slh.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.app.slh.Consts;

public class PurchaseProvider extends TableProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.app.slh.contentprovider.purchase/purchased");

    public static final String[] PURCHASED_COLUMNS = { "_id", "state", "productId", "purchaseTime" };

    public PurchaseProvider() {
        super("purchased", CONTENT_URI);
    }

    /**
     * Keeps one row: the product and the state the sync API last reported.
     */
    public static void updatePurchasedState(ContentResolver resolver, Consts.PurchaseState state, String productId) {
        // Clearing the table first leaves at most this one row afterwards; the product id also
        // serves as the row key.
        resolver.delete(CONTENT_URI, null, null);
        ContentValues values = new ContentValues();
        values.put("_id", productId);
        values.put("state", state.ordinal());
        values.put("productId", productId);
        // Stored as the decimal text of the current epoch milliseconds.
        values.put("purchaseTime", String.valueOf(System.currentTimeMillis()));
        resolver.insert(CONTENT_URI, values);
    }
}
