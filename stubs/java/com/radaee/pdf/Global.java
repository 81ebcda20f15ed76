package com.radaee.pdf;

import android.content.Context;

/**
 * Stand-in for com.radaee.pdf.Global of the radaee PDF library (commercial, served by no
 * registry): only the members the app calls. Init succeeds without loading anything, dark_mode is
 * kept, and RemoveTmp has no temporary files to remove.
 */
public class Global {
    public static boolean dark_mode = false;

    public static boolean Init(Context context) {
        return true;
    }

    public static void RemoveTmp() {
    }
}
