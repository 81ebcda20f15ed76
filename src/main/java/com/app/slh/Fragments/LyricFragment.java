/*
 * Each page reads its song, setlist and sequence ids from its arguments. renderSong chooses
 * between a document view and ChordPro HTML built from many preferences, then loads the result
 * into the web view. updateSetlistSongInfo and hideSongNameBarIfNeeded fill and show or hide the
 * status bar. The options menu offers transposing, text size, lyric visibility and editing;
 * per-song values are saved through SongDBAdapter and the page redraws. Auto-scroll takes the
 * song's stored speed, and an action mode changes it while recording itself on LyricActivity.
 * Static helpers map lyric styles to and from preferences and open a document in another app.
 */
package com.app.slh.Fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.app.slh.ChordProParser;
import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.LyricEdit;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.SongEdit;
import com.app.slh.controls.AutoScrollWebView;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.PrintSettings;
import com.app.slh.model.PrintSettingsLyricHelper;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.radaee.pdf.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One page of LyricActivity's pager: the song's ChordPro lyrics rendered by ChordProParser, or its
 * PDF / picture document, in the AutoScrollWebView R.id.lyricsview, with the "n of m" setlist bar
 * below.
 */
public class LyricFragment extends Fragment implements LyricActivity.LyricVisibilityListener {

    /**
     * Request codes that let onActivityResult know an editor has closed and the page must redraw.
     */
    private static final int EDIT_SONG = 1;
    private static final int EDIT_LYRICS = 2;
    /**
     * Speed bounds, applied only by the action mode's faster and slower buttons.
     */
    private static final int MIN_SCROLL_SPEED = 1;
    private static final int MAX_SCROLL_SPEED = 30;

    /**
     * -1 means none; every field here except the song stays -1 in browse mode.
     */
    long mSongID = -1;
    long mSetlistID = -1;
    long mSetlistSongID = -1;
    /**
     * mSequenceNum finds the next setlist song, and mDisplaySequenceNum is the number shown to the
     * user; both are refreshed from the stored row in updateSetlistSongInfo.
     */
    long mSequenceNum = -1;
    long mDisplaySequenceNum = -1;

    AutoScrollWebView mWebView;
    TextView mSongInfo;
    /**
     * Set by renderSong; onPrepareOptionsMenu hides the transpose, text size and lyric item
     * options while it is true.
     */
    boolean mIsDocument = false;

    /**
     * Browse mode passes -1 for everything but the song.
     */
    public static LyricFragment newInstance(long songID, long setlistID, long setlistSongID, long sequenceNum, long displaySequenceNum) {
        LyricFragment frag = new LyricFragment();
        Bundle args = new Bundle();
        args.putLong("songid", songID);
        args.putLong("setlistid", setlistID);
        args.putLong("setlistsongid", setlistSongID);
        args.putLong("sequencenum", sequenceNum);
        args.putLong("displaysequencenum", displaySequenceNum);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lyric_fragment, container, false);
        Bundle args = getArguments();
        // Without arguments every id stays -1, and renderSong then finds no song and draws
        // nothing.
        if (args != null) {
            mSongID = args.getLong("songid", -1);
            mSetlistID = args.getLong("setlistid", -1);
            mSetlistSongID = args.getLong("setlistsongid", -1);
            mSequenceNum = args.getLong("sequencenum", -1);
            mDisplaySequenceNum = args.getLong("displaysequencenum", -1);
        }
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never called for
        // this fragment.
        setHasOptionsMenu(true);
        mWebView = (AutoScrollWebView) view.findViewById(R.id.lyricsview);
        mSongInfo = (TextView) view.findViewById(R.id.setlist_song_info);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setScrollSpeed(SongDBAdapter.getAutoScrollSpeed(getActivity().getContentResolver(), mSongID));

        // A double tap runs the play button actions unless turned off in the Actions dialog.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (prefs.getBoolean("double_tap_to_start_actions", true)) {
                    ((LyricActivity) getActivity()).executePlayButtonActions(false);
                    return true;
                }
                return false;
            }
        });
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the web view still scroll and handle the touch; the
                // detector only watches the events for a double tap.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Runs after both views are found, because rendering needs mWebView and the bar needs
        // mSongInfo.
        renderSong();
        updateSetlistSongInfo(getActivity().getContentResolver());
        hideSongNameBarIfNeeded();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Scrolling is stopped before the view is torn down.
            mWebView.stopAutoScroll();
        }
        super.onDestroyView();
    }

    public long getSongID() {
        return mSongID;
    }

    public long getSetlistSongID() {
        return mSetlistSongID;
    }

    /**
     * Shows the song's PDF or picture when it has no lyrics and documents are displayed; otherwise
     * its lyrics.
     */
    void renderSong() {
        Context context = getActivity();
        ContentResolver cr = context.getContentResolver();
        Song song = SongDBAdapter.getSongFromID(cr, mSongID);
        // An unknown song id leaves the page empty.
        if (song == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MyApplication app = (MyApplication) context.getApplicationContext();
        String docPath = DropboxUtil.getDropboxPath(context,
                SongDBAdapter.getDocumentLocation(cr, mSongID, app.getAllStorageLocations()));
        // The extension check ignores case, e.g. "Song.PDF" counts as a PDF; it tests only the
        // ending, without a dot.
        String lowerPath = docPath.toLowerCase(Locale.ENGLISH);
        boolean isImage = lowerPath.endsWith("jpg") || lowerPath.endsWith("jpeg") || lowerPath.endsWith("png");
        boolean isPdf = lowerPath.endsWith("pdf");
        mIsDocument = false;
        // All four must hold: a document path, no lyrics, document display on (default true) and a
        // picture or PDF type. A missing file only shows a toast and falls through to the lyrics.
        if (!docPath.isEmpty() && song.getLyrics().isEmpty() && prefs.getBoolean("document_display", true)
                && (isImage || isPdf)) {
            if (!SongDBAdapter.isFileOnDevice(docPath)) {
                Toast.makeText(context, String.format(getString(R.string.nodocumentlocation), docPath), Toast.LENGTH_LONG).show();
            } else {
                mIsDocument = true;
                renderDocument(docPath, isPdf);
                return;
            }
        }

        boolean showLyricChords = prefs.getBoolean("show_lyric_chords", true);
        boolean showLyrics = prefs.getBoolean("show_lyrics", false);
        boolean showChords = prefs.getBoolean("show_chords", false);
        ChordProParser parser = new ChordProParser(context, app.getTheTheme() == Consts.THEME_LIGHT,
                prefs.getBoolean("is_transpose_sharp", true), getPrintSettingsFromPreferences(context),
                prefs.getBoolean("page_sections", false), prefs.getBoolean("use_legacy_pinch_zoom", false));
        // Screen width in dp, e.g. 1080 px at density 3.0 gives 360.
        int deviceWidth = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        // show_lyric_chords (default true) turns on both lyrics and chords, while show_lyrics and
        // show_chords each add one; with all three off, neither is drawn.
        String html = parser.processLyrics(song, prefs.getBoolean("show_title", true),
                showLyricChords || showLyrics, showLyricChords || showChords,
                prefs.getBoolean("show_key", true), prefs.getBoolean("show_tempo", true), deviceWidth).toString();
        // The asset base URL lets the HTML's relative references load from the app's assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    /**
     * A picture is shown as it is; each PDF page is drawn to a picture first. Both are inverted
     * when the PDF theme is dark.
     */
    private void renderDocument(String path, boolean isPdf) {
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body style=\"margin:0\">");
        // The PDF library's dark mode flag inverts the colours of every picture, PDF pages
        // included.
        String imgStyle = "width:100%;display:block;" + (Global.dark_mode ? "filter:invert(1);" : "");
        if (isPdf) {
            try {
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(fd);
                int width = getResources().getDisplayMetrics().widthPixels;
                File dir = new File(getActivity().getCacheDir(), "pdf");
                dir.mkdirs();
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    // Full screen width, height scaled by the page's aspect with integer division,
                    // e.g. width 1080 and a 612 x 792 page give 1080 * 792 / 612 = 1397; the
                    // Math.max calls keep both sizes at least 1.
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                    // PdfRenderer draws onto the bitmap as it is, so the white fill keeps pages
                    // without their own background from being transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    // One cache file per song and page, replaced on each render, e.g. song 42 page
                    // 0 is "42_0.png".
                    File pageFile = new File(dir, mSongID + "_" + i + ".png");
                    FileOutputStream out = new FileOutputStream(pageFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    bitmap.recycle();
                    html.append("<img style=\"").append(imgStyle).append("\" src=\"").append(Uri.fromFile(pageFile)).append("\"/>");
                }
                renderer.close();
                fd.close();
            } catch (Exception e) {
                // Any failure shows the toast, and the pages already appended are still shown.
                Toast.makeText(getActivity(), String.format(getString(R.string.nodocumentlocation), path), Toast.LENGTH_LONG).show();
            }
        } else {
            html.append("<img style=\"").append(imgStyle).append("\" src=\"").append(Uri.fromFile(new File(path))).append("\"/>");
        }
        html.append("</body></html>");
        mWebView.loadDataWithBaseURL("file:///", html.toString(), "text/html", "UTF-8", null);
    }

    /**
     * The bar below the page reads e.g. "Song 2 of 5 - Next: Yesterday" in a setlist; on a break
     * only "Next: Yesterday".
     */
    public void updateSetlistSongInfo(ContentResolver cr) {
        // Nothing to show outside a setlist or before the view exists.
        if (mSongInfo == null || mSetlistSongID == -1) {
            return;
        }
        SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(cr, mSetlistSongID);
        if (setlistSong != null) {
            // The sequence numbers are refreshed from the stored row, so the bar reflects the
            // setlist as it is stored now.
            mSequenceNum = setlistSong.getSequenceNum();
            mDisplaySequenceNum = setlistSong.getDisplaySequenceNum();
        }
        long count = SetlistSongDBAdapter.getSetlistSongCount(getActivity(), mSetlistID, false);
        // A song type of 1 marks a break, which drops the "n of m" part.
        boolean isBreak = SongDBAdapter.getSongType(cr, mSongID) == 1;
        String info = isBreak ? "" : String.format(getString(R.string.setlist_song_info), mDisplaySequenceNum, count);
        // The next song is looked up by the stored sequence number, not by the displayed one.
        SetlistSong next = SetlistSongDBAdapter.getNextSetlistSong(cr, mSequenceNum, mSetlistID);
        if (next != null) {
            String nextSong = String.format(getString(R.string.next_song), SongDBAdapter.getSongName(cr, next.getSongID()));
            info = isBreak ? nextSong : info + " - " + nextSong;
        }
        mSongInfo.setText(info);
    }

    /**
     * The bar shows only in a setlist, and only while "show_status_bar" is on.
     */
    public void hideSongNameBarIfNeeded() {
        if (mSongInfo == null) {
            return;
        }
        boolean show = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_status_bar", true);
        // show_status_bar defaults to true; browse mode always hides the bar.
        mSongInfo.setVisibility(show && mSetlistSongID != -1 ? View.VISIBLE : View.GONE);
    }

    public boolean scrollDown() {
        // scrollDown and scrollUp need the view created, since mWebView is used unchecked.
        return mWebView.scrollDown();
    }

    public boolean scrollUp() {
        return mWebView.scrollUp();
    }

    public boolean isAutoScrolling() {
        // Null-safe, so it returns false before the view exists.
        return mWebView != null && mWebView.isAutoScrolling();
    }

    public void startAutoScroll() {
        // The speed is read again so a value saved since the page opened applies.
        mWebView.setScrollSpeed(SongDBAdapter.getAutoScrollSpeed(getActivity().getContentResolver(), mSongID));
        mWebView.startAutoScroll();
    }

    public void stopAutoScroll() {
        if (mWebView != null) {
            mWebView.stopAutoScroll();
        }
    }

    /**
     * Starts scrolling with a bar whose buttons change (and save) the song's speed; closing the bar
     * stops scrolling.
     */
    public void startAutoScrollWithActionBar() {
        startAutoScroll();
        final LyricActivity activity = (LyricActivity) getActivity();
        // The mode is stored on the activity together with mActionModeIsActive, and
        // onDestroyActionMode clears both.
        activity.mScrollMode = activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, R.id.scroll_slower, Menu.NONE, R.string.slower)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(Menu.NONE, R.id.scroll_faster, Menu.NONE, R.string.faster)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mode.setTitle(getScrollSpeedTitle());
                activity.mActionModeIsActive = true;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu is built once in onCreateActionMode, so there is nothing to update
                // here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                ContentResolver cr = activity.getContentResolver();
                // Read from the database on each click, then moved by one and clamped, e.g. faster
                // at 30 stays 30 and slower at 1 stays 1.
                int speed = SongDBAdapter.getAutoScrollSpeed(cr, mSongID);
                if (item.getItemId() == R.id.scroll_faster) {
                    speed = Math.min(MAX_SCROLL_SPEED, speed + 1);
                } else if (item.getItemId() == R.id.scroll_slower) {
                    speed = Math.max(MIN_SCROLL_SPEED, speed - 1);
                } else {
                    // Items other than the two buttons are left unhandled.
                    return false;
                }
                SongDBAdapter.updateAutoScrollSpeed(cr, mSongID, speed);
                mWebView.setScrollSpeed(speed);
                mode.setTitle(getScrollSpeedTitle());
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                stopAutoScroll();
                activity.mScrollMode = null;
                activity.mActionModeIsActive = false;
            }
        });
    }

    private String getScrollSpeedTitle() {
        return String.format(getString(R.string.scroll_speed), SongDBAdapter.getAutoScrollSpeed(getActivity().getContentResolver(), mSongID));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.lyrics, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each show/hide pair offers only the one that changes the panel's current visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        View player = getActivity().findViewById(R.id.fragment_content);
        View metronome = getActivity().findViewById(R.id.metronome_container);
        // A panel whose view is missing from the activity counts as hidden.
        boolean playerShown = player != null && player.getVisibility() == View.VISIBLE;
        boolean metronomeShown = metronome != null && metronome.getVisibility() == View.VISIBLE;
        MyApplication app = (MyApplication) getActivity().getApplication();
        String audio = DropboxUtil.getDropboxPath(getActivity(),
                SongDBAdapter.getAudioLocation(getActivity().getContentResolver(), mSongID, app.getAllStorageLocations()));
        menu.findItem(R.id.menu_hide_audio_player).setVisible(playerShown);
        // Show audio player is offered only while the player is hidden and the song has an audio
        // path.
        menu.findItem(R.id.menu_show_audio_player).setVisible(!playerShown && !audio.isEmpty());
        menu.findItem(R.id.menu_hide_metronome).setVisible(metronomeShown);
        menu.findItem(R.id.menu_metronome).setVisible(!metronomeShown);
        // Inserting a song only makes sense inside a setlist.
        menu.findItem(R.id.insert_song).setVisible(mSetlistID != -1);
        menu.findItem(R.id.menu_transpose).setVisible(!mIsDocument);
        menu.findItem(R.id.menu_text_size).setVisible(!mIsDocument);
        menu.findItem(R.id.menu_show_lyric_items).setVisible(!mIsDocument);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_transpose) {
            showTransposeDialog();
        } else if (id == R.id.menu_text_size) {
            showTextSizeDialog();
        } else if (id == R.id.menu_show_lyric_items) {
            LyricActivity.LyricVisibilityDialogFragment dialog = LyricActivity.LyricVisibilityDialogFragment.newInstance();
            dialog.setDelegate(this);
            dialog.show(getParentFragmentManager(), "lyric_visibility");
        } else if (id == R.id.menu_actions) {
            LyricActivity.AudioPlayerPrefDialogFragment.newInstance().show(getParentFragmentManager(), "actions");
        } else if (id == R.id.menu_edit_song) {
            Intent intent = new Intent(getActivity(), SongEdit.class);
            intent.putExtra("_id", mSongID);
            intent.putExtra("song_type", SongDBAdapter.getSongType(getActivity().getContentResolver(), mSongID));
            startActivityForResult(intent, EDIT_SONG);
        } else if (id == R.id.menu_edit_lyrics) {
            Intent intent = new Intent(getActivity(), LyricEdit.class);
            intent.putExtra("_id", mSongID);
            startActivityForResult(intent, EDIT_LYRICS);
        } else {
            // Unknown items go to the default handling so the activity can process them.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the editor returned, the page shows the song as it is now stored.
        if (requestCode == EDIT_SONG || requestCode == EDIT_LYRICS) {
            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setTitle(SongDBAdapter.getSongName(getActivity().getContentResolver(), mSongID));
            renderSong();
            // The menu is rebuilt so the document-only options match the redrawn page.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Half steps from -11 to +11; the choice is saved with the song and applied at once.
     */
    private void showTransposeDialog() {
        final ContentResolver cr = getActivity().getContentResolver();
        // 23 entries, e.g. index 0 is "-11", index 11 is "+0" and index 22 is "+11";
        // Locale.ENGLISH keeps ASCII digits and signs.
        String[] steps = new String[23];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = String.format(Locale.ENGLISH, "%+d", i - 11);
        }
        // The stored value plus 11 gives the list index, e.g. -2 selects index 9.
        int current = (int) SongDBAdapter.getTransposeValue(cr, mSongID) + 11;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.transpose)
                .setSingleChoiceItems(steps, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long transpose = which - 11;
                        SongDBAdapter.updateTranspose(cr, mSongID, transpose);
                        boolean isSharp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("is_transpose_sharp", true);
                        // Transposes inside the loaded page through its window.convert script
                        // instead of reloading, e.g. "javascript:window.convert('-2',true);".
                        mWebView.loadUrl("javascript:window.convert('" + String.format(Locale.ENGLISH, "%d", transpose) + "'," + isSharp + ");");
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sizes from 40% to 300%, saved with the song as the list position (1 to 27).
     */
    private void showTextSizeDialog() {
        final ContentResolver cr = getActivity().getContentResolver();
        String[] sizes = new String[27];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = ChordProParser.getZoomPercentageValueFrom(i + 1);
        }
        long scale = SongDBAdapter.getLyricsScale(cr, mSongID);
        // 0 (never set) shows as 100%, which is position 7.
        int current = (scale >= 1 && scale <= 27) ? (int) scale - 1 : 6;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_size)
                .setSingleChoiceItems(sizes, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The saved value is the list position, which + 1, e.g. the seventh entry
                        // (index 6) saves 7.
                        SongDBAdapter.updateLyricsScale(cr, mSongID, which + 1);
                        // The page is drawn again so the new size appears.
                        renderSong();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void userChangedLyricVisibility() {
        // The page and the bar are redrawn, since both read preferences the dialog may have
        // changed.
        renderSong();
        hideSongNameBarIfNeeded();
    }

    /**
     * Hands the file to another app that can view its type.
     */
    public static void openDocument(Context context, String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.ENGLISH);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The authority "<package>.fileprovider" must match a FileProvider declared by the app;
        // the read grant below lets the viewer open the content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, String.format(context.getString(R.string.no_document_viewer), path), Toast.LENGTH_LONG).show();
        }
    }

    private static Map<String, PrintSettings> getPrintSettingsByName(PrintSettingsLyricHelper helper) {
        // Keeps the insertion order, and the map holds the helper's own PrintSettings objects, so
        // changing an entry changes the helper. Each key builds the preference names, e.g.
        // "print_songchords_bold".
        Map<String, PrintSettings> byName = new LinkedHashMap<>();
        byName.put("comments", helper.comments);
        byName.put("lyrictext", helper.lyrictext);
        byName.put("songpart", helper.songpart);
        byName.put("songchords", helper.songchords);
        byName.put("songtitle", helper.songtitle);
        byName.put("songSubTitle", helper.songSubTitle);
        byName.put("tablatureText", helper.tablatureText);
        byName.put("highlights", helper.highlights);
        return byName;
    }

    /**
     * The lyric styles kept in the preferences ("print_<part>_<field>"); a missing value keeps the
     * default style.
     */
    public static PrintSettingsLyricHelper getPrintSettingsFromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PrintSettingsLyricHelper helper = new PrintSettingsLyricHelper();
        for (Map.Entry<String, PrintSettings> entry : getPrintSettingsByName(helper).entrySet()) {
            String key = "print_" + entry.getKey() + "_";
            PrintSettings ps = entry.getValue();
            // Each read falls back to the field's current value, so a missing key such as
            // "print_comments_italic" keeps the helper's default.
            ps.Show = prefs.getBoolean(key + "show", ps.Show);
            ps.IsBold = prefs.getBoolean(key + "bold", ps.IsBold);
            ps.IsItalic = prefs.getBoolean(key + "italic", ps.IsItalic);
            ps.IsUnderlined = prefs.getBoolean(key + "underlined", ps.IsUnderlined);
            ps.FontSize = prefs.getString(key + "font_size", ps.FontSize);
            ps.FontName = prefs.getString(key + "font_name", ps.FontName);
            ps.fontColor = prefs.getString(key + "font_color", ps.fontColor);
            ps.fontBackgroundColor = prefs.getString(key + "font_background_color", ps.fontBackgroundColor);
        }
        return helper;
    }

    /**
     * Writes all eight fields of each of the eight parts, and the same keys are read back by
     * getPrintSettingsFromPreferences.
     */
    public static void setPrintSettings(PrintSettingsLyricHelper helper, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Map.Entry<String, PrintSettings> entry : getPrintSettingsByName(helper).entrySet()) {
            String key = "print_" + entry.getKey() + "_";
            PrintSettings ps = entry.getValue();
            editor.putBoolean(key + "show", ps.Show);
            editor.putBoolean(key + "bold", ps.IsBold);
            editor.putBoolean(key + "italic", ps.IsItalic);
            editor.putBoolean(key + "underlined", ps.IsUnderlined);
            editor.putString(key + "font_size", ps.FontSize);
            editor.putString(key + "font_name", ps.FontName);
            editor.putString(key + "font_color", ps.fontColor);
            editor.putString(key + "font_background_color", ps.fontBackgroundColor);
        }
        // apply saves the preferences in the background without waiting for the write to finish.
        editor.apply();
    }
}
