package com.app.slh.utility;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialogs shared by several screens.
 */
public class UserInterfaceUtil {

    /**
     * Tells the user that a feature needs the purchase; the dialog only informs, it unlocks nothing.
     */
    public static void createPurchaseAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
