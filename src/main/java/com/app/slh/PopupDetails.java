package com.app.slh;

/**
 * A note shown by PostItNotePopup, with its offset from the view it hangs below.
 */
public class PopupDetails {
    public String notes = "";
    public int offsetX = 0;
    public int offsetY = 0;
}
