package com.app.slh.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction menu: its id, label and icon.
 */
public class ActionItem {
    private final int mActionId;
    private final String mTitle;
    private final Drawable mIcon;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }
}
