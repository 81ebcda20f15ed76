package com.app.slh.model;

/**
 * The styles of every kind of lyric text. For highlights only the two colours are used; the
 * default highlight is yellow.
 */
public class PrintSettingsLyricHelper {
    public PrintSettings comments = new PrintSettings("1em", false, true);
    public PrintSettings lyrictext = new PrintSettings("1em", false, false);
    public PrintSettings songpart = new PrintSettings("1em", true, false);
    public PrintSettings songchords = new PrintSettings("1em", true, false);
    public PrintSettings songtitle = new PrintSettings("1.5em", true, false);
    public PrintSettings songSubTitle = new PrintSettings("1.2em", false, false);
    public PrintSettings tablatureText = new PrintSettings("0.9em", false, false);
    public PrintSettings highlights = new PrintSettings();

    public PrintSettingsLyricHelper() {
        tablatureText.FontName = "Lucida Console";
        highlights.fontBackgroundColor = "#FFFF00";
        highlights.fontColor = "#000000";
    }
}
