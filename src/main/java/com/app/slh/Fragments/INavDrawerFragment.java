package com.app.slh.Fragments;

import android.view.Menu;
import android.view.MenuInflater;

/**
 * A screen shown in MainActivity's content frame. MainActivity builds the action bar menu through
 * it; the Boolean is true for the light theme.
 */
public interface INavDrawerFragment {
    void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme);
}
