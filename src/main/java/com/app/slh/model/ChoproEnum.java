package com.app.slh.model;

/**
 * The kinds of ChordPro source line that ChordProParser tells apart.
 */
public enum ChoproEnum {
    none, songpart, chordgrid, note, noprintcomment, key, tempo, pause, title, subtitle,
    startofchorus, endofchorus, startoftab, endoftab, comment, capo,
    startofhighlight, endofhighlight
}
