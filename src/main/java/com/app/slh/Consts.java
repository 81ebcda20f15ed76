package com.app.slh;

import com.app.slh.Fragments.LyricSearchFragment;

public class Consts {

    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;

    public static final int LIST_SIZE_EXTRA_SMALL = 0;
    public static final int LIST_SIZE_SMALL = 1;
    public static final int LIST_SIZE_MEDIUM = 2;
    public static final int LIST_SIZE_LARGE = 3;
    public static final int LIST_SIZE_EXTRA_LARGE = 4;

    /**
     * The script LyricEdit runs in Rhino: the lyric search page's converter, with a global
     * ugsEditorPlus(text) that turns chords written over words into ChordPro.
     */
    public static final String lyricEditConvertToChordPro = "var window=this;"
            + LyricSearchFragment.convertToChordPro
            + "function ugsEditorPlus(text){return ugsEditorPlus.reformat.run(text);}";

    /**
     * The state of a purchase, stored by its ordinal in the purchased table.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, OVERRIDE_PURCHASE;
    }
}
