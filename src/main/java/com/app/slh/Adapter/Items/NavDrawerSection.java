package com.app.slh.Adapter.Items;

/**
 * A header row of the navigation drawer.
 */
public class NavDrawerSection implements Item {

    private String title;

    public NavDrawerSection(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
