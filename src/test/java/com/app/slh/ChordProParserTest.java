/*
 * Robolectric tests that feed a Song through ChordProParser.processLyrics and search the returned
 * HTML page for the pieces each ChordPro directive should produce. The same lyrics are rendered
 * twice, once with every show flag on and once with all off, to check which parts disappear and
 * which stay but are hidden. Two smaller tests pin the zoom-position mapping and
 * Utilities.transposeKey on blank and null keys. One test switches the default locale, so
 * restoreLocale runs after every test to keep that change from leaking into later ones.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.slh.model.PrintSettingsLyricHelper;
import com.app.slh.model.Song;
import com.app.slh.utility.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Job 16: the page ChordProParser builds for the lyrics viewer. */
@RunWith(RobolectricTestRunner.class)
public class ChordProParserTest {

    /**
     * The lyrics use CRLF line ends and include one of each directive the page test checks; the
     * notes and define lines are there to prove they leave no text on the page.
     */
    private static final String LYRICS = "{title: Amazing Grace}\r\n{subtitle: Traditional}\r\n{key: G}\r\n"
            + "{tempo: 90}\r\n{c: Slowly}\r\n[Verse 1]\r\n[G]Amazing [C]grace\r\n\r\n{soc}\r\n[D]How sweet\r\n{eoc}\r\n"
            + "{sot}\r\ne|--[G]--3--|\r\n{eot}\r\n{notes: hidden note}\r\n{define: G base-fret 1}\r\n{pause: 10}";

    /**
     * JUnit makes a new instance for each test method, so this holds the locale as it was before
     * that test ran.
     */
    private final Locale defaultLocale = Locale.getDefault();

    /**
     * Without this, a test that sets an Arabic default locale would change how later tests in the
     * same run format numbers.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    /**
     * One show flag is passed for three of processLyrics' parameters at once; with it false, the
     * bare render shows no header, subtitle, key or tempo. The 720 reappears as the second
     * argument of changeViewScale in the page's onload.
     */
    private static String render(String lyrics, long transpose, long scale, boolean show, boolean showLyrics, boolean showChords) {
        Song song = new Song(1L, "Amazing Grace");
        song.setLyrics(lyrics);
        song.setTranspose(transpose);
        song.setLyricsScale(scale);
        ChordProParser parser = new ChordProParser(RuntimeEnvironment.getApplication(), true, true,
                new PrintSettingsLyricHelper(), false, false);
        return parser.processLyrics(song, show, showLyrics, showChords, show, show, 720).toString();
    }

    @Test
    public void songPageShowsAndHidesItsParts() {
        // A transpose of -3 is expected in the onload convert call, and zoom position 12 as scale
        // 1.5 (the position getZoomPercentageValueFrom turns into 150%).
        String page = render(LYRICS, -3, 12, true, true, true);

        assertTrue(page.contains("onload='convert(\"-3\",true);changeViewScale(\"1.5\",720);'"));
        assertTrue(page.contains("initial-scale=1.5"));
        assertTrue(page.contains("url('file:///android_asset/fonts/TIMESBD.TTF')"));
        // Section anchors are numbered from 1: the title block is anchor1, the [Verse 1] section
        // starts anchor2 and the chorus is anchor3.
        assertTrue(page.contains("<div id='anchor1' class='anchor'><div class=\"lyricsHeader\""));
        assertTrue(page.contains(" Amazing Grace</div>"));
        assertTrue(page.contains("<div class=\"lyricsSubTitle\" style=\"display:block;"));
        assertTrue(page.contains(" Traditional</div>"));
        assertTrue(page.contains("Key of&nbsp;<span><span class=\"chord\">G<span>"));
        assertTrue(page.contains("<div style='font-weight:bold'>Tempo  90</div>"));
        assertTrue(page.contains("font-style:italic;text-decoration:;\"> Slowly</div>"));
        assertTrue(page.contains("</div><div id='anchor2' class='anchor'><span class=\"songPart\" style=\"display:block;"));
        assertTrue(page.contains("font-weight:bold;font-style:normal;text-decoration:;\">Verse 1</span>"));
        // chords over words: one row of chord cells, one of lyric cells
        assertTrue(page.contains("<table cellspacing='0' cellpadding='0'><tr><td><div class=\"chord\" style=\"display:block;font-size:1em;font-weight:bold;font-style:normal;text-decoration:;\">G</div></td>"));
        // The chord row is closed before the lyric row starts, so each chord sits in the same
        // column as the word it precedes.
        assertTrue(page.contains(">C</div></td></tr><tr><td><div class=\"lyricText \" style=\"display:block;"));
        // "Amazing" is followed by another chord cell and ends with a hidden dash; the last word,
        // "grace", has none before the table closes.
        assertTrue(page.contains(">Amazing<span style='visibility: hidden;'>-</span></div></td>"));
        assertTrue(page.contains(">grace</div></td></tr></table><br/>"));
        assertTrue(page.contains("<div id='anchor3' class='anchor'><div class='chorus' style='padding:5px; margin: 15px;border-left: black 1px solid;'><span class=\"songPart\""));
        assertTrue(page.contains(">Chorus</span>"));
        // Tab lines go into a pre block, and a chord inside a tab becomes an inline span rather
        // than a block div.
        assertTrue(page.contains("<pre class=\"tab\" style=\"display:block;font-size:0.9em;"));
        assertTrue(page.contains("font-family:Lucida Console;\">e|--<span class=\"chord\" style=\"display:inline;"));
        assertTrue(page.contains(">G</span>--3--|<br/></pre>"));
        // The pause directive becomes an empty div that carries its value as a time attribute.
        assertTrue(page.contains("<div class='pause' time='10'></div>"));
        assertFalse(page.contains("hidden note"));
        assertFalse(page.contains("base-fret"));

        // The bare render passes transpose 0, zoom position 0 and every flag false.
        String bare = render(LYRICS, 0, 0, false, false, false);
        assertFalse(bare.contains("lyricsHeader"));
        assertFalse(bare.contains("lyricsSubTitle"));
        assertFalse(bare.contains("Key of"));
        assertFalse(bare.contains("Tempo"));
        // With chords and lyrics switched off, their cells are still written to the page, but as
        // display:none instead of being dropped.
        assertFalse(bare.contains("class=\"chord\" style=\"display:block"));
        assertTrue(bare.contains("<div class=\"chord\" style=\"display:none;"));
        assertTrue(bare.contains("e|--<span class=\"chord\" style=\"display:none;"));
        assertTrue(bare.contains("<div class=\"lyricText \" style=\"display:none;"));
        assertFalse(bare.contains("class=\"lyricText \" style=\"display:block"));
        // zoom position 0 gives scale 1.0
        assertTrue(bare.contains("onload='convert(\"0\",true);changeViewScale(\"1.0\",720);'"));
    }

    @Test
    public void zoomValues() {
        // The pairs fit 0.1 per position (1 → 0.4, 7 → 1.0, 27 → 3.0). Position 28 falls back to
        // 1.0, and position 0 gives 100%.
        assertEquals("0.4", ChordProParser.getZoomValueFrom(1));
        assertEquals("1.0", ChordProParser.getZoomValueFrom(7));
        assertEquals("3.0", ChordProParser.getZoomValueFrom(27));
        assertEquals("1.0", ChordProParser.getZoomValueFrom(28));
        assertEquals("40%", ChordProParser.getZoomPercentageValueFrom(1));
        assertEquals("150%", ChordProParser.getZoomPercentageValueFrom(12));
        assertEquals("100%", ChordProParser.getZoomPercentageValueFrom(0));
        assertEquals("300%", ChordProParser.getZoomPercentageValueFrom(27));
    }

    @Test
    public void transposeKeyLeavesABlankKey() {
        // A raised two semitones gives C; a blank key comes back unchanged, as does null.
        assertEquals("C", Utilities.transposeKey("A", 2));
        assertEquals("  ", Utilities.transposeKey("  ", 2));
        assertEquals(null, Utilities.transposeKey(null, 2));
    }

    @Test
    public void sectionIdsCapoAndLongHighlightForms() {
        // Arabic digits must not reach the anchor ids that goToAnchor looks up
        Locale.setDefault(new Locale("ar"));
        // These lyrics use the long start_of_highlight/end_of_highlight forms and a bare chorus
        // directive, and open with a capo line.
        String page = render("{capo: 2}\r\n[Verse]\r\nla\r\n{start_of_highlight}\r\nsung loud\r\n{end_of_highlight}\r\n{chorus}\r\nla",
                0, 0, true, true, true);
        // Even under the Arabic default locale, the anchor ids must come out as ASCII digits.
        assertTrue(page.contains("<div id='anchor1' class='anchor'><span class=\"songPart\""));
        assertTrue(page.contains("</div><div id='anchor2' class='anchor'>"));
        // the capo line is not a chord, so the transpose script leaves it alone
        assertTrue(page.contains("<div class=\"capo\""));
        assertTrue(page.contains(">Capo  2</div>"));
        // Neither highlight directive's name may leak into the page as text.
        assertFalse(page.contains("_highlight"));
        // The highlighted line gets the highlight class on its div, and its text is wrapped in a
        // span with the yellow background and black text.
        assertTrue(page.contains("<div class=\"lyricText highlight\" style=\"display:block;font-size:1em;font-weight:normal;font-style:normal;text-decoration:;background-color:#FFFF00;color:#000000;\"><span class='highlight' style='background-color:#FFFF00;color:#000000;'>sung loud</span></div>"));
    }
}
