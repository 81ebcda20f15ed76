package com.app.slh.model;

/**
 * How one kind of lyric text is drawn. FontSize is a CSS size. The strings are never null: an
 * empty colour or font name means the page's own.
 */
public class PrintSettings {
    public boolean Show = true;
    public boolean IsBold = false;
    public boolean IsItalic = false;
    public boolean IsUnderlined = false;
    public String FontSize = "1em";
    public String FontName = "";
    public String fontColor = "";
    public String fontBackgroundColor = "";

    public PrintSettings() {
    }

    public PrintSettings(String fontSize, boolean isBold, boolean isItalic) {
        FontSize = fontSize;
        IsBold = isBold;
        IsItalic = isItalic;
    }
}
