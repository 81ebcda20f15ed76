package com.app.slh.Adapter.Items;

/**
 * An entry of the navigation drawer: a title, an icon and an optional counter.
 */
public class NavDrawerItem implements Item {

    private String title;
    private int icon;
    private String count = "0";
    private boolean isCounterVisible = false;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return this.title;
    }

    public int getIcon() {
        return this.icon;
    }

    public String getCount() {
        return this.count;
    }

    public boolean getCounterVisibility() {
        return this.isCounterVisible;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
