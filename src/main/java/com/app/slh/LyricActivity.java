/*
 * Shows song lyrics as swipeable pages and keeps audio playback, a metronome and auto-scroll in
 * step with the page on screen. The pages come from one of three sources: a setlist in sequence
 * order, the song catalog filtered and sorted by saved preferences, or a single song. onCreate
 * sizes LyricAdapter with a page count and picks the starting page. It also installs a page-change
 * listener that resets the shared MediaPlayer and updates the title, transposition, metronome and
 * player for the newly shown song. Key presses and menu items act on the current LyricFragment,
 * which the adapter's position-to-fragment map supplies. The nested dialog fragments write default
 * SharedPreferences keys that the activity reads later.
 */
package com.app.slh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.app.slh.Adapter.SongItemAdapter;
import com.app.slh.Fragments.IMetronome;
import com.app.slh.Fragments.LyricFragment;
import com.app.slh.Fragments.MetronomeFragment;
import com.app.slh.Fragments.PlayerFragment;
import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.controls.AutoScrollWebView;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.SetlistSong;
import com.app.slh.newMetronome.core.Metronome;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.UserInterfaceUtil;
import com.radaee.pdf.Global;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.math.NumberUtils;

import rx.Scheduler;

/**
 * This is the activity that displays the PDF lyric or html lyric.
 */
public class LyricActivity extends AppCompatActivity implements IMetronome, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * Song on the current page, -1 for none. It starts from the intent's "songid" extra and is
     * replaced on each page change that has a song. The metronome, the player and
     * onSaveInstanceState all read it.
     */
    public Long mSongID = -1L;
    /**
     * Setlist row of the current page, -1 when browsing the catalog. insertSongIntoSetlist uses it
     * as the anchor the new song goes after.
     */
    Long mSetlistSongID = -1L;
    /**
     * Setlist being paged through, or -1. LyricAdapter uses it to choose between setlist rows and
     * the catalog cursor.
     */
    long mSetlistID = -1;
    /**
     * This field and the three named schedulers below stay null until
     * MyApplication.component(this).inject(this) runs part-way through onCreate.
     */
    @Inject
    public Metronome metronome;

    @Inject
    @Named("immediate")
    public Scheduler intervalScheduler;

    @Inject
    @Named("newThread")
    public Scheduler newThreadScheduler;

    @Inject
    @Named("mainThread")
    public Scheduler mainThreadScheduler;

    /**
     * Whether the metronome is meant to be running as the user changes pages. The page-change
     * listener keeps this value while it hides the metronome, and restarts playback on the next
     * page with a tempo. playMetronome, showMetronome and startMetronome set it.
     */
    private boolean mMetronomeIsPlaying = false;

    /**
     * Finished by the page-change listener so that an action bar never outlives the page it was
     * opened for.
     */
    public ActionMode mScrollMode = null;
    public ActionMode mLyricPreferencesMode = null;
    /**
     * dispatchKeyEvent reads this to record in mBackWasPressedInActionMode whether the latest key
     * event was Back while an action mode was open.
     */
    public boolean mActionModeIsActive = false;
    public boolean mBackWasPressedInActionMode = false;

    /**
     * One player for the whole activity. Each page change reuses it through reset and prepareSong.
     * onDestroy releases it and sets it to null, so later callbacks check for null.
     */
    public MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * True once the player holds a prepared data source. While it is true, prepareSong skips reset
     * and setDataSource and only seeks. It must therefore be cleared whenever a different file
     * should be loaded, as on page change and dispose.
     */
    public boolean mIsPrepared = false;

    /**
     * The same object is installed on mPager, so mAdapter and mPager.getAdapter() refer to one
     * adapter.
     */
    LyricAdapter mAdapter;
    ViewPager mPager;
    // User Purchase Info
    MyApplication mApp;
    /**
     * Catalog query result with only an _id column, one row per page. It is opened only when no
     * setlist song was passed. LyricAdapter.getItem reads it directly, and onDestroy closes it.
     */
    private Cursor mSongsCursor;

    float x1, x2;
    float y1, y2;
    PlayerFragment mPlayerFragment;
    View mAutoScrollContainer;
    View mPlayerContainer;
    MetronomeFragment mMetronomeFragment;
    View mMetronomeContainer;

    /**
     * Catalog filter, tag filter and sort order used to build mSongsCursor in onCreate. Tags come
     * from the intent when it has extras, otherwise from the saved tag filter.
     */
    String mFilter = "";
    String mTags = "";
    String mSort = "";

    /**
     * Maps a command string stored in a pedal preference to an action on the pager or the current
     * page. An unrecognised string does nothing. The result is always true, so onKeyDown reports
     * the key as handled even when nothing ran.
     */
    private boolean executeKeyCommand (String command)
    {
        if (command.equals("scroll_down"))
        {
            scrollDown();
        }
        else if (command.equals("scroll_up"))
        {
            scrollUp();
        }
        else if (command.equals("page_forward"))
        {
            movePageForward();
        }
        else if (command.equals("page_backward"))
        {
            movePageBack();
        }
        else if (command.equals("start_auto_scroll"))
        {
            startAutoScroll(false);
        }
        else if (command.equals("start_play_button_actions"))
        {
            executePlayButtonActions(false);
        }
        else if (command.equals("go_to_next_section"))
        {
            goToNextSection();
        }
        else if (command.equals("go_to_previous_section"))
        {
            goBackToSection();
        }
        return true;
    }
    /**
     * Runs window.goBackAnchor in the current page's web view through a javascript: URL. The
     * current position must have a fragment in the adapter's map, and that fragment must have a
     * view.
     */
    private void goBackToSection() {
        LyricAdapter adapter = (LyricAdapter) mPager.getAdapter();
        Fragment frag = adapter.getFragment(mPager.getCurrentItem());
        View frag_view = frag.getView();
        AutoScrollWebView mWebView = (AutoScrollWebView) frag_view.findViewById(R.id.lyricsview);
        mWebView.loadUrl("javascript:window.goBackAnchor();");
    }
    /**
     * Same path as goBackToSection, but it calls window.goToAnchor to jump to the next section.
     */
    private void goToNextSection() {
        LyricAdapter adapter = (LyricAdapter) mPager.getAdapter();
        Fragment frag = adapter.getFragment(mPager.getCurrentItem());
        View frag_view = frag.getView();
        AutoScrollWebView mWebView = (AutoScrollWebView) frag_view.findViewById(R.id.lyricsview);
        mWebView.loadUrl("javascript:window.goToAnchor();");
    }
    /**
     * ViewPager clamps the index into 0..count-1. On the last page of a five-page setlist,
     * setCurrentItem(5) becomes 4 and the page stays put.
     */
    private void movePageForward() {
        int cp = mPager.getCurrentItem();
        mPager.setCurrentItem(cp + 1);
    }
    /**
     * On the first page, setCurrentItem(-1) is clamped to 0, so nothing changes.
     */
    private void movePageBack() {
        int cp = mPager.getCurrentItem();
        mPager.setCurrentItem(cp - 1);
    }
    /**
     * Asks the current page to scroll down. A false result from frag.scrollDown() moves to the
     * next page, unless the "scroll_to_next_prev_page" preference (default true) is off. Any
     * exception, such as no fragment mapped for the current position, is swallowed, so the key
     * press simply does nothing.
     */
    private void scrollDown() {
        try
        {
            boolean did_scroll = false;
            LyricAdapter adapter = (LyricAdapter) mPager.getAdapter();
            LyricFragment frag = adapter.getFragment(mPager.getCurrentItem());
            did_scroll = frag.scrollDown();
            if (!did_scroll)
            {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(LyricActivity.this);
                boolean scroll_page = prefs.getBoolean("scroll_to_next_prev_page", true);
                if (scroll_page) {
                    movePageForward();
                }
            }
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Mirror of scrollDown. A page that does not scroll up moves the pager back one page, subject
     * to the same preference.
     */
    private void scrollUp() {
        try
        {
            LyricAdapter adapter = (LyricAdapter) mPager.getAdapter();
            LyricFragment frag = adapter.getFragment(mPager.getCurrentItem());
            boolean did_scroll = frag.scrollUp();
            if (!did_scroll)
            {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(LyricActivity.this);
                boolean scroll_page = prefs.getBoolean("scroll_to_next_prev_page", true);
                if (scroll_page) {
                    movePageBack();
                }
            }
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Toggles auto-scroll on the current page. If it is already scrolling, it stops it. Otherwise
     * it starts it, with an action bar when withActionBar is true (the toolbar menu) or without
     * one (pedal commands). Exceptions are swallowed like the scroll commands.
     */
    private void startAutoScroll(Boolean withActionBar)
    {
        try
        {
            LyricAdapter adapter = (LyricAdapter) mPager.getAdapter();
            LyricFragment frag = adapter.getFragment(mPager.getCurrentItem());

            if (!frag.isAutoScrolling()) {
                if (withActionBar)
                {
                    frag.startAutoScrollWithActionBar();
                }
                else
                {
                    frag.startAutoScroll();
                }
            }
            else  {
                // It's scrolling. Clicking this stops the scrolling
                frag.stopAutoScroll();
            }
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Runs for every key event, both down and up, before normal dispatch. The flag therefore
     * describes only the most recent event, and any non-Back key clears it.
     */
    public boolean dispatchKeyEvent ( KeyEvent event ){

        if ( mActionModeIsActive && event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
            mBackWasPressedInActionMode = true;
        } else {
            mBackWasPressedInActionMode = false;
        }
        return super.dispatchKeyEvent( event );
    }
    /**
     * Tears down audio when the activity is finishing, called from onPause. It clears mIsPrepared
     * before release so prepareSong will not trust the old source. The player object is released
     * here but stays non-null until onDestroy.
     */
    public void dispose(){
        mPlayerFragment.resetPlayer();
        mIsPrepared = false;
        if(mMediaPlayer.isPlaying()) {
            stop();
        }
        mMediaPlayer.release();
    }

    /**
     * Runs the play-button actions chosen in AudioPlayerPrefDialogFragment, in order: auto-scroll
     * (default on), metronome (default off), then audio (default off). Each runs independently.
     * Because playMetronome toggles, a metronome that is already playing is stopped by this call.
     * Without lyrics features enabled, only a purchase alert is shown.
     */
    public void executePlayButtonActions(Boolean withActionBar)
    {
        if (mApp.getIsLyricsFeaturesEnabled()) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(LyricActivity.this);
            boolean autoscroll = prefs.getBoolean("start_auto_scroll_on_play", true);
            boolean metronome = prefs.getBoolean("start_metronome_on_play", false);
            boolean showAudioPlayer = prefs.getBoolean("play_audio_auto_scroll", false);
            if (autoscroll) {
                startAutoScroll(withActionBar);
            }
            if (metronome)
            {
                playMetronome();
            }
            if (showAudioPlayer) {
                showAudioPlayer(true);
                if (mPlayerFragment != null) {
                    mPlayerFragment.playSong();
                }
            }
        }
        else {
            String heading = getString(R.string.purchase);
            String feature = getString(R.string.autoscroll);
            String message = String.format(getString(R.string.purchase_alert_message), feature);
            UserInterfaceUtil.createPurchaseAlert(this, heading, message);
        }
    }

    /**
     * Inserts song_id into the current setlist after the song on the current page. Nothing happens
     * when the current setlist row cannot be loaded, for example in catalog mode where
     * mSetlistSongID is -1.
     */
    public void insertSongIntoSetlist(long song_id)
    {
        SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(getContentResolver(), mSetlistSongID);
        if (setlistSong != null) {
            Long setlistID = setlistSong.getSetlistID();
            ArrayList<String> song_ids = new ArrayList<String>();
            song_ids.add(Long.valueOf(song_id).toString());
            // The song list holds one id as a string, and the current row's song id is the
            // insertion anchor. Only the first returned row is used to place the new page.
            List<SetlistSong> setlistSongs = SetlistSongDBAdapter.insertSongs(setlistID, song_ids, setlistSong.getSongID(), getContentResolver());
            if (setlistSongs != null) {
                SetlistSong newSong = setlistSongs.get(0);
                // Add a page at the given location
                int position = (int) newSong.getSequenceNum();
                // The new page's key is its sequence number plus one. For comparison, onCreate
                // maps sequence number n to page n-1 when opening a setlist. add raises the page
                // count by one and rebuilds all pages.
                mAdapter.add(position + 1, newSong);
            }

            // We want to force the current view to refresh, otherwise setlist song info
            // will update but it will say 1 of 5 songs
            LyricAdapter adapter = (LyricAdapter) mPager.getAdapter();
            LyricFragment frag = adapter.getFragment(mPager.getCurrentItem());
            if (frag != null) {
                frag.updateSetlistSongInfo(this.getContentResolver());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the one used when LyricSearchActivity is started from the insert-song
        // menu. The chosen song comes back in the "songid" extra.
        if (requestCode == 4 && data != null) { // insert song
            Bundle extras = data.getExtras();
            long song_id = extras.getLong("songid");
            insertSongIntoSetlist(song_id);
        }
    }
    /**
     * When a track ends and "play_audio_next_song" (default true) is on, the pager advances one
     * page. The page-change listener then loads and, depending on preferences, plays the next
     * song's audio. On the last page the clamped index leaves the pager where it is.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(LyricActivity.this);
        boolean next_song = prefs.getBoolean("play_audio_next_song",true);

        if (next_song && mIsPrepared) {
            int cp = mPager.getCurrentItem();
            mPager.setCurrentItem(cp + 1);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Application theme and purchase state are set up before super.onCreate and
        // setContentView.
        mApp = (MyApplication) getApplication();
        mApp.initTheme(this);
        mApp.updatePurchaseInfo();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyric_pager_activity);

        try
        {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(LyricActivity.this);
            // PDF dark mode comes from "pdf_theme". "dark" forces it on, "same" follows the app
            // theme (on for any theme but THEME_LIGHT), and any other value leaves it off. A
            // failure to initialise the PDF library is only logged, and the activity continues
            // without it.
            String theTheme = prefs.getString("pdf_theme", "same");
            Global.Init(this);
            Global.dark_mode = false;
            switch (theTheme) {
                case "dark":
                    Global.dark_mode = true;
                    break;
                case "same":
                    Global.dark_mode = mApp.getTheTheme() != Consts.THEME_LIGHT;
                    break;
            }
        }
        catch (Exception e)
        {
            Log.e(getClass().getSimpleName(), String.format("Could not load radaee PDF library. Error:%s", e.getMessage()));
        }
        // Enable the back button on the toolbar
        ActionBar actionBar = getSupportActionBar();
        // Number of pager pages. It stays 1 for a single song, or when a setlist row or catalog
        // cursor cannot be loaded.
        long count = 1;

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mSongID = b.getLong("songid");
            actionBar.setTitle(SongDBAdapter.getSongName(getContentResolver(), mSongID));
            // -1 means the activity was opened from the catalog rather than from a setlist.
            mSetlistSongID = b.getLong("setlistsongid", -1);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SetlistSong setlistSong = null;

        // If the setlist row is not found, mSetlistID stays -1 and count stays 1. The adapter then
        // falls back to a single page showing mSongID, because mSongsCursor is also null.
        if (mSetlistSongID != -1) {
            setlistSong = SetlistSongDBAdapter.getSetlistSong(getContentResolver(), mSetlistSongID);
            if (setlistSong != null) {
                mSetlistID = setlistSong.getSetlistID();
                count = SetlistSongDBAdapter.getSetlistSongCount(this, mSetlistID);
            }
        }
        else {
            count = 1;
            mFilter = SongCatalogFragment.getFilterPreferenceValue(this);
            if (b != null) {
                mTags = b.getString("tags", "");
            }
            else {
                mTags = SongCatalogFragment.getTagFilterPreferenceValue(this);
            }
            mSort = SongCatalogFragment.getSortPreferenceValue(this);
            // The query selects only _id. Each row becomes one page in cursor order, so page i
            // shows row i.
            mSongsCursor = SongDBAdapter.getSongsWithParameters(getContentResolver(), new String[]{"_id"}, "", mSort, mFilter, mTags, false);
            if (mSongsCursor != null) {
                count = mSongsCursor.getCount();
            }
        }

        // Page count and mode are fixed here. The only later change is through mAdapter.add.
        mAdapter = new LyricAdapter(
                getSupportFragmentManager(), this, mSongID, mSetlistID, count);
        mAutoScrollContainer = findViewById(R.id.auto_scroll_container);
        mPlayerContainer = findViewById(R.id.fragment_content);
        mMetronomeContainer = findViewById(R.id.metronome_container);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // Created here but attached to R.id.fragment_content by the transaction further down.
        mPlayerFragment = PlayerFragment.newInstance(mSongID);

        // default mediaplayer settings
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        // Fills in metronome and the named schedulers.
        MyApplication.component(this).inject(this);
        ButterKnife.bind(this);

        mMetronomeFragment = MetronomeFragment.newInstance(mSongID);
        mMetronomeFragment.delegate = this;
        boolean showAudioPlayer = true;
        try
        {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(LyricActivity.this);
            showAudioPlayer = prefs.getBoolean("showaudioplayer", true);
        }
        catch(Exception e) {

        }

        // An empty path means the song has no audio and the player is hidden. A non-empty path is
        // prepared at position 0 even if the player is hidden by preference, so later play
        // requests only need start.
        String fileName = SongDBAdapter.getAudioLocation(getContentResolver(), mSongID, mApp.getAllStorageLocations());
        fileName = DropboxUtil.getDropboxPath(this, fileName);

        if (fileName.isEmpty())
        {
            showAudioPlayer(false);
        }
        else {
            prepareSong(fileName, 0);
            if (showAudioPlayer) {
                if (!SongDBAdapter.isFileOnDevice(fileName))
                {
                    Toast.makeText(this, String.format(getString(R.string.noaudiolocation), fileName), Toast.LENGTH_LONG).show();
                    showAudioPlayer(false);
                }
                else {
                    showAudioPlayer(true);
                    // After recreation, such as rotation, the saved position is used only if audio
                    // was playing. For example, position 42000 ms with is_playing true makes
                    // playSong skip reloading, because mIsPrepared is already true, seek to 42000
                    // and start.
                    if (savedInstanceState != null) {
                        int pos = savedInstanceState.getInt("audio_playback_position");
                        boolean isPlaying = savedInstanceState.getBoolean("is_playing");
                        if (isPlaying){
                            playSong(fileName, pos);
                        }
                    }
                }
            }
            else {
                showAudioPlayer(false);
            }
        }
        // Two separate transactions replace whatever is in each container. commit schedules them,
        // so the fragments are not attached until the transactions run after this method.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Create a fragment
        fragmentTransaction.replace(R.id.fragment_content, mPlayerFragment);
        fragmentTransaction.commit();

        FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
        fragmentTransaction2.replace(R.id.metronome_container, mMetronomeFragment);
        fragmentTransaction2.commit();
        mAutoScrollContainer.setVisibility(View.VISIBLE);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            // Per-page setup. It closes open action modes, reads display and audio preferences,
            // stops and resets the player so the new page's file is loaded fresh, then updates
            // title, transposition, auto-scroll, metronome and player for that page's song.
            public void onPageSelected(int position) {
                if (mLyricPreferencesMode!= null) {
                    mLyricPreferencesMode.finish();
                }
                SharedPreferences prefs;
                boolean isTransposeUp = true;
                boolean showPlayAudioOnPageChange = true;
                boolean showAutoScrollOnPageChange = true;
                boolean showAudioPlayer = true;
                boolean showMetronome = false;
                try
                {
                    prefs = PreferenceManager
                            .getDefaultSharedPreferences(LyricActivity.this);
                    isTransposeUp = prefs.getBoolean("is_transpose_sharp", true);
                    showAudioPlayer = prefs.getBoolean("showaudioplayer", true);
                    showPlayAudioOnPageChange = prefs.getBoolean("play_audio_page_change", true);
                    showAutoScrollOnPageChange = prefs.getBoolean("start_auto_scroll_on_open", false);
                    showMetronome = prefs.getBoolean("showmetronome", false);
                }
                catch (Exception e) {
                }
                LyricAdapter adapter = (LyricAdapter) mPager.getAdapter();
                // Can be null when the fragment for this position is not in the adapter's map.
                // Then only the options menu is refreshed.
                LyricFragment frag = adapter.getFragment(position);
                // Make sure the actionbar is closed
                if(mScrollMode != null) {
                    mScrollMode.finish();
                }

                // Clearing mIsPrepared after reset makes the next prepareSong load the new page's
                // file instead of seeking in the old one.
                if (mMediaPlayer != null) {
                    if (mIsPrepared) {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                        }

                        if (mPlayerFragment != null) {
                            mPlayerFragment.resetPlayer();
                        }
                        mMediaPlayer.reset();
                        mIsPrepared = false;
                    }
                }

                if (frag != null) {
                    long curSongID = frag.getSongID();
                    // Hide the bottom song info bar here.
                    frag.hideSongNameBarIfNeeded();
                    if (curSongID != -1) {
                        // The metronome (playMetronome, showMetronome) follows the page shown.
                        mSongID = curSongID;
                        // An insert goes after the page shown.
                        mSetlistSongID = frag.getSetlistSongID();
                        long transposeValue = SongDBAdapter.getTransposeValue(getContentResolver(), curSongID);
                        long tempo = SongDBAdapter.getTempo(getContentResolver(), curSongID);
                        String songTitle = SongDBAdapter.getSongName(getContentResolver(), curSongID);
                        ActionBar actionBar = getSupportActionBar();
                        actionBar.setTitle(songTitle);
                        // Songs with a stored transpose value are transposed in the web view. For
                        // value 2 with "is_transpose_sharp" on, the URL is
                        // javascript:window.convert('2',true);
                        if (transposeValue != 0) {
                            AutoScrollWebView mWebView = (AutoScrollWebView) frag.getView().findViewById(R.id.lyricsview);
                            String url = "javascript:window.convert('" + String.format("%d", transposeValue) + "'," + isTransposeUp + ");";
                            mWebView.loadUrl(url);
                        }
                        String fileName = SongDBAdapter.getAudioLocation(getContentResolver(), curSongID, mApp.getAllStorageLocations());
                        fileName = DropboxUtil.getDropboxPath(LyricActivity.this, fileName);
                        if (showAutoScrollOnPageChange) {
                            frag.startAutoScroll();
                        }
                        // Add metronome stuff
                        if(mMetronomeFragment != null) {
                            mMetronomeFragment.setSongID(curSongID);
                            if (tempo != 0 && showMetronome)
                            {
                                mMetronomeContainer.setVisibility(View.VISIBLE);
                                if(mMetronomeIsPlaying) {
                                    mMetronomeFragment.stopMetronome();
                                    mMetronomeFragment.updateMetronome();
                                    mMetronomeFragment.playMetronome();
                                }
                                else
                                {
                                    mMetronomeFragment.updateMetronome();
                                    mMetronomeFragment.stopMetronome();
                                }
                            }
                            else
                            {
                                // The flag is saved before stopping and put back afterwards, so
                                // hiding the metronome on a page without a tempo keeps the playing
                                // state. The next page that has a tempo then restarts it in the branch above.
                                Boolean restoreValue = mMetronomeIsPlaying;
                                mMetronomeFragment.stopMetronome();
                                mMetronomeIsPlaying = restoreValue;
                                mMetronomeContainer.setVisibility(View.GONE);
                            }
                        }

                        // The player fragment always follows the page. Audio is started only when
                        // "play_audio_page_change" (default true) is on. Otherwise the file is
                        // prepared at 0 and the player reset, so a later play starts from the
                        // beginning.
                        mPlayerFragment.setSongID(curSongID);
                        if (!fileName.isEmpty() && SongDBAdapter.isFileOnDevice(fileName)) {
                            mPlayerFragment.setSongID(curSongID);
                            if (showPlayAudioOnPageChange) {
                                mPlayerFragment.playSong();
                            }
                            else
                            {
                                mIsPrepared = false;
                                prepareSong(fileName, 0);
                                mPlayerFragment.resetPlayer();
                            }
                            // When "showaudioplayer" is off, the container keeps its current
                            // visibility instead of being hidden.
                            if (showAudioPlayer) {
                                showAudioPlayer(true);
                            }
                        }
                        else {
                            showAudioPlayer(false);
                        }
                    }
                }
                // Rebuilds the options menu so show/hide items match the new page's player and
                // metronome state.
                LyricActivity.super.invalidateOptionsMenu();
            }
        });
        // Picks the starting page. A setlist song with sequence number 3 opens page 2.
        if (setlistSong != null) {
            long position = setlistSong.getSequenceNum();
            mPager.setCurrentItem((int)position - 1);
        }
        else {
            // The walk starts at the second row: moveToFirst, then moveToNext. i is 0 for row 1,
            // and a match calls setCurrentItem(i+1), so row r opens page r. A match on row 0 needs
            // no move because the pager starts on page 0. For example, a song in row 2 matches
            // when i is 1 and opens page 2.
            if (mSongID != -1 && mSongsCursor != null) {
                long i = 0;
                mSongsCursor.moveToFirst();
                while (mSongsCursor.moveToNext()) {
                    if (mSongsCursor.getColumnIndex("_id") != -1) {
                        Long curSongID = mSongsCursor.getLong(mSongsCursor.getColumnIndex("_id"));
                        if (curSongID.equals(mSongID)) {
                            mPager.setCurrentItem((int)i+1);
                        }
                    }
                    i++;
                }
            }
        }
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(LyricActivity.this);
        boolean stickyMetronome = prefs.getBoolean("showmetronome", false);
        // The metronome appears at start only if the opening song has a positive tempo.
        // showMetronome(true) also starts playback when the container was hidden. Both calls write
        // "showmetronome".
        if (SongDBAdapter.getTempo(this.getContentResolver(), mSongID) > 0) {
            showMetronome(stickyMetronome);
        }
        else
        {
            mMetronomeContainer.setVisibility(View.GONE);
        }

        // "lyrics_display" (default true) keeps the screen awake while lyrics are shown. onDestroy
        // clears the flag.
        boolean keepScreenOn = prefs.getBoolean("lyrics_display", true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if ((!mApp.getIsSetlistFeaturesEnabled()) &&
                (!mApp.getIsSetlistFeaturesEnabled())
                ){
        }
    }

    /**
     * Releases the player and sets it to null, so onPause and onSaveInstanceState after this point
     * skip audio. It also clears temporary PDF library data and closes the catalog cursor if still
     * open.
     */
    @Override
    public void onDestroy() {
        mPlayerFragment.resetPlayer();
        mIsPrepared = false;
        mMediaPlayer.release();
        mMediaPlayer = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Global.RemoveTmp();
        if (mSongsCursor != null && !mSongsCursor.isClosed()) {
            mSongsCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Maps hardware and pedal keys to commands stored in "bluetooth_pedal_N" preferences. Some
     * slots serve two keys: slot 1 serves PAGE_UP and DPAD_UP, slot 3 serves PAGE_DOWN and
     * DPAD_DOWN, and slot 4 serves SPACE and DPAD_RIGHT. The defaults for each pair match. Any
     * listed key is always consumed, because executeKeyCommand returns true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(LyricActivity.this);
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER: return executeKeyCommand(prefs.getString("bluetooth_pedal_5", "scroll_up"));
            case KeyEvent.KEYCODE_B: return executeKeyCommand(prefs.getString("bluetooth_pedal_6", "page_forward"));
            case KeyEvent.KEYCODE_PAGE_UP: return executeKeyCommand(prefs.getString("bluetooth_pedal_1", "page_backward"));
            case KeyEvent.KEYCODE_PAGE_DOWN: return executeKeyCommand(prefs.getString("bluetooth_pedal_3", "scroll_down"));
            case KeyEvent.KEYCODE_SPACE: return executeKeyCommand(prefs.getString("bluetooth_pedal_4", "page_forward"));

            case KeyEvent.KEYCODE_DPAD_UP: return executeKeyCommand(prefs.getString("bluetooth_pedal_1", "page_backward"));
            case KeyEvent.KEYCODE_DPAD_DOWN: return executeKeyCommand(prefs.getString("bluetooth_pedal_3", "scroll_down"));
            case KeyEvent.KEYCODE_DPAD_LEFT: return executeKeyCommand(prefs.getString("bluetooth_pedal_2", "scroll_up"));
            case KeyEvent.KEYCODE_DPAD_RIGHT: return executeKeyCommand(prefs.getString("bluetooth_pedal_4", "page_forward"));

            default: return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Toolbar play button, which runs the play actions with an auto-scroll action bar.
            case R.id.autoscroll:
                executePlayButtonActions(true);
                break;
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
            // Option 0 lists catalog songs not yet in the setlist. Option 1 opens lyric search
            // with request code 4, whose result onActivityResult turns into an insert.
            case R.id.insert_song:
                // Show a dialog with song catalog, or a search icon.
                AlertDialog.Builder popupMenuBuilder = new AlertDialog.Builder(this);
                popupMenuBuilder.setTitle("Choose an option");
                String [] options = new String [] {
                        "Song Catalog",
                        "Lyric Search",
                };
                popupMenuBuilder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case 0:
                                showInsertFromSongCatalogAlertDialog();
                                break;
                            case 1:
                                Intent intent = new Intent(LyricActivity.this, LyricSearchActivity.class);
                                intent.putExtra("showlyricsaftersearch", false);
                                startActivityForResult(intent, 4);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = popupMenuBuilder.create();
                dialog.show();
                break;
            // Hiding writes "showaudioplayer" false here, because showAudioPlayer(false) does not
            // write that preference. Showing needs no write, since showAudioPlayer(true) stores
            // true itself when it makes the container visible.
            case R.id.menu_hide_audio_player:
                showAudioPlayer(false);
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(LyricActivity.this);
                Editor editor = prefs.edit();
                editor.putBoolean("showaudioplayer", false);
                editor.apply();
                super.invalidateOptionsMenu();
                break;
            case R.id.menu_show_audio_player:
                showAudioPlayer(true);
                super.invalidateOptionsMenu();
                break;
            case R.id.menu_hide_metronome:
            {
                showMetronome(false);
                SharedPreferences prefs2 = PreferenceManager
                        .getDefaultSharedPreferences(LyricActivity.this);
                Editor editor2 = prefs2.edit();
                editor2.putBoolean("showmetronome", false);
                editor2.apply();
                super.invalidateOptionsMenu();
            }
            break;
            // The metronome is available only with setlist features enabled. Otherwise a purchase
            // alert is shown.
            case R.id.menu_metronome:
            {
                Boolean isSetlistFeaturesEnabled = ((MyApplication) getApplication()).getIsSetlistFeaturesEnabled();
                if (isSetlistFeaturesEnabled) {
                    showMetronome(true);
                    super.invalidateOptionsMenu();
                }
                else {
                    String heading = getString(R.string.purchase);
                    String feature = getString(R.string.metronome);
                    String message = String.format(getString(R.string.purchase_alert_message), feature);
                    UserInterfaceUtil.createPurchaseAlert(this, heading, message);
                }
            }
            break;
        }
        // Every case except Home also passes the item to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mMediaPlayer is null only after onDestroy.
        if (mMediaPlayer != null) {
            // On rotation the player plays on until onDestroy, so onSaveInstanceState records it
            // as playing and the new activity resumes it.
            if (mMediaPlayer.isPlaying() && !isChangingConfigurations()) {
                pauseSong();
            }

            // When the activity is finishing, audio is released here rather than waiting for
            // onDestroy.
            if (isFinishing()) {
                dispose();
                finish();
            }
        }
        else
        {
            if (isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state members from saved instance
        mSongID = savedInstanceState.getLong("songid");
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current song and playback state
        outState.putLong("songid", mSongID);
        if (mMediaPlayer!= null) {
            int pos = mMediaPlayer.getCurrentPosition();
            outState.putInt("audio_playback_position", pos);
            outState.putBoolean("is_playing", mMediaPlayer.isPlaying());
        }
    }

    @Override
    public void onStart() {
        super.onStart();  // Always call the superclass method first
    }

    /**
     * Errors from pause, such as a player in a state that cannot pause, are printed and ignored.
     */
    public void pauseSong() {
        try
        {
            mMediaPlayer.pause();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Toggles the metronome for the current song and shows its container. Starting also sets
     * mMetronomeIsPlaying and saves "showmetronome" as true. Stopping leaves the container visible
     * and the preference unchanged.
     */
    public void playMetronome() {
        mMetronomeContainer.setVisibility(View.VISIBLE);
        mMetronomeFragment.setSongID(mSongID);
        if (!mMetronomeFragment.isPlaying()) {
            mMetronomeFragment.playMetronome();
            mMetronomeIsPlaying = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LyricActivity.this);
            Editor editor2 = prefs.edit();
            editor2.putBoolean("showmetronome", true);
            editor2.apply();
            invalidateOptionsMenu();
        }
        else {
            mMetronomeFragment.stopMetronome();
            mMetronomeIsPlaying = false;
        }
    }
    /**
     * Returns true only when the file was prepared and playback started. An empty path returns
     * false without touching the player.
     */
    public boolean playSong(String filePath, int pos) {
        boolean prepared = false;
        try {
            if (!filePath.isEmpty() && prepareSong(filePath, pos)) {
                mMediaPlayer.start();
                prepared = true;
            }
        }
        catch (Exception e){
            prepared = false;
            e.printStackTrace();
        }
        return prepared;
    }

    /**
     * Loads filePath only when no source is prepared. Otherwise it just seeks, so the caller must
     * clear mIsPrepared to switch files. pos 0 or less means no seek. A missing file returns false
     * before the player is touched. prepare() runs synchronously on the calling thread. Any caught
     * exception returns false and leaves mIsPrepared false.
     */
    public boolean prepareSong(String filePath, int pos) {
        boolean prepared = true;
        if(!SongDBAdapter.isFileOnDevice(filePath)) {
            return false;
        }
        try {
            if(!mIsPrepared) {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(filePath);
                mMediaPlayer.prepare();
                mIsPrepared = true;
            }
            if (pos > 0) {
                mMediaPlayer.seekTo(pos);
            }
            prepared = true;
        }
        catch (IllegalArgumentException e){
            prepared = false;
            e.printStackTrace();

        }
        catch (SecurityException e){
            prepared = false;
            e.printStackTrace();
        }
        catch (IllegalStateException e){
            prepared = false;
            e.printStackTrace();
        }
        catch (IOException e){
            prepared = false;
            e.printStackTrace();
        }

        return prepared;
    }

    /**
     * Changes visibility only on a GONE to VISIBLE or VISIBLE to GONE transition.
     * "showaudioplayer" is written true only when the player is shown; hiding never writes it. The
     * menu is rebuilt and the metronome height recomputed, because that height depends on the
     * player's visibility.
     */
    public void showAudioPlayer(boolean show)
    {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(LyricActivity.this);
        Editor editor = prefs.edit();

        if (show)
        {
            if (mPlayerContainer.getVisibility() == View.GONE) {
                mPlayerContainer.setVisibility(View.VISIBLE);
                editor.putBoolean("showaudioplayer", true);
            }
        }
        else {
            if (mPlayerContainer.getVisibility() == View.VISIBLE) {
                mPlayerContainer.setVisibility(View.GONE);
            }
        }
        editor.apply();
        super.invalidateOptionsMenu();
        adjustMetronomeFragmentHeight();
    }

    /**
     * Dialog for the play-button action preferences that executePlayButtonActions and the
     * page-change and completion handlers read.
     */
    public static class AudioPlayerPrefDialogFragment extends DialogFragment implements View.OnClickListener {
        Context mContext;
        Button mSaveButton;
        Button mCancelButton;

        private CheckBox mStartAutoScroll;
        private CheckBox mStartMetronome;
        private CheckBox mPlayAudio;
        private CheckBox mPlayMetronomeMeasures;
        private EditText mStartMetronomeBeats;
        private CheckBox mPlayAudioPageChange;
        private CheckBox mPlayAudioNextSong;
        private CheckBox mEnableDoubleTap;

        public static AudioPlayerPrefDialogFragment newInstance() {
            AudioPlayerPrefDialogFragment frag = new AudioPlayerPrefDialogFragment();
            return frag;
        }

        /**
         * Saving requires setlist features, and without them a purchase alert is shown instead.
         * The dialog is dismissed either way.
         */
        public void onClick(View v) {
            if (v == mSaveButton) {
                MyApplication application = (MyApplication) getActivity().getApplication();
                if (application.getIsSetlistFeaturesEnabled()) {
                    boolean autoscroll = mStartAutoScroll.isChecked();
                    boolean metronome = mStartMetronome.isChecked();
                    boolean showAudioPlayer = mPlayAudio.isChecked();
                    boolean playMetronomeMeasures = mPlayMetronomeMeasures.isChecked();
                    // An empty or non-numeric beats field gives the default of 4. It is parsed
                    // even when the measures option is unchecked.
                    Long playMetronomeBeats = NumberUtils.toLong(mStartMetronomeBeats.getText().toString(), 4);
                    boolean showAudioPlayerPageChange = mPlayAudioPageChange.isChecked();
                    boolean showAudioPlayerNextSong = mPlayAudioNextSong.isChecked();
                    boolean doubleTap = mEnableDoubleTap.isChecked();

                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    Editor editor = prefs.edit();
                    editor.putBoolean("start_auto_scroll_on_play", autoscroll);
                    editor.putBoolean("start_metronome_on_play", metronome);
                    editor.putBoolean("play_audio_auto_scroll", showAudioPlayer);
                    editor.putBoolean("play_metronome_for_x_measures", playMetronomeMeasures);
                    editor.putLong("play_metronome_beats", playMetronomeBeats);
                    editor.putBoolean("play_audio_page_change", showAudioPlayerPageChange);
                    editor.putBoolean("play_audio_next_song", showAudioPlayerNextSong);
                    editor.putBoolean("double_tap_to_start_actions", doubleTap);
                    editor.apply();    }
                else {
                    String heading = getActivity().getString(R.string.purchase);
                    String feature = getActivity().getString(R.string.show_audio_player_pref);
                    String message = String.format(getActivity().getString(R.string.purchase_alert_message), feature);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), heading, message);
                }
                dismiss();
            }
            if (v == mCancelButton) {
                dismiss();
            }
        }

        /**
         * Views are wired only when the fragment is shown as a dialog. Without one, the view is
         * returned with no listeners and the button fields stay null.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_audio_player_pref, container, false);
            Dialog dialog = this.getDialog();

            if (null != dialog) {
                mContext = dialog.getContext();
                String headerString1 = mContext.getString(R.string.actions);
                dialog.setTitle(headerString1);

                mSaveButton = (Button) v.findViewById(R.id.save);
                mSaveButton.setOnClickListener(this);
                mCancelButton = (Button) v.findViewById(R.id.cancel);
                mCancelButton.setOnClickListener(this);

                mStartAutoScroll = (CheckBox) v.findViewById(R.id.start_auto_scroll);
                mStartMetronome = (CheckBox) v.findViewById(R.id.start_metronome);
                mPlayAudio = (CheckBox) v.findViewById(R.id.play_audio);
                mPlayMetronomeMeasures = (CheckBox) v.findViewById(R.id.play_metronome_for_measures);
                mStartMetronomeBeats = (EditText) v.findViewById(R.id.metronome_beats);
                mPlayAudioPageChange = (CheckBox) v.findViewById(R.id.audio_page_change);
                mPlayAudioNextSong = (CheckBox) v.findViewById(R.id.audio_next_song);
                mEnableDoubleTap = (CheckBox) v.findViewById(R.id.double_tap);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean autoScroll = prefs.getBoolean("start_auto_scroll_on_play", true);
                boolean startMetronome = prefs.getBoolean("start_metronome_on_play", false);
                boolean playAudio = prefs.getBoolean("play_audio_auto_scroll", false);
                boolean playMetronomeMeasures = prefs.getBoolean("play_metronome_for_x_measures", false);
                Long playMetronomeBeats = prefs.getLong("play_metronome_beats", 4);
                boolean playAudioPageChange = prefs.getBoolean("play_audio_page_change",true);
                boolean playAudioNextSong = prefs.getBoolean("play_audio_next_song",true);
                boolean doubleTap = prefs.getBoolean("double_tap_to_start_actions", true);

                mStartAutoScroll.setChecked(autoScroll);
                mStartMetronome.setChecked(startMetronome);
                mPlayAudio.setChecked(playAudio);
                // Enables the beats field whenever the user toggles the measures box. setChecked
                // does not fire an OnClickListener, so the initial enabled state is set separately
                // two lines below.
                mPlayMetronomeMeasures.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CompoundButton checkBox = (CompoundButton) view;
                        Boolean checked = checkBox.isChecked();
                        mStartMetronomeBeats.setEnabled(checked);
                    }
                });
                mPlayMetronomeMeasures.setChecked(playMetronomeMeasures);
                mStartMetronomeBeats.setText(Long.toString(playMetronomeBeats));
                mStartMetronomeBeats.setEnabled(playMetronomeMeasures);
                mPlayAudioPageChange.setChecked(playAudioPageChange);
                mPlayAudioNextSong.setChecked(playAudioNextSong);
                mEnableDoubleTap.setChecked(doubleTap);
            }
            return v;
        }
    }

    /**
     * Dialog for which lyric parts and info bars are shown. After saving, it notifies the listener
     * set through setDelegate, if any.
     */
    public static class LyricVisibilityDialogFragment extends DialogFragment implements View.OnClickListener {
        Context mContext;
        Button mSaveButton;
        Button mCancelButton;
        private LyricVisibilityListener mListener;
        private RadioButton mShowLyricsAndChords;
        private RadioButton mShowLyricsOnly;
        private RadioButton mShowChordsOnly;
        private CheckBox mShowTitle;
        private CheckBox mShowKey;
        private CheckBox mShowTempo;
        private CheckBox mShowStatusBar;

        public static LyricVisibilityDialogFragment newInstance() {
            LyricVisibilityDialogFragment frag = new LyricVisibilityDialogFragment();
            return frag;
        }
        public void setDelegate(LyricVisibilityListener delegate) {
            mListener = delegate;
        }

        public void onClick(View v) {
            if (v == mSaveButton) {
                boolean showLyricAndChords = mShowLyricsAndChords.isChecked();
                boolean showLyrics =  mShowLyricsOnly.isChecked();
                boolean showChords =  mShowChordsOnly.isChecked();
                boolean showTitle = mShowTitle.isChecked();
                boolean showKey = mShowKey.isChecked();
                boolean showTempo = mShowTempo.isChecked();
                boolean showStatusBar = mShowStatusBar.isChecked();
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                Editor editor = prefs.edit();
                editor.putBoolean("show_lyric_chords", showLyricAndChords);
                editor.putBoolean("show_lyrics", showLyrics);
                editor.putBoolean("show_chords", showChords);
                editor.putBoolean("show_title", showTitle);
                editor.putBoolean("show_key", showKey);
                editor.putBoolean("show_tempo", showTempo);
                editor.putBoolean("show_status_bar", showStatusBar);
                // commit writes before returning and before the listener runs, so the listener can
                // rely on the new values being stored.
                editor.commit();
                dismiss();
                if (mListener != null) {
                    mListener.userChangedLyricVisibility();
                }
            }

            if (v == mCancelButton) {
                dismiss();
            }
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_lyric_pref, container, false);
            Dialog dialog = this.getDialog();

            if (null != dialog) {
                mContext = dialog.getContext();
                if (mContext != null) {
                    String headerString1 = mContext.getString(R.string.show_lyric_items);
                    dialog.setTitle(headerString1);

                    mSaveButton = (Button) v.findViewById(R.id.save);
                    mSaveButton.setOnClickListener(this);
                    mCancelButton = (Button) v.findViewById(R.id.cancel);
                    mCancelButton.setOnClickListener(this);

                    mShowLyricsAndChords = (RadioButton) v.findViewById(R.id.show_lyric_chords);
                    mShowLyricsOnly = (RadioButton) v.findViewById(R.id.show_lyrics_only);
                    mShowChordsOnly = (RadioButton) v.findViewById(R.id.show_chords_only);
                    mShowTitle = (CheckBox) v.findViewById(R.id.show_title);
                    mShowKey = (CheckBox) v.findViewById(R.id.show_key);
                    mShowTempo = (CheckBox) v.findViewById(R.id.show_tempo);
                    mShowStatusBar = (CheckBox) v.findViewById(R.id.show_setlist_song_status_bar);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    boolean showLyricChords = prefs.getBoolean("show_lyric_chords", true);
                    boolean showLyrics = prefs.getBoolean("show_lyrics", false);
                    boolean showChords = prefs.getBoolean("show_chords", false);
                    boolean showTitle = prefs.getBoolean("show_title", true);
                    boolean showKey = prefs.getBoolean("show_key", true);
                    boolean showTempo = prefs.getBoolean("show_tempo", true);
                    boolean showStatusBar = prefs.getBoolean("show_status_bar", true);

                    mShowLyricsAndChords.setChecked(showLyricChords);
                    mShowLyricsOnly.setChecked(showLyrics);
                    mShowChordsOnly.setChecked(showChords);
                    mShowTitle.setChecked(showTitle);
                    mShowKey.setChecked(showKey);
                    mShowTempo.setChecked(showTempo);
                    mShowStatusBar.setChecked(showStatusBar);
                }
            }
            return v;
        }
    }

    /**
     * Lists catalog songs, with the current filter, tags and sort, that are not already in
     * mSetlistID. Picking one inserts it after the current page. The cursor and database helper
     * stay open while the dialog is shown and are closed when it is dismissed.
     */
    public void showInsertFromSongCatalogAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LyricActivity.this);
        builder.setTitle(R.string.selectsongs);
        String songSort = SongCatalogFragment.getSortPreferenceValue(this);
        String existingSongInSetlistIds = SetlistSongDBAdapter.getSongIdsInSetlist(getContentResolver(), mSetlistID);
        String filter = SongCatalogFragment.getFilterPreferenceValue(this);
        String tags = SongCatalogFragment.getTagFilterPreferenceValue(this);
        SetlistHelperDatabase setlistHelperDatabase = new SetlistHelperDatabase(this);
        final Cursor songCursor = SongDBAdapter.getAllSongsItemsExCursor(setlistHelperDatabase.getReadableDatabase(), "", existingSongInSetlistIds, false, songSort, filter, tags);
        builder.setAdapter(
                new SongItemAdapter(this, songCursor),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read the row the user tapped
                        songCursor.moveToPosition(which);
                        int item = songCursor.getInt(songCursor.getColumnIndex("_id"));
                        insertSongIntoSetlist(item);
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog2 = builder.create();
        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                songCursor.close();
                setlistHelperDatabase.close();
            }
        });
        dialog2.show();
    }

    /**
     * Only records the playing state. It starts or stops nothing.
     */
    public void startMetronome(boolean isPlaying) {
        mMetronomeIsPlaying = isPlaying;
    }

    public void stop() {
        mMediaPlayer.stop();
    }

    public interface AudioPlayerPrefDialogListener {
        void userSelectedAValue(String itemsString);
    }

    /**
     * Called by LyricVisibilityDialogFragment after it saves new visibility preferences.
     */
    public interface LyricVisibilityListener {
        void userChangedLyricVisibility();
    }

    /**
     * Builds one LyricFragment per page from one of three sources: setlist rows by sequence
     * number, the activity's catalog cursor by row, or, as a fallback, the single song it was
     * created with. It keeps a map from position to live fragment so the activity can reach the
     * current page.
     */
    public static class LyricAdapter extends FragmentStatePagerAdapter {
        FragmentManager mFragmentManager;
        long mSongID = -1;
        long mSetlistID = -1;
        long mCount = -1;
        LyricActivity mParent;

        /**
         * Holds only positions whose fragments have been created and not yet destroyed.
         * getFragment returns null for any other position.
         */
        private Map<Integer, LyricFragment> mPageReferenceMap;

        public LyricAdapter(FragmentManager fm, LyricActivity parent, long songID, long setlistID, long count) {
            super(fm);
            mPageReferenceMap = new HashMap<>();
            mSongID = songID;
            mSetlistID = setlistID;
            mParent = parent;
            mCount = count;
            mFragmentManager = fm;
        }

        /**
         * Stores a fragment for the new setlist row under position, raises the count and notifies.
         * Because getItemPosition returns POSITION_NONE, the pager then destroys and recreates its
         * pages through getItem.
         */
        public void add(int position, SetlistSong setlistSong) {
            LyricFragment newFragment;
            newFragment = LyricFragment.newInstance(
                    setlistSong.getSongID(), setlistSong.getSetlistID(),
                    setlistSong.getID(), setlistSong.getSequenceNum(), setlistSong.getDisplaySequenceNum());
            mPageReferenceMap.put(position, newFragment);
            this.mCount++;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The long count is narrowed to int.
            return (int) mCount;
        }

        @Override
        public Fragment getItem(int i) {
            // In setlist mode, page i shows the row with sequence number i+1, so page 0 is
            // sequence 1. A database helper is opened per call and closed in finally. If reading
            // the row throws, for example on an empty cursor, the method falls through to the
            // single-song page below.
            if (mSetlistID != -1) {
                SetlistHelperDatabase mDatabaseHelper = new SetlistHelperDatabase(mParent.getBaseContext());
                Cursor setlistSongCursor = SongDBAdapter.getAllSongsInSetlistItemsCursor(mDatabaseHelper.getReadableDatabase(), Long.valueOf(mSetlistID), Long.valueOf(i + 1));
                if (setlistSongCursor != null) {
                    setlistSongCursor.moveToFirst();
                    try {
                        Long songID = setlistSongCursor.getLong(setlistSongCursor.getColumnIndex("songid"));
                        Long setlistID = setlistSongCursor.getLong(setlistSongCursor.getColumnIndex("setlistid"));
                        Long setlistSongID = setlistSongCursor.getLong(setlistSongCursor.getColumnIndex("_id"));
                        Long sequenceNum = setlistSongCursor.getLong(setlistSongCursor.getColumnIndex("sequencenumber"));
                        Long displaySequenceNum = setlistSongCursor.getLong(setlistSongCursor.getColumnIndex("displaysequencenumber"));
                        LyricFragment newFragment = LyricFragment.newInstance(songID, setlistID, setlistSongID, sequenceNum, displaySequenceNum);
                        mPageReferenceMap.put(i, newFragment);
                        return newFragment;
                    }
                    catch (Exception e)
                    {
                        setlistSongCursor.close();
                    }
                    finally
                    {
                        setlistSongCursor.close();
                        mDatabaseHelper.close();
                    }
                }
            }
            else {
                // The user is just browsing a list of songs and there are no setlist songs.
                if (mParent != null) {
                    // In catalog mode, page i shows row i of the activity's cursor. A position
                    // past the end falls through to the single-song page.
                    if (mParent.mSongsCursor != null) {
                        if (mParent.mSongsCursor.getCount() > 0) {
                            if (mParent.mSongsCursor.moveToPosition(i)) {
                                int songID = mParent.mSongsCursor.getInt(mParent.mSongsCursor.getColumnIndex("_id"));
                                LyricFragment newFragment = LyricFragment.newInstance(songID, -1L, -1L, -1L, -1L);
                                mPageReferenceMap.put(i, newFragment);
                                return newFragment;
                            }
                        }
                    }
                }
            }
            // Fallback page showing the song the adapter was created with, with no setlist
            // information.
            LyricFragment newFragment = LyricFragment.newInstance(mSongID, -1L, -1L, -1L, -1L);
            mPageReferenceMap.put(i, newFragment);
            return newFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page is treated as removed on notifyDataSetChanged, so all pages are
            // rebuilt after an insert.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState(){
            // Returning null means the pager saves no page fragment state across recreation.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map limited to fragments the pager still holds.
            mPageReferenceMap.remove(position);
        }

        public LyricFragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

        /**
         * Does not call notifyDataSetChanged, so the pager does not see the new count until
         * something else notifies it.
         */
        public void setCount(long count) {
            this.mCount = count;
        }
    }
    /**
     * A visible player with a visible metronome gives the metronome 180 dp. A hidden player gives
     * it 80 dp whatever its visibility. A visible player with a hidden metronome leaves the height
     * unchanged. At display density 2.0, these are 360 px and 160 px.
     */
    private void adjustMetronomeFragmentHeight() {
        int metronomeVisibility = mMetronomeContainer.getVisibility();
        ViewGroup.LayoutParams params = mMetronomeContainer.getLayoutParams();
        if (mPlayerContainer.getVisibility() == View.VISIBLE) {
            if (mMetronomeContainer != null && metronomeVisibility == View.VISIBLE) {
                params.height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
            }
        } else {
            params.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        }
        mMetronomeContainer.setLayoutParams(params);
    }
    /**
     * Saves "showmetronome" on every call. Showing from GONE starts the metronome for mSongID if
     * it is not already playing. Hiding from VISIBLE stops it if playing. If the container is
     * already in the requested state, only the height is recomputed.
     */
    public void showMetronome(boolean show)
    {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(LyricActivity.this);
        Editor editor = prefs.edit();
        editor.putBoolean("showmetronome", show);
        editor.apply();

        if (show)
        {
            if (mMetronomeContainer.getVisibility() == View.GONE) {
                mMetronomeContainer.setVisibility(View.VISIBLE);
                mMetronomeFragment.setSongID(mSongID);
                if (!mMetronomeFragment.isPlaying()) {
                    mMetronomeIsPlaying = true;
                    mMetronomeFragment.playMetronome();
                }
            }
        }
        else {
            if (mMetronomeContainer.getVisibility() == View.VISIBLE) {
                mMetronomeContainer.setVisibility(View.GONE);
                if (mMetronomeFragment.isPlaying()) {
                    mMetronomeIsPlaying = false;
                    mMetronomeFragment.stopMetronome();
                }

            }
        }
        adjustMetronomeFragmentHeight();
    }

}
