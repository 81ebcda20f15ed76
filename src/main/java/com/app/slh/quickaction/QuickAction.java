package com.app.slh.quickaction;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of action items with a listener told which one was picked, by position and action id.
 */
public class QuickAction {
    private final Context mContext;
    private final List<ActionItem> mActionItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener mItemClickListener;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public QuickAction(Context context) {
        mContext = context;
    }

    public void addActionItem(ActionItem action) {
        mActionItems.add(action);
    }

    public ActionItem getActionItem(int index) {
        return mActionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }
}
