/*
 * Turns a song's ChordPro-style lyric text into one self-contained HTML page, with inline styles
 * taken from the print settings, bundled font files and page scripts that transpose chords and
 * move between sections. processLyrics is the entry point: it builds the head, the scripts and the
 * body's onload call, then hands the lyric text to LyricsFormatted. LyricsFormatted sorts each
 * line with TestForSongPart and renders it through GetActualLyric, GetDivLyricLine,
 * GetSongPartLyricLine or GetLyricSegment. Rendering state lives on the instance: mAnchorCount
 * numbers the section anchors, and inTab and inHighlight carry tab and highlight modes from one
 * line to the next. Overlapping calls on one instance would share all three fields.
 */
package com.app.slh;

import android.content.Context;

import com.app.slh.model.ChoproEnum;
import com.app.slh.model.PrintSettings;
import com.app.slh.model.PrintSettingsLyricHelper;
import com.app.slh.model.Song;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Display options are fixed at construction: theme, sharp or flat spelling, section paging, zoom
 * mode and print settings. Each processLyrics call then produces one complete page from a Song
 * using those options.
 */
public class ChordProParser {
    /**
     * Used only to read the localized labels for tempo and key.
     */
    private Context mContext;
    /**
     * Holds one style group per kind of element. processLyrics passes it to LyricsFormatted, and
     * each renderer reads its own group, such as songchords for chords, lyrictext for words,
     * comments for comment lines and highlights for highlighted text.
     */
    private PrintSettingsLyricHelper mPrintSettings;
    public ArrayList<PopupDetails> PopupList;
    /**
     * Number the next section anchor div will get. It starts at 1 and processLyrics resets it, so
     * a value above 1 means an anchor div is still open and must be closed before the next one
     * opens or when the page ends.
     */
    private int mAnchorCount = 1;
    /**
     * Chooses the page chrome: a dark theme gives the body a black background with white text, and
     * the chorus border is black or white to match.
     */
    private boolean mIsLight = true;
    /**
     * Written into the page's onload convert call as its isSharp argument, so transposed roots
     * with accidentals are spelled with '#' when true and with 'b' when false.
     */
    private boolean mTransposeToSharp = true;
    /**
     * When true, the viewport lets the user pinch-zoom and no changeViewScale call runs on load.
     * When false, the song's scale is fixed in the viewport meta tag and applied again by script
     * on load.
     */
    private boolean mUseLegacyZoom = false;
    /**
     * When true, the page's section navigation hides every anchor section except the one it moves
     * to.
     */
    private boolean mPageSections = false;

    private int _popupDetailsIdCtr = 1;

    /**
     * Only stores the options; nothing is rendered until processLyrics is called.
     */
    public ChordProParser(Context c, boolean isLightTheme, boolean transposeToSharp, PrintSettingsLyricHelper printSettings, boolean pageSections, boolean useLegacyZoom) {
        mContext = c;
        mIsLight = isLightTheme;
        mPrintSettings = printSettings;
        mPageSections = pageSections;
        mTransposeToSharp = transposeToSharp;
        mUseLegacyZoom = useLegacyZoom;
        PopupList = new ArrayList<PopupDetails>();
    }

    /**
     * escapeHtml4 leaves the apostrophe unchanged, so it is turned into &#39; here. Much of the
     * generated markup uses single-quoted attributes, such as time='...' on pause markers.
     */
    private static String escapeHtml(String value) {
        // escapeHtml4 turns &, <, > and double quotes into entities. With apostrophes replaced as
        // well, the result fits inside element text and inside single- or double-quoted attributes
        // alike.
        return StringUtils.replace(StringEscapeUtils.escapeHtml4(value), "'", "&#39;");
    }


    /**
     * Shorthand with no prefix, used for comment lines.
     */
    private String GetDivLyricLine(String Line, String cssClass, PrintSettings ps) {
        return GetDivLyricLine(Line, cssClass, "", ps);
    }

    /**
     * Renders a directive's value as one styled div. Example: "{c: Play softly}" strips to "c:
     * Play softly", splits on ':' into "c" and " Play softly", and the second part is wrapped.
     * Only the text between the first and second ':' is shown, so "{c: Note: slow}" shows " Note".
     * A directive with no value, such as "{c:}", yields "" because split drops empty parts.
     */
    private String GetDivLyricLine(String Line, String cssClass, String forcePrepend, PrintSettings ps) {
        StringBuilder returnValue = new StringBuilder();
        Line = StringUtils.strip(Line);
        // stripStart and stripEnd take a set of characters, not a prefix. Any leading run of
        // backslash, '[' and '{' is removed, and likewise any trailing run of ']' and '}'.
        Line = StringUtils.stripStart(Line, "\\[{");
        Line = StringUtils.stripEnd(Line, "]}");
        String[] comment = StringUtils.split(Line, ':');
        if (comment.length >= 2) {
            String temp = escapeHtml(comment[1]);
            // forcePrepend is added after escaping, so it is inserted as markup; the capo case
            // passes "Capo ".
            temp = forcePrepend.concat(temp);
            String formatString = "<div class=\"" + cssClass
                    + "\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>";
            // The style slots are filled in order: display from Show, so a hidden element stays in
            // the page with display none; then size, weight, style and decoration. Background,
            // color and font family are written only when their setting is non-empty, so otherwise
            // the page defaults apply.
            formatString = String.format(formatString,
                    (ps.Show ? "block" : "none"), ps.FontSize, ps.IsBold ? "bold": "normal", ps.IsItalic ? "italic": "normal", ps.IsUnderlined ? "underline": "",
                    (ps.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;",ps.fontBackgroundColor)),
                    (ps.fontColor.isEmpty() ? "" : String.format("color:%s;", ps.fontColor)),
                    (ps.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.FontName)),
                    temp);
            returnValue.append(formatString);
            return returnValue.toString();
        }
        return "";
    }


    /**
     * inTab and inHighlight carry state from one line to the next in LyricsFormatted. processLyrics
     * resets only mAnchorCount, not these two.
     */
    boolean inTab = false;
    /**
     * Besides being set and cleared by marker text inside lyric segments, inHighlight is also read
     * by GetLyricSegment to choose its class and colors.
     */
    boolean inHighlight = false;
    /**
     * Lays out a chord-over-lyric line as a two-row table with one column per '[' segment, so each
     * chord sits above the text that follows it. Example: "[G]Hello [C]world" gives the segments
     * "G]Hello " and "C]world". The first column holds G over "Hello" plus a hidden '-' for the
     * trailing space; the second holds C over "world". Text before the first '[' becomes a column
     * with an empty chord cell. Chord divs carry the class chord, which is how the page script
     * finds and transposes them.
     */
    private String GetActualLyric(String Line, Boolean chordsVisible,
                                  Boolean lyricVisible, PrintSettingsLyricHelper ps) {
        StringBuilder returnValue = new StringBuilder();
        StringBuilder lyricLine = new StringBuilder("");
        returnValue.append("<table cellspacing='0' cellpadding='0'>");
        // An empty line still yields a table holding one non-breaking-space segment, which keeps
        // the line's height. LyricsFormatted only sends non-empty lines here, but a caller passing
        // "" gets this branch.
        if (Line.length() == 0) {
            String segment = GetLyricSegment("&nbsp;", "", chordsVisible, lyricVisible, ps);
            returnValue.append(segment);
        } else {
            // StringUtils.split merges adjacent separators and drops empty tokens. So "[G][C]"
            // gives "G]" and "C]", and a line starting with '[' has no empty leading part.
            String[] lyricSegments = StringUtils.split(Line, '[');
            StringBuilder chordLine = new StringBuilder("<tr>");
            StringBuilder SongLyricLine = new StringBuilder("<tr>");
            for (int i = 0; i < lyricSegments.length; i++) {
                String lyricSegmentTemp = lyricSegments[i];
                if (lyricSegmentTemp.length() != 0) {
                    String chord = "";
                    String lyricSegment = "";
                    String scale = "";
                    // A ploc of -1 means the segment has no ']'. The chord then stays empty, and
                    // substring(0) keeps the whole segment as lyric text.
                    int ploc = lyricSegmentTemp.indexOf("]");
                    if (ploc != -1) {
                        chord = lyricSegmentTemp.substring(0, ploc);
                    }
                    lyricSegment = lyricSegmentTemp.substring(ploc + 1);
                    // lyricLine gathers the raw lyric text of the whole line. Its only use is the
                    // check at the end that decides whether the lyric row is emitted.
                    lyricLine.append(lyricSegment);
                    // A chord at least as long as its lyric, or a chord over nothing but spaces,
                    // takes the raw segment's trailing spaces as hidden padding, so the column
                    // keeps the gap the source had. Example: "[Am]a [G]" gives "Am]a "; its lyric
                    // "a " has length 2, not longer than "Am", so one trailing space becomes one
                    // hidden '-'.
                    if ((chord.length() > 0 && lyricSegment.length() <= chord.length()) || isLyricAllSpaces(lyricSegment)) {
                        scale = getSpacesToAppend(lyricSegmentTemp);
                    }
                    chordLine.append("<td>");

                    if(chord.length() != 0)
                    {
                        chord = escapeHtml(chord);
                        if(scale.length()>0)
                        {
                            // The padding goes into a visible span after the trimmed chord name,
                            // and the hidden inner span still reserves its width. The page
                            // script's prepareChordForTranspose can split such content at the
                            // first "<span".
                            chord = String.format("%s<span style=\"visibility: visible;\">%s</span>", chord.trim(), scale);
                        }

                        String formatString = "<div class=\"chord\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>";
                        // chordsVisible switches the chord div between block and none, so hidden
                        // chords stay in the page and are still collected and transposed.
                        chordLine.append(String.format(formatString,
                                (chordsVisible ? "block" : "none"),
                                ps.songchords.FontSize,
                                ps.songchords.IsBold ? "bold": "normal",
                                ps.songchords.IsItalic ? "italic": "normal",
                                ps.songchords.IsUnderlined ? "underline": "",
                                (ps.songchords.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", ps.songchords.fontBackgroundColor)),
                                (ps.songchords.fontColor.isEmpty() ? "" : String.format("color:%s;", ps.songchords.fontColor)),
                                (ps.songchords.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.songchords.FontName)),
                                chord ));

                    }
                    // Every segment gets a chord cell, empty or not, so the chord and lyric
                    // columns line up one to one.
                    chordLine.append("</td>");

                    String prepend = "", append = "";
                    // Leading and trailing spaces become runs of hidden '-' because the lyric is
                    // trimmed when written below, and HTML would collapse plain spaces anyway. An
                    // all-spaces segment gets neither run.
                    if (!isLyricAllSpaces(lyricSegment)) {
                        prepend = getSpacesToPrepend(lyricSegment);
                        append = getSpacesToAppend(lyricSegment);
                    }
                    // Escaping comes before the highlight markers are replaced, so the span tags
                    // added next stay real markup. Braces are untouched by escaping, which is why
                    // the markers still match afterwards.
                    lyricSegment = escapeHtml(lyricSegment);
                    // While a highlight opened in an earlier segment or line is still active, this
                    // segment opens its own span. Each segment's span is closed at the segment's
                    // end below, so tags never cross table cells.
                    if (inHighlight)
                    {
                        if (mIsLight) {
                            lyricSegment = String.format("<span class='highlight' style='background-color:%s;color:%s;'>%s", ps.highlights.fontBackgroundColor, ps.highlights.fontColor, lyricSegment);
                        } else {
                            lyricSegment = String.format("<span class='highlight' style='background-color:%s;color:%s;'>%s", ps.highlights.fontBackgroundColor, ps.highlights.fontColor, lyricSegment);
                        }
                    }
                    // The long marker forms are rewritten to the short ones so that one check
                    // below handles both.
                    lyricSegment = StringUtils.replace(lyricSegment, "{start_of_highlight}", "{soh}");
                    lyricSegment = StringUtils.replace(lyricSegment, "{end_of_highlight}", "{eoh}");
                    // The start marker can sit anywhere in the segment. It is replaced in place by
                    // the opening span, and the flag stays set for later segments and lines.
                    if(StringUtils.contains(lyricSegment, "{soh"))
                    {
                        inHighlight = true;
                        if(mIsLight) {
                            lyricSegment = StringUtils.replace(lyricSegment, "{soh}", String.format("<span class='highlight' style='background-color:%s;color:%s;'>", ps.highlights.fontBackgroundColor, ps.highlights.fontColor));
                        } else {
                            lyricSegment = StringUtils.replace(lyricSegment, "{soh}", String.format("<span class='highlight' style='background-color:%s;color:%s;'>", ps.highlights.fontBackgroundColor, ps.highlights.fontColor));
                        }
                    }
                    // An end marker becomes the closing tag and clears the flag. Without one, an
                    // active highlight is closed at the end of this segment and reopened in the
                    // next. Example: lines "{soh}", "Hi" and "{eoh}" leave "Hi" wrapped in its own
                    // highlight span.
                    if(StringUtils.contains(lyricSegment, "{eoh"))
                    {
                        inHighlight = false;
                        lyricSegment = StringUtils.replace(lyricSegment, "{eoh}", "</span>");
                    }
                    else if(inHighlight)
                    {
                        lyricSegment = lyricSegment + "</span>";
                    }

                    // The class and colors here use the flag as it stands after this segment's
                    // markers. A segment that opens a highlight is marked, and one that ends it is
                    // not. While the highlight is on, the highlight colors replace the lyrictext
                    // colors even when those are empty.
                    SongLyricLine.append(String.format("<td><div class=\"lyricText %s\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s%s%s</div></td>",
                            (inHighlight ? "highlight": ""),
                            (lyricVisible ? "block" : "none"),
                            ps.lyrictext.FontSize,
                            ps.lyrictext.IsBold ? "bold" : "normal",
                            ps.lyrictext.IsItalic ? "italic" : "normal",
                            ps.lyrictext.IsUnderlined ? "underline" : "",
                            ((ps.lyrictext.fontBackgroundColor.isEmpty() && !inHighlight) ? "" : String.format("background-color:%s;", (inHighlight? ps.highlights.fontBackgroundColor : ps.lyrictext.fontBackgroundColor))),
                            ((ps.lyrictext.fontColor.isEmpty() && !inHighlight) ? "" : String.format("color:%s;", (inHighlight? ps.highlights.fontColor : ps.lyrictext.fontColor))),
                            (ps.lyrictext.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.lyrictext.FontName)),
                            prepend,
                            lyricSegment.trim(),
                            append));
                }
            }
            chordLine.append("</tr>");
            SongLyricLine.append("</tr>");
            returnValue.append(chordLine);
            // The lyric row is left out when the line's lyric text is empty or only spaces. So
            // "[G]  [C]" shows only the chord row, with G padded by "--".
            if (lyricLine.toString().length() > 0 && !isLyricAllSpaces(lyricLine.toString())) {
                returnValue.append(SongLyricLine);
            }
        }
        returnValue.append("</table>");
        return returnValue.toString();
    }

    /**
     * Renders one chord and text pair as stacked divs rather than table cells. The lyric text is
     * inserted as given, so callers pass text that is already escaped or is markup, such as
     * "&nbsp;". The chord div appears only for a non-empty chord. The lyric div takes its
     * highlight class and colors from the current inHighlight.
     */
    private String GetLyricSegment(String lyricSegment, String Chord, Boolean chordsVisible, Boolean lyricVisible, PrintSettingsLyricHelper ps) {
        StringBuilder returnValue = new StringBuilder();
        returnValue.append("<div class=\"lyricSegment\">");
        if(Chord.length()!=0)
        {
            String formatString = "<div class=\"chord\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>";
            returnValue.append(String.format(formatString,
                            (chordsVisible ? "block" : "none"),
                            ps.songchords.FontSize, ps.songchords.IsBold ? "bold": "normal", ps.songchords.IsItalic ? "italic": "normal", ps.songchords.IsUnderlined ? "underline": "",
                            (ps.songchords.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", ps.songchords.fontBackgroundColor)),
                            (ps.songchords.fontColor.isEmpty() ? "" : String.format("color:%s;", ps.songchords.fontColor)),
                            (ps.songchords.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.songchords.FontName)),
                            Chord)
            );
        }

        returnValue.append(String.format("<div class=\"lyricText %s\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">"
                                +   "%s"
                                    +"</div>"
                        ,
                                (inHighlight? "highlight": ""),
                                (lyricVisible ? "block" : "none"),
                                ps.lyrictext.FontSize, ps.lyrictext.IsBold ? "bold": "normal",
                                ps.lyrictext.IsItalic ? "italic": "normal",
                                ps.lyrictext.IsUnderlined ? "underline": "",
                                (ps.lyrictext.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", (inHighlight? ps.highlights.fontBackgroundColor : ps.lyrictext.fontBackgroundColor))),
                                ((ps.lyrictext.fontColor.isEmpty() && !inHighlight) ? "" : String.format("color:%s;", (inHighlight? ps.highlights.fontColor : ps.lyrictext.fontColor))),
                                (ps.lyrictext.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.lyrictext.FontName)),
                                lyricSegment)
        );
        returnValue.append("</div>");
        return returnValue.toString();
    }

    /**
     * Shows the whole label, so "[Verse 1]" becomes "Verse 1". Unlike GetDivLyricLine, it does not
     * split on ':'.
     */
    private String GetSongPartLyricLine(String songPart, PrintSettingsLyricHelper ps, Boolean isInHighlight) {
        StringBuilder returnValue = new StringBuilder();
        songPart = StringUtils.strip(songPart);
        songPart = StringUtils.stripStart(songPart, "\\[{");
        songPart = StringUtils.stripEnd(songPart, "]}");
        // Escaping runs after the brackets are stripped, so other markup characters in the label
        // are shown as text.
        songPart = escapeHtml(songPart);
        // The label is a span but has display block, so it takes its own line; songpart.Show
        // decides whether it is visible.
        returnValue.append(String.format("<span class=\"songPart\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</span>",
                (ps.songpart.Show ? "block" : "none"),
                ps.songpart.FontSize, ps.songpart.IsBold ? "bold": "normal", ps.songpart.IsItalic ? "italic": "normal", ps.songpart.IsUnderlined ? "underline": "",
                (ps.songpart.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", ps.songpart.fontBackgroundColor)),
                (ps.songpart.fontColor.isEmpty() ? "" : String.format("color:%s;", ps.songpart.fontColor)),
                (ps.songpart.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.songpart.FontName)),
                songPart));
        return returnValue.toString();
    }

    /**
     * Walks the lyric lines once, switching on the kind TestForSongPart returns, and appends
     * markup to one builder. Key and tempo are collected along the way and written at the end in a
     * box pinned to the top right. Sections are wrapped in anchor divs numbered by mAnchorCount so
     * the page can move between them. Example: "[Verse 1]", "[G]Hi" and "{soc}" open anchor1 with
     * a Verse 1 label and the chord table, then close it and open anchor2 holding the chorus box.
     */
    private String LyricsFormatted(String songTitle, String lyrics,
            Boolean titleVisible, Boolean lyricVisible, Boolean chordsVisible,
            Boolean keyVisible, Boolean tempoVisible, PrintSettingsLyricHelper ps) {

        StringBuilder returnValue = new StringBuilder();
        // Splitting on an optional \r before \n accepts both Windows and Unix line endings. A
        // trailing newline adds no empty last line, because String.split drops trailing empty
        // strings.
        String[] lines = lyrics.split("\\r?\\n");
        // Empty text gets a "No Lyrics" placeholder and returns early, with no anchors and no key
        // and tempo box.
        if (lyrics.length() == 0) {
            returnValue.append("<div><span>No Lyrics</span></div>");
            returnValue.append("</div>");
            return returnValue.toString();
        }
        String key = "";
        String tempo = "";
        for (int i = 0; i < lines.length; i++) {
            ChoproEnum songLayout;
            String currentLine = lines[i];
            songLayout = TestForSongPart(currentLine);
            switch (songLayout) {
                case songpart:
                    // Inside a tab block no anchor is opened, so the pre element is not split
                    // across anchor divs; the label is still written.
                    if(!inTab)
                    {
                        // Anchor numbers start at 1, so a count above 1 means an earlier anchor
                        // div is still open, and it is closed first. This keeps anchors from
                        // nesting.
                        if (mAnchorCount > 1) {
                            returnValue.append("</div>");
                        }
                        // Locale.ENGLISH keeps the digits ASCII, so the ids match the page
                        // script's lookup of 'anchor' followed by a number.
                        returnValue.append(String.format(Locale.ENGLISH, "<div id='anchor%d' class='anchor'>", mAnchorCount++));
                    }

                    returnValue.append(GetSongPartLyricLine(currentLine, ps, inHighlight));
                    break;


                // Chord definitions, notes and non-printing directives produce no output.
                case chordgrid:
                    break;


                case note:
                    break;

                case noprintcomment:
                    break;

                case key:
                    // "{key: G}" is trimmed to "{key: G", loses the "{key:" prefix and keeps " G",
                    // which is trimmed and escaped. A later key line replaces an earlier one.
                    String songkey = StringUtils.removeStart(StringUtils.removeEnd(StringUtils.trim(currentLine), "}"), "{key:");
                    if (!songkey.isEmpty()) {
                        key = escapeHtml(songkey.trim());
                    }
                    break;

                case tempo:
                    // Tempo is read only when it will be shown. The stored text is the tempo label
                    // from resources, a space and the escaped value; a later tempo line replaces
                    // an earlier one.
                    if (tempoVisible)
                    {
                        String songtempo = StringUtils.removeStart(StringUtils.removeEnd(StringUtils.trim(currentLine), "}"), "{tempo:");
                        tempo = String.format("%s %s", mContext.getString(R.string.tempo), escapeHtml(songtempo));
                    }
                    break;

                    case pause:
                        // "{pause: 5}" becomes "5". The div is empty and only carries the time for
                        // the page's scrollWindow function, which reads it when the div reaches
                        // the top of the view.
                        String time = StringUtils.trim(currentLine);
                        time = StringUtils.removeEnd(time, "}").trim();
                        time = StringUtils.removeStart(time, "{pause:");
                        time = time.trim();
                        returnValue.append(String.format("<div class='pause' time='%s'></div>", escapeHtml(time)));
                        break;

                case title:
                    // Both the "{title:" and "{t:" prefixes are removed, and only one of them can
                    // match. A title with no text writes nothing.
                    currentLine = StringUtils.removeEnd(StringUtils.trim(currentLine), "}");
                    currentLine = StringUtils.removeStart(currentLine, "{title:");
                    currentLine = StringUtils.removeStart(currentLine, "{t:");
                    currentLine = escapeHtml(currentLine);
                    if (!currentLine.isEmpty()) {
                        if (titleVisible) {
                            // A title outside a tab opens a new anchor div and takes the next
                            // number.
                            if (!inTab) {
                                returnValue.append(String.format(Locale.ENGLISH, "<div id='anchor%d' class='anchor'>", mAnchorCount++));
                            }
                            // The title header is styled from songtitle. Underline is passed as a
                            // complete declaration rather than through a text-decoration slot, so
                            // it is left out entirely when off.
                            String formatString = "<div class=\"lyricsHeader\" id='anchor1' class='anchor' " +
                                    "style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;%s%s%s%s\">" +
                                    "%s" +
                                    "</div>";
                            returnValue.append(String.format(formatString,
                                    (ps.songtitle.Show ? "block" : "none"),
                                    ps.songtitle.FontSize,
                                    ps.songtitle.IsBold ? "bold" : "normal",
                                    ps.songtitle.IsItalic ? "italic" : "normal",
                                    (ps.songtitle.IsUnderlined ? "text-decoration:underline;" : ""),
                                    (ps.songtitle.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", ps.songtitle.fontBackgroundColor)),
                                    (ps.songtitle.fontColor.isEmpty() ? "" : String.format("color:%s;", ps.songtitle.fontColor)),
                                    (ps.songtitle.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.songtitle.FontName)),
                                    currentLine));
                        }
                    }

                    break;

                case subtitle:
                    // All three subtitle prefixes are removed in turn. Subtitles follow
                    // titleVisible and songSubTitle.Show, and they open no anchor.
                    currentLine = StringUtils.removeEnd(StringUtils.trim(currentLine),"}");
                    currentLine = StringUtils.removeStart(currentLine, "{subtitle:");
                    currentLine = StringUtils.removeStart(currentLine, "{su:");
                    currentLine = StringUtils.removeStart(currentLine, "{st:");
                    currentLine = escapeHtml(currentLine);
                    if(!currentLine.isEmpty())
                    {
                        if(titleVisible)
                        {
                            String formatString = "<div class=\"lyricsSubTitle\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">%s</div>";
                            returnValue.append(String.format(formatString,
                                    (ps.songSubTitle.Show ? "block" : "none"),
                                    ps.songSubTitle.FontSize, ps.songSubTitle.IsBold ? "bold": "normal", ps.songSubTitle.IsItalic ? "italic": "normal", ps.songSubTitle.IsUnderlined ? "underline": "",
                                    (ps.songSubTitle.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", ps.songSubTitle.fontBackgroundColor)),
                                    (ps.songSubTitle.fontColor.isEmpty() ? "" : String.format("color:%s;", ps.songSubTitle.fontColor)),
                                    (ps.songSubTitle.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.songSubTitle.FontName)),
                                    currentLine));
                        }
                    }
                    break;

                case startofchorus:

                    // Anchor handling is the same as for a song part label, so each chorus starts
                    // its own section.
                    if(!inTab) {
                        if (mAnchorCount > 1) {
                            returnValue.append("</div>");
                        }
                        returnValue.append(String.format(Locale.ENGLISH, "<div id='anchor%d' class='anchor'>", mAnchorCount++));
                    }

                    // The chorus box has a left border in the theme's text color. It stays open
                    // until the end-of-chorus line, which writes only the closing tag, and the box
                    // starts with a "Chorus" label.
                    if(mIsLight)
                        returnValue.append("<div class='chorus' style='padding:5px; margin: 15px;border-left: black 1px solid;'>");
                    else
                        returnValue.append("<div class='chorus' style='padding:5px; margin: 15px;border-left: white 1px solid;'>");

                    returnValue.append(GetSongPartLyricLine("Chorus", ps, inHighlight));
                    break;

                case endofchorus:
                    returnValue.append("</div>");
                    break;

                case startoftab:
                    // Opens a pre block that keeps the tab's spacing, styled from tablatureText.
                    // It stays open until the end-of-tab line, and inTab makes the lines in
                    // between render as raw text.
                    String formatString = "<pre class=\"tab\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">";
                    returnValue.append(String.format(formatString,
                            (ps.tablatureText.Show ? "block" : "none"),
                            ps.tablatureText.FontSize, ps.tablatureText.IsBold ? "bold": "normal", ps.tablatureText.IsItalic ? "italic": "normal", ps.tablatureText.IsUnderlined ? "underline": "",
                            (ps.tablatureText.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", ps.tablatureText.fontBackgroundColor)),
                            (ps.tablatureText.fontColor.isEmpty() ? "" : String.format("color:%s;", ps.tablatureText.fontColor)),
                            (ps.tablatureText.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.tablatureText.FontName))
                         ));
                    inTab = true;
                    break;

                case endoftab:
                    // Closes the pre block and ends tab mode, so later lines are laid out as chord
                    // tables again.
                    returnValue.append("</pre>");
                    inTab = false;


                case comment:
                    // Comment lines use the comments style group and the comment class.
                    String temp = GetDivLyricLine(currentLine, "comment", ps.comments);
                    returnValue.append(temp);
                    break;

                case capo:
                    // The capo value uses chord styling and is prefixed with "Capo ", so "{capo:
                    // 3}" shows "Capo  3".
                    temp = GetDivLyricLine(currentLine, "capo", "Capo ", ps.songchords);
                    returnValue.append(temp);
                    break;
                case none:
                // Plain lyric lines arrive here, and so do kinds without a case of their own, such
                // as the highlight start and end lines. GetActualLyric then handles those through
                // its marker replacement.
                default:

                    // Outside a tab, a non-empty line becomes a chord table and an empty one
                    // becomes a line break.
                    if (!inTab) {
                        if (currentLine.length() != 0) {
                            String formatted = GetActualLyric(currentLine, chordsVisible, lyricVisible, ps);
                            returnValue.append(formatted);
                        } else {
                            returnValue.append("<br/>");
                        }
                    } else {
                        // Inside a tab, chords stay inline in the monospaced text. The escaped
                        // line has each '[' replaced by an opening chord span and each ']' by its
                        // closing tag, so "[G]---3" shows G in chord style followed by the dashes.
                        // Those spans carry the class chord, so the page script transposes them
                        // too.
                        String formatStringInner = "<span class=\"chord\" style=\"display:%s;font-size:%s;font-weight:%s;font-style:%s;text-decoration:%s;%s%s%s\">";
                        formatStringInner = String.format(formatStringInner,
                                (chordsVisible ? "inline" : "none"),
                                ps.songchords.FontSize,
                                ps.songchords.IsBold ? "bold": "normal",
                                ps.songchords.IsItalic ? "italic": "normal",
                                ps.songchords.IsUnderlined ? "underline": "",
                                (ps.songchords.fontBackgroundColor.isEmpty() ? "" : String.format("background-color:%s;", ps.songchords.fontBackgroundColor)),
                                (ps.songchords.fontColor.isEmpty() ? "" : String.format("color:%s;", ps.songchords.fontColor)),
                                (ps.songchords.FontName.isEmpty() ? "" : String.format("font-family:%s;", ps.songchords.FontName)));
                        currentLine = escapeHtml(currentLine);
                        currentLine = StringUtils.replace(currentLine, "[", formatStringInner);
                        currentLine = StringUtils.replace(currentLine, "]", "</span>");
                        returnValue.append(currentLine);
                        returnValue.append("<br/>");
                    }
                    break;
            }

        }

        // The key and tempo box is positioned absolutely at the top right of the page. Each entry
        // is written only when a value was found and its visibility flag is set.
        StringBuilder keyAndTempo = new StringBuilder();
        keyAndTempo.append("<div style='position:absolute;top:0;right:0'>");
        if (!key.isEmpty() && keyVisible) {
            keyAndTempo.append(String.format("<div style='font-weight:bold'><span>%s&nbsp;<span><span class=\"chord\">%s<span></div>", mContext.getString(R.string.keyof), key));
        }

        if (!tempo.isEmpty() && tempoVisible) {
            keyAndTempo.append("<div style='font-weight:bold'>"+tempo+"</div>");
        }
        returnValue.append(keyAndTempo.append("</div>"));

        if (returnValue.length() == 0) {
            returnValue.append(GetLyricSegment(escapeHtml(lyrics), "", chordsVisible, lyricVisible, ps));
        }
        // Closes the last anchor div if any was opened, which keeps every anchor div balanced.
        if (mAnchorCount > 1) {
            returnValue.append("</div>");
        }
        return returnValue.toString();
    }

    /**
     * Classifies a line by its first characters. A line that does not start with '{' or '[' after
     * trimming is a plain lyric line. Otherwise one leading '{' and then one leading '[' are
     * removed, and the rest is tested against directive and section-name prefixes, ignoring case
     * and in order, where the first match wins. Examples: "{soc}" is startofchorus, "[Verse 1]" is
     * songpart, "{c: Intro}" is comment, "[G]Hello" is none.
     */
    private ChoproEnum TestForSongPart(String Line) {
        boolean startsWithBracket;
        boolean startsWithBrace;

        Line = Line.trim();
        startsWithBrace = StringUtils.startsWith(Line, "{");
        startsWithBracket = StringUtils.startsWith(Line, "[");

        if(!startsWithBracket && !startsWithBrace)
            return ChoproEnum.none;

        Line = StringUtils.removeStart(Line, "{");
        Line = StringUtils.removeStart(Line, "[");

        // Only prefixes are compared, so anything after the name, such as a colon and value or the
        // closing brace, does not affect the result.
        if (StringUtils.startsWithIgnoreCase(Line, "soc")) {
            return ChoproEnum.startofchorus;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "eoc")) {
            return ChoproEnum.endofchorus;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "start_of_chorus")) {
            return ChoproEnum.startofchorus;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "end_of_chorus")) {
            return ChoproEnum.endofchorus;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "soh")) {
            return ChoproEnum.startofhighlight;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "eoh")) {
            return ChoproEnum.endofhighlight;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "start_of_highlight")) {
            return ChoproEnum.startofhighlight;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "end_of_highlight")) {
            return ChoproEnum.endofhighlight;
        }

        // capo is tested before the "c:" comment check; the comment check needs its colon, so the
        // two never clash.
        if (StringUtils.startsWithIgnoreCase(Line, "capo")) {
            return ChoproEnum.capo;
        }

        // Document and audio directives, and a '#' right after the brace or bracket, mark lines
        // that are never printed.
        if (StringUtils.startsWithIgnoreCase(Line, "document")) {
            return ChoproEnum.noprintcomment;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "audio")) {
            return ChoproEnum.noprintcomment;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "#")) {
            return ChoproEnum.noprintcomment;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "t:")) {
            return ChoproEnum.title;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "title:")) {
            return ChoproEnum.title;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "subtitle:")) {
            return ChoproEnum.subtitle;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "su:")) {
            return ChoproEnum.subtitle;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "define:")) {
            return ChoproEnum.chordgrid;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "st:")) {
            return ChoproEnum.subtitle;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "sot")) {
            return ChoproEnum.startoftab;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "eot")) {
            return ChoproEnum.endoftab;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "start_of_tab")) {
            return ChoproEnum.startoftab;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "end_of_tab")) {
            return ChoproEnum.endoftab;
        }

        // Because "c:" needs its colon, a label such as "[Chorus]" is not taken as a comment and
        // reaches the chorus check further down.
        if (StringUtils.startsWithIgnoreCase(Line, "c:")) {
            return ChoproEnum.comment;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "comment:")) {
            return ChoproEnum.comment;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "key:")) {
            return ChoproEnum.key;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "tempo:")) {
            return ChoproEnum.tempo;
        }

        // Section labels from here on become songpart and are rendered as headed, anchored
        // sections, such as "[Bridge]" or "{Intro}".
        if (StringUtils.startsWithIgnoreCase(Line, "chorus")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "outro")) {
            return ChoproEnum.songpart;
        }

        // Anything starting with "note", such as "[Notes]", is classed as a note and produces no
        // output.
        if (StringUtils.startsWithIgnoreCase(Line, "note")) {
            return ChoproEnum.note;
        }


        if (StringUtils.startsWithIgnoreCase(Line, "prechorus")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "verse")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "repeat")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "refrain")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "pre-chorus")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "bridge")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "climb")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "coda")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "solo")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "keyboard")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "guitar")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "bass")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "drum")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "horn")) {
            return ChoproEnum.songpart;
        }


        if (StringUtils.startsWithIgnoreCase(Line, "Instrumental")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "Interlude")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "intro")) {
            return ChoproEnum.songpart;
        }

        // Pause lines carry a time that the page's scrolling script reads.
        if (StringUtils.startsWithIgnoreCase(Line, "pause")) {
            return ChoproEnum.pause;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "steel")) {
            return ChoproEnum.songpart;
        }

        if (StringUtils.startsWithIgnoreCase(Line, "ending")) {
            return ChoproEnum.songpart;
        }

        // an unknown bracketed line is a chord line, an unknown directive is not printed
        if(startsWithBracket)
        {
            return ChoproEnum.none;
        }

        return ChoproEnum.noprintcomment;
    }


    /**
     * Maps a zoom list position to a CSS percentage. Positions 1 to 6 give 40% to 90% in steps of
     * 10, and 8 to 27 give 110% to 300%. Any other position, including 0 and 7, keeps 100%.
     * Example: position 12 gives "150%".
     */
    public static String getZoomPercentageValueFrom(int selectedItemPosition) {
        String scale = "100%";
        switch (selectedItemPosition) {
            case 1:
                scale = "40%";
                break;
            case 2:
                scale = "50%";
                break;
            case 3:
                scale = "60%";
                break;
            case 4:
                scale = "70%";
                break;
            case 5:
                scale = "80%";
                break;
            case 6:
                scale = "90%";
                break;
            case 8:
                scale = "110%";
                break;
            case 9:
                scale = "120%";
                break;
            case 10:
                scale = "130%";
                break;
            case 11:
                scale = "140%";
                break;
            case 12:
                scale = "150%";
                break;
            case 13:
                scale = "160%";
                break;
            case 14:
                scale = "170%";
                break;
            case 15:
                scale = "180%";
                break;
            case 16:
                scale = "190%";
                break;
            case 17:
                scale = "200%";
                break;
            case 18:
                scale = "210%";
                break;
            case 19:
                scale = "220%";
                break;
            case 20:
                scale = "230%";
                break;
            case 21:
                scale = "240%";
                break;
            case 22:
                scale = "250%";
                break;
            case 23:
                scale = "260%";
                break;
            case 24:
                scale = "270%";
                break;
            case 25:
                scale = "280%";
                break;
            case 26:
                scale = "290%";
                break;
            case 27:
                scale = "300%";
                break;
        }
        return scale;
    }

    /**
     * Same mapping as getZoomPercentageValueFrom, but as a scale factor string; position 12 gives
     * "1.5" and unmatched positions give "1.0". processLyrics casts the song's long scale to int
     * and uses the result for the viewport initial-scale and the changeViewScale call.
     */
    public static String getZoomValueFrom(int selectedItemPosition) {
        String scale = "1.0";
        switch (selectedItemPosition) {
            case 1:
                scale = "0.4";
                break;
            case 2:
                scale = "0.5";
                break;
            case 3:
                scale = "0.6";
                break;
            case 4:
                scale = "0.7";
                break;
            case 5:
                scale = "0.8";
                break;
            case 6:
                scale = "0.9";
                break;
            case 8:
                scale = "1.1";
                break;
            case 9:
                scale = "1.2";
                break;
            case 10:
                scale = "1.3";
                break;
            case 11:
                scale = "1.4";
                break;
            case 12:
                scale = "1.5";
                break;
            case 13:
                scale = "1.6";
                break;
            case 14:
                scale = "1.7";
                break;
            case 15:
                scale = "1.8";
                break;
            case 16:
                scale = "1.9";
                break;
            case 17:
                scale = "2.0";
                break;
            case 18:
                scale = "2.1";
                break;
            case 19:
                scale = "2.2";
                break;
            case 20:
                scale = "2.3";
                break;
            case 21:
                scale = "2.4";
                break;
            case 22:
                scale = "2.5";
                break;
            case 23:
                scale = "2.6";
                break;
            case 24:
                scale = "2.7";
                break;
            case 25:
                scale = "2.8";
                break;
            case 26:
                scale = "2.9";
                break;
            case 27:
                scale = "3.0";
                break;

        }
        return scale;
    }

    /**
     * Counts trailing spaces and returns that many '-' inside a hidden span, which reserves their
     * width once the text is trimmed. Index 0 is never examined, so " " alone gives "", while "a
     * " gives "--". It returns "" when there are no trailing spaces.
     */
    String getSpacesToAppend(String value)
    {
        String returnvalue = "";
        StringBuilder scale = new StringBuilder();
        for(int index= value.length()-1; index>0; index--)
        {
            if(value.charAt(index) == ' ')
            {
                scale.append("-");
            }
            else
            {
                break;
            }
        }
        if(scale.length() > 0) {
            returnvalue = String.format("<span style='visibility: hidden;'>%s</span>", scale.toString());
        }
        return returnvalue;
    }

    /**
     * Counts leading spaces from index 0 up to the first other character and returns that many '-'
     * in a hidden span; "  go" gives "--", and text with no leading space gives "".
     */
    String getSpacesToPrepend(String value)
    {
        String returnvalue = "";
        StringBuilder scale = new StringBuilder("");
        for(int index= 0; index < value.length(); index++)
        {
            if(value.charAt(index) == ' ')
            {
                scale.append("-");
            }
            else
            {
                break;
            }
        }
        if(scale.length()>0)
        {
            returnvalue = String.format("<span style='visibility: hidden;'>%s</span>", scale.toString());
        }

        return returnvalue;
    }

    /**
     * Returns true for an empty string. Only the plain space character counts, so a tab or
     * non-breaking space makes the result false.
     */
    Boolean isLyricAllSpaces(String value)
    {
        for(int index= 0; index < value.length(); index++)
        {
            if(value.charAt(index) != ' ')
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the full HTML page: a head with the fonts and scripts, then the body with the lyrics,
     * then the initChords call. The transpose amount and the zoom come from the song, while
     * showKey and showTempo are applied in LyricsFormatted.
     */
    public StringBuilder processLyrics(Song song,
                                       Boolean showTitles, Boolean showLyrics,
                                       Boolean showChords, Boolean showKey,
                                       Boolean showTempo,
                                       int devicewidth) {
        // Anchor numbering restarts for each page. inTab and inHighlight are not reset here and
        // keep whatever the previous page left.
        mAnchorCount = 1;
        StringBuilder returnValue = new StringBuilder();

        // transpose is a semitone offset for the page script, and lyricsScale is a zoom list
        // position for getZoomValueFrom.
        long transpose = song.getTranspose();
        long lyricsScale = song.getLyricsScale();

        String isSharp = mTransposeToSharp ? "true" : "false";
        // The page's convert transposes every chord that initChords collected. Each root letter
        // maps to a semitone (C is 0 up to B at 11, with H also 11); '#' adds 1 and 'b' subtracts
        // 1. The offset is added and wrapped into 0 to 11, and the root is respelled per isSharp
        // while the rest is kept. Example: "F#m" up 2 gives 6+2=8, so "G#m" or "Abm"; "C/E" down 1
        // gives "B/D#" or "B/Eb". An offset of 0 keeps each chord's text.
        String onloadDetails = "convert(\""+String.format(Locale.ENGLISH,"%d", transpose)+"\","+isSharp+");";

        // With non-legacy zoom the scale is applied again by script on load, in addition to the
        // viewport meta tag set below.
        if (!mUseLegacyZoom) {
            onloadDetails += "changeViewScale(\"" + getZoomValueFrom((int) lyricsScale) + "\"," + devicewidth + ");";
        }

        String bodyDetails;
        // Scrolling calls scrollWindow, which checks the pause markers. The dark theme adds a
        // black background and white text on the body.
        if (mIsLight) {
            bodyDetails = "<body onScroll='scrollWindow()' onload='" + onloadDetails + "'><div id=\"container\">";
        } else {
            bodyDetails = "<body onScroll='scrollWindow()' onload='" + onloadDetails + "' bgcolor=\"#000000\" text=\"white\" ><div id=\"container\">";
        }

        // addedJS is a format string whose three %s slots receive hideNonVisibleSections calls
        // when section paging is on, so any literal '%' added to this script would need doubling.
        // anchorNum starts at 1. goToAnchor scrolls to the next anchor if it exists. goBackAnchor
        // scrolls to the previous one, and on reaching anchor1 with paging on it shows all
        // sections again through hideNonVisibleSections(null).
        String addedJS = String.format("var anchorNum = 1;" +
                        "function hideNonVisibleSections(anchorToShow) {" +
                        "    var elements = document.getElementsByClassName('anchor');" +
                        "    for (var i = 0; i < elements.length; i++) {" +
                        "        if (anchorToShow === null || elements[i].id === anchorToShow.id) {" +
                        "            elements[i].style.display = 'block';" +
                        "        } else {" +
                        "            elements[i].style.display = 'none';" +
                        "        }" +
                        "    }" +
                        "}" +
                        "function recalculateWidth() { " +
                        "\t\tvar innerWidth = 0;" +
                        "\t\tvar text_reflow = function () {" +
                        "\t\t\tif (window.innerWidth != innerWidth) {" +
                        "\t\t\t\tinnerWidth = window.innerWidth; " +
                        "\t\t\t\tdocument.getElementsByTagName('body')[0].style.width = innerWidth+'px';" +
                        "\t\t\t}" +
                        "\t\t};" +
                        "\t\ttext_reflow();" +
                        "\t\tsetInterval(text_reflow, 500);" +
                        "}" +
                        "function goToAnchor() {" +
                        "    var anchor = document.getElementById('anchor' + (anchorNum + 1));" +
                        "    if (anchor) {" +
                        "        %s" +
                        "        anchorNum++;" +
                        "        anchor.scrollIntoView();" +
                        "    }" +
                        "}" +
                        "function goBackAnchor() {" +
                        "    var anchor = document.getElementById('anchor' + (anchorNum - 1));" +
                        "    if ((anchorNum - 1) > 1) {" +
                        "        if (anchor) {" +
                        "            %s" +
                        "            anchorNum--;" +
                        "            anchor.scrollIntoView();" +
                        "        }" +
                        "    }" +
                        "    else if ((anchorNum - 1) === 1) {" +
                        "        anchorNum--;" +
                        "        anchor.scrollIntoView();" +
                        "        %s" +
                        "    } " +
                        "}",
                mPageSections ? "hideNonVisibleSections(anchor);" : "",
                mPageSections ? "hideNonVisibleSections(anchor);" : "",
                mPageSections ? "hideNonVisibleSections(null);" : "");

        // The legacy viewport allows zooming up to 5. The other viewport fixes the initial scale
        // from the song and turns user scaling off.
        String metaDataAddendum;
        if (mUseLegacyZoom)
        {
            metaDataAddendum ="<meta content=\"width=device-width,initial-scale=1.0,maximum-scale=5,minimum-scale=0\" name=\"viewport\" />";
        }
        else
        {
            metaDataAddendum = "<meta content=\"width=device-width,user-scalable=no,initial-scale=" + getZoomValueFrom((int) lyricsScale) + "\" name=\"viewport\" />";
        }

        // The head's @font-face rules map the Arial, Times New Roman, Verdana and Lucida Console
        // family names to font files in the app's assets, including bold and italic faces, so
        // FontName settings resolve on the page. The script then defines setters that change one
        // style property on every element of a class, changeViewScale, the chord transposer,
        // initChords, convert, getOffset and scrollWindow, followed by addedJS.
        returnValue.append("<html><head><title>Mobile Website</title>" + metaDataAddendum +
                "<style>* {   -webkit-user-select: none;}@font-face {    font-family: \"Lucida Console\";    src: url('file:///android_asset/fonts/LUCON.TTF');}@font-face {    font-family: Arial;    src: url('file:///android_asset/fonts/ARIAL.TTF');}@font-face {    font-family: Arial;    src: url('file:///android_asset/fonts/ARIALBD.TTF');    font-weight: bold;}@font-face {    font-family: Arial;    src: url('file:///android_asset/fonts/ARIALI.TTF');    font-style: italic;}@font-face {    font-family: Arial;    src: url('file:///android_asset/fonts/ARIALBI.TTF');    font-weight: bold;    font-style: italic;}@font-face {    font-family: Times New Roman;    src: url('file:///android_asset/fonts/TIMES.TTF');}@font-face {    font-family: Times New Roman;    src: url('file:///android_asset/fonts/TIMESBD.TTF');    font-weight: bold;}@font-face {    font-family: Times New Roman;    src: url('file:///android_asset/fonts/TIMESI.TTF');    font-style: italic;}@font-face {    font-family: Times New Roman;    src: url('file:///android_asset/fonts/TIMESBI.TTF');    font-weight: bold;    font-style: italic;}@font-face {    font-family: Verdana;    src: url('file:///android_asset/fonts/VERDANA.TTF');}@font-face {    font-family: Verdana;    src: url('file:///android_asset/fonts/VERDANAB.TTF');    font-weight: bold;}@font-face {    font-family: Verdana;    src: url('file:///android_asset/fonts/VERDANAI.TTF');    font-style: italic;}@font-face {    font-family: Verdana;    src: url('file:///android_asset/fonts/VERDANAZ.TTF');    font-weight: bold;    font-style: italic;}#container{width:100%;overflow: auto;}td { padding-top:2px;  padding-bottom:2px;}</style><script>function changeColorOfElements(className, color) {" +
                "\tvar elements = document.getElementsByClassName(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.color=color; " +
                "\t}" +
                "\t}" +
                "function changeFontName(className, fontName) {" +
                "\tvar elements = document.getElementsByClassName(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.fontFamily=fontName; " +
                "\t}" +
                "\t}" +
                "function changeBackGroundColorOfElements(className, color) {" +
                "\tvar elements = document.getElementsByClassName(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.backgroundColor=color; " +
                "\t}" +
                "\t}" +
                "function changeFontSize(className, size) {" +
                "\tvar elements = document.getElementsByClassName(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.fontSize=size; " +
                "\t}" +
                "\t}" +
                "function changeFontWeight(className,isBold,isItalic) {" +
                "\tvar elements = document.getElementsByClassName" +
                "\t(className);" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\telements[i].style.fontWeight='normal'; " +
                "\t\t\telements[i].style.fontStyle='normal'; " +
                "\t\t}" +
                "\t \tif(isBold != true && isItalic != true)" +
                "\t\treturn;" +
                "\tfor (var i = 0; i < elements.length; i++) {" +
                "\t\tif(isBold == true)" +
                "\t\t\telements[i].style.fontWeight='bold';" +
                "\t\tif(isItalic == true)" +
                "\t\t\telements[i].style.fontStyle='italic';" +
                "\t\t}" +
                "}" +
                "function changeViewScale(scale, deviceWidth) {" +
                "\tdocument.querySelector('meta[name=viewport]').setAttribute(" +
                "          'content', " +

                "          'width=200px, initial-scale='+ scale +', user-scalable=no');" +

                "}" +


                "function chord(c, element){" +
                "\tthis.v = null;" +
                "\tthis.originalValue = c.replace(/&nbsp;/g,' ');" +
                    "\tthis.element = element;" +
                    "\tthis.bound = function bound(i){" +
                        "\t\tif (i==null)" +
                        "\t\t\ti = 0;" +
                        "\t\twhile(i>11)" +
                        "\t\t\ti-=12;" +
                        "\t\twhile(i<0)" +
                        "\t\t\ti+=12;" +
                        "\t\treturn i;" +
                    "\t};" +
                    "\tthis.getValue = function(i, g){" +
                        "\t\tvar o = null;" +
                        "\t\tswitch(i.charAt(0)){" +
                            "\t\t\tcase 'C':" +
                            "\t\t\t\to = 0; break;" +
                            "\t\t\tcase 'D':" +
                            "\t\t\t\to = 2; break;" +
                            "\t\t\tcase 'E':" +
                            "\t\t\t\to = 4; break;" +
                            "\t\t\tcase 'F':" +
                            "\t\t\t\to = 5; break;" +
                            "\t\t\tcase 'G':" +
                            "\t\t\t\to = 7; break;" +
                            "\t\t\tcase 'A':" +
                            "\t\t\t\to = 9; break;" +
                            "\t\t\tcase 'H':" +
                            "\t\t\t\to = 11;" +
                            "\t\t\t\tbreak;" +
                            "\t\t\tcase 'B':" +
                            "\t\t\t\to = 11;" +
                            "\t\t\t\tbreak;" +
                         "         default:" +
                         "             o = -999;" +
                         "             break;" +
                        "\t\t}" +
                        "\t\tswitch(i.charAt(1)){" +
                            "\t\t\tcase '#':" +
                            "\t\t\t\to+=1; break;" +
                            "\t\t\tcase 'b':" +
                            "\t\t\t\to-=1; break;" +
                        "\t\t}" +
                        "\t\treturn o;" +
                    "\t};" +
                    "\tthis.getChordRoot = function(i,isSharp){" +
                        "\t\tvar o = 'err';" +
                        "\t\tswitch(i){" +
                    "\t\t\tcase 0:" +
                    "\t\t\t\to = 'C'; break;" +
                    "\t\t\tcase 1:" +
                    "\t\t\t\tif(isSharp)" +
                    "\t\t\t\t\to = 'C#';" +
                    "\t\t\t\telse" +
                    "\t\t\t\t\to = 'Db';" +
                    "\t\t\t\tbreak;" +
                    "\t\t\tcase 2:" +
                    "\t\t\t\to = 'D'; break;" +
                    "\t\t\tcase 3:" +
                    "\t\t\t\tif(isSharp)" +
                    "\t\t\t\t\to = 'D#';" +
                    "\t\t\t\telse" +
                    "\t\t\t\t\to = 'Eb';" +
                    "\t\t\t\tbreak;" +
                    "\t\t\tcase 4:" +
                    "\t\t\t\to = 'E'; break;" +
                    "\t\t\tcase 5:" +
                    "\t\t\t\to = 'F'; break;" +
                    "\t\t\tcase 6:" +
                    "\t\t\t\tif(isSharp)" +
                    "\t\t\t\t\to = 'F#'; " +
                    "\t\t\t\telse" +
                    "\t\t\t\t\to = 'Gb';" +
                    "\t\t\t\tbreak;" +
                    "\t\t\tcase 7:" +
                    "\t\t\t\to = 'G'; break;" +
                    "\t\t\tcase 8:" +
                    "\t\t\t\tif(isSharp)" +
                    "\t\t\t\t\to = 'G#'; " +
                    "\t\t\t\telse" +
                    "\t\t\t\t\to = 'Ab';" +
                    "\t\t\t\tbreak;" +
                    "\t\t\tcase 9:" +
                    "\t\t\t\to = 'A'; break;" +
                    "\t\t\tcase 10:" +
                    "\t\t\t\tif(isSharp)" +
                    "\t\t\t\t\to = 'A#'; " +
                    "\t\t\t\telse" +
                    "\t\t\t\t\to = 'Bb';" +
                    "\t\t\t\tbreak;" +
                    "\t\t\tcase 11:" +
                    "\t\t\t\to = 'B';" +
                    "\t\t\t\tbreak;" +
                "\t\t}" +
                "\t\treturn o;" +
                    "\t}; this.prepareChordForTranspose = function(chordValue){ var originalValue = chordValue.trim(); var newChord = originalValue.trim(); var spanForSpace = ''; var spanLocationIndex = originalValue.indexOf('<span'); if(spanLocationIndex > -1){ newChord = originalValue.substring(0, spanLocationIndex); spanForSpace = chordValue.substring(spanLocationIndex); } return [newChord, spanForSpace]; };" +
                "this.trans = function (p, isSharp) {" +
                    "var sharpPos = 0;" +
                    "var newChord = this.originalValue;" +
                    "if (p === 0) { newChord = this.originalValue; }" +
                    "else {" +
                        "var slash = this.originalValue.indexOf('/');" +
                        "if (slash != -1) {" +
                            "var chrdParts = this.originalValue.split('/');" +
                            "if (chrdParts[0].substr(1, 1) == '#' | chrdParts[0].substr(1, 1) == 'b') {" +
                            "sharpPos = 1;" +
                         "}" +
                         "var baseChord = chrdParts[0].substr(0, sharpPos + 1);" +
                         "var chordFlavour = chrdParts[0].substr(sharpPos + 1);" +
                         "var rootVal = this.getValue(baseChord);" +
                         "if (rootVal > -1) {" +
                                "var part1 = this.getChordRoot(this.bound(rootVal + p), isSharp) + chordFlavour;" +
                                "var part2 = this.originalValue.substr(slash + 1);" +
                              "var overVal = this.getValue(part2);" +
                              "\tif (overVal > -1) {" +
                                    "part2 = this.getChordRoot(this.bound(overVal + p), isSharp);" +
                              "\t}" +
                                   "newChord = part1 + '/' + part2;" +
                                                                   "}" +
                                                                   "}" +
                                                                   "else {" +
                                                                   "if (this.originalValue.substr(1, 1) == '#' | this.originalValue.substr(1, 1) == 'b') {" +
                                                                   "sharpPos = 1;" +
                                                                   "}" +
                                                                   "var baseChord = this.originalValue.substr(0, sharpPos + 1);" +
                                                                   "var chordFlavour = this.originalValue.substr(sharpPos + 1);" +
                                                                   "var origVal = this.getValue(baseChord);" +
                                                                   "if (origVal > -1) {" +
                                                                   "newChord = this.getChordRoot(this.bound(origVal + this.bound(p)), isSharp) + chordFlavour;" +
                                                                   "}" +
                                                                   "}" +
                                                                   "}" +
                                                                   "return newChord;" +
                                                                   "};" +
                                                                   "}" +

                                                                   "var chords = new Array();" +
                                                                   "function initChords()" +
                                                                   "{" +
                                                                   "\tvar elements = document.getElementsByClassName('chord');" +
                                                                   "\tfor (var i = 0; i < elements.length; i++) {" +
                                                                   "\t\tvar chordvalue = elements[i].innerHTML;" +
                                                                   "\t\tobjChord = new chord(chordvalue,elements[i]);" +
                                                                   "\t\tchords.push(objChord);" +
                                                                   "\t}" +
                                                                   "}" +
                                                                   "function convert(transposeValue,isSharp){" +
                                                                   "     var elements = document.getElementsByClassName('chord'); " +
                                                                   "\t    for (var i = 0; i < chords.length; i++) {" +
                                                                   "\t\t    objChord = chords[i];" +
                                                                   "\t\t    var newChord = objChord.trans(parseInt(transposeValue), isSharp);" +
                                                                   "\t\t    objChord.element.innerHTML = newChord;" +
                                                                   "\t    }" +
                                                                   "}" +

                                                                   "function getOffset( el ) {" +
                                                                   "    var _x = 0;" +
                                                                   "    var _y = 0;" +
                                                                   "    while( el && !isNaN( el.offsetLeft ) && !isNaN( el.offsetTop ) ) {" +
                                                                   "        _x += el.offsetLeft - el.scrollLeft;" +
                                                                   "        _y += el.offsetTop - el.scrollTop;" +
                                                                   "        el = el.offsetParent;" +
                                                                   "    }" +
                                                                   "    return { top: _y, left: _x };" +
                                                                   "}" +

                                                                   "function scrollWindow(){" +
                                                                   "\tvar elements = document.getElementsByClassName('pause');" +
                                                                   "    for (var i = 0; i < elements.length; i++) {" +
                                                                   "    \tif(elements[i].getBoundingClientRect().top === 0){" +
                                                                   "    \t\tvar time = elements[i].getAttribute('time');" +
                                                                   "    \t\tvar displayText = 'Time to pause is: ' + time; " +
                                                                   "        javascript:window.SCROLLMANAGER.pauseScrolling(time);" +
                                                                   "    \t}" +
                                                                   "    }" +
                                                                   "}" + addedJS +
                                                                   "</script>" +
                                                                   "</head>");
        // The body tag, which carries the onload transpose and zoom calls, opens after the head.
        returnValue.append(bodyDetails);
        // A fixed, empty strip over the top tenth of the view calls goBackAnchor when tapped; a
        // matching strip at the bottom calls goToAnchor.
        returnValue.append("<div onclick=\"goBackAnchor();\" id=\"page_up\" style=\"height:10%;width: 100%;\tpadding-top: 20px;padding-right: 10px;position: fixed;top: 0;\"></div>");
        returnValue.append("<div>");
        // The song's lyrics are rendered with the print settings given at construction and the
        // visibility flags passed to this call.
        returnValue.append(LyricsFormatted(song.getName(), song.getLyrics(), showTitles, showLyrics, showChords, showKey, showTempo, mPrintSettings));
        returnValue.append("<br/><br/><br/><br/><br/>");
        returnValue.append("</div>");
        // initChords runs as soon as the parser reaches this inline script, which comes after all
        // chord elements and before the load event. That ordering is what lets the onload convert
        // call find its chords array filled; placed before the lyrics, it would collect nothing.
        returnValue.append("<script>");
        returnValue.append("initChords()");
        returnValue.append("</script>");
        // The bottom strip advances to the next anchor section when tapped.
        returnValue.append("<div onclick=\"goToAnchor();\" id=\"page_down\" style=\"height:10%;width: 100%;\tpadding-top: 20px;padding-right: 10px;position: fixed;bottom: 0;\"></div>");
        returnValue.append("</div></body></html>");
        return returnValue;
    }
}
