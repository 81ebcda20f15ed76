package com.app.slh.Fragments;

/**
 * The actions a tag row offers through its options button.
 */
public interface ITagList {
    void editTag(Long tagId);

    boolean removeTag(Long tagId);
}
