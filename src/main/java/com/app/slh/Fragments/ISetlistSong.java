package com.app.slh.Fragments;

import com.app.slh.viewmodel.SetlistSongViewModel;

/**
 * Removes a row from the setlist shown, on behalf of the row's options dialog.
 */
public interface ISetlistSong {
    boolean removeSetlistSong(SetlistSongViewModel setlistSong);
}
