package com.app.slh.Fragments;

/**
 * The actions a song catalog row offers through its options button.
 */
public interface ISongCatalog {
    boolean addSongToSetlist(Long songId);

    boolean addSongToTag(Long songId);

    boolean removeSong(Long songId);
}
