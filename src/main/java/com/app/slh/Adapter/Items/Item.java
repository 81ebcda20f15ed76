package com.app.slh.Adapter.Items;

/**
 * A row of the navigation drawer: a section header or an entry.
 */
public interface Item {
    boolean isSection();
}
