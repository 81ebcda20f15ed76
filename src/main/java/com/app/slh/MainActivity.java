/*
 * Runs the app's main screen: a navigation drawer whose rows swap fragments into one container,
 * plus first-run and upgrade housekeeping. onCreate applies the theme, seeds sample data once,
 * builds the drawer rows, shows a what's-new dialog when the stored version differs, opens the
 * song catalog and asks for storage permission. A drawer tap goes through SlideMenuClickListener
 * to displayView, which picks a fragment by list position and passes it to openFragment. The
 * chosen fragment stays in mSelectedFragment, where the options-menu methods later read it through
 * INavDrawerFragment or concrete casts. Flags for the version and the samples persist in
 * SharedPreferences across launches.
 */
package com.app.slh;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.Adapter.Items.Item;
import com.app.slh.Adapter.Items.NavDrawerItem;
import com.app.slh.Adapter.Items.NavDrawerSection;
import com.app.slh.Adapter.NavDrawerListAdapter;
import com.app.slh.Fragments.Accounts;
import com.app.slh.Fragments.INavDrawerFragment;
import com.app.slh.Fragments.LyricSearchFragment;
import com.app.slh.Fragments.SetlistFragment;
import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.Fragments.SyncFragment;
import com.app.slh.Fragments.TagListFragment;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Drawer row positions, the order of navDrawerItems built in onCreate, and the case labels in
 * displayView must stay aligned. Position 0 is the header section, and positions 1 through 8 are
 * the rows added after it, in order. Inserting a row in onCreate without renumbering displayView
 * would open the wrong screen for every later row.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * readLine in onSendDiagnostics strips line terminators, so this platform separator is
     * appended after each line to rebuild the log text.
     */
    public static final String LOG_LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Request code passed to ActivityCompat.requestPermissions at the end of onCreate, so the
     * permission result can be matched to that request.
     */
    public static final int MY_PERMISSION_READ_WRITE_ACCESS = 2;

    /**
     * Starts empty and is replaced with the package's versionName in onCreate. If the package
     * lookup throws, it stays "". It feeds the drawer header text and the comparison in
     * showUpgradeMessageIfNeeded, so it must be filled before both run.
     */
    String mVersion = "";
    /**
     * Assigned at the very start of onCreate, before super.onCreate, because initTheme needs it
     * first. onCreateOptionsMenu and onActivityResult also read it later.
     */
    MyApplication mApp;
    TextView mFooterText;

    /**
     * Fragment last chosen from the drawer or the accounts menu item. onCreateOptionsMenu casts it
     * to INavDrawerFragment, so every fragment stored here must implement that interface. It stays
     * null until displayView(1) runs in onCreate.
     */
    Fragment mSelectedFragment = null;
    /**
     * Built during field initialization, which runs on the main thread when the activity is
     * constructed. Because it holds the activity only through a WeakReference, a pending message
     * does not keep a destroyed activity in memory.
     */
    private final SyncHandler mSyncHandler = new SyncHandler(this);
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Created in onCreate. onConfigurationChanged, onPostCreate and onOptionsItemSelected all
     * dereference it, so they rely on onCreate having completed.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    /**
     * Indices in this resource array do not match drawer positions. Position 1 uses index 0, 2
     * uses 1, 3 uses 7, 4 uses 2, 5 uses 3, 6 uses 4 and 7 uses 5. Position 8 takes a decoded
     * label instead and only borrows icon 6.
     */
    private String[] navMenuTitles;
    /**
     * Read only while onCreate builds the drawer rows. It is recycled right after, so any later
     * getResourceId call on it would be invalid.
     */
    private TypedArray navMenuIcons;
    /**
     * Order of insertion here defines the position that SlideMenuClickListener hands to
     * displayView.
     */
    private ArrayList<Item> navDrawerItems;
    private NavDrawerListAdapter adapter;

    /**
     * Seeds four songs, one break and a setlist that holds all five. A flag in this activity's
     * private preferences makes it run at most once per install. It is called from onCreate before
     * the layout is set, so the catalog fragment opened later already finds the rows.
     */
    private void createSampleSongs() {
        // getPreferences returns a file private to this activity. It is separate from the default
        // preferences that showUpgradeMessageIfNeeded uses, so the two flags never collide.
        SharedPreferences mSharedPreferences = getPreferences(MODE_PRIVATE);

        // A missing key yields "no", so a fresh install enters the block below. Any stored value
        // other than "no" skips seeding entirely.
        String createsamples = mSharedPreferences.getString("createsamples", "no");

        // Create the samples only once
        if (createsamples.equals("no")) {
            // See if the sample songs exist
            Song song1 = SongDBAdapter.getSongFromName(getContentResolver(), "Amazing Grace");
            // A song with this exact name is used as the marker that samples already exist. If it
            // is found, nothing is inserted, but the flag is still set below, so the check never
            // repeats.
            if (song1 == null) {
                // One genre row is created and its id is reused by the four real songs. Each
                // insert gets -1L in place of an id, and the returned long is the new row's id
                // that the next objects reference.
                long genreid = GenreDBAdapter.insertGenre(getContentResolver(), "Blues", -1L);
                long artistid = ArtistDBAdapter.insertArtist(getContentResolver(), "Eddie Green", -1L, true);
                // Each artist insert returns a fresh id that is assigned to artistid right before
                // the Song that uses it is built. Reordering these pairs would attach songs to the
                // wrong artist. The last argument stamps the current UTC date from DateConverter.
                Song newItem = new Song(-1L, "A Good Man Is Hard to Find", 0L, artistid, genreid, 90L, 230L, "", 0L, getString(R.string.good_man), "sample_user", 0L, "A", -1L, DateConverter.getCurrentUTCDate());

                artistid = ArtistDBAdapter.insertArtist(getContentResolver(), "A. A. Chapman", -1L, true);
                Song newItem2 = new Song(-1L, "Oh Aint I Got the Blues!", 0L, artistid, genreid, 100L, 260L, "", 0L, getString(R.string.got_the_blues), "sample_user", 0L, "G", -1L, DateConverter.getCurrentUTCDate());

                artistid = ArtistDBAdapter.insertArtist(getContentResolver(), "Al Bernard", -1L, true);
                Song newItem3 = new Song(-1L, "Read 'Em and Weep", 0L, artistid, genreid, 100L, 260L, "", 0L, getString(R.string.read_em_weep), "sample_user", 0L, "C", -1L, DateConverter.getCurrentUTCDate());

                artistid = ArtistDBAdapter.insertArtist(getContentResolver(), "John Newton", -1L, true);
                Song newItem4 = new Song(-1L, "Amazing Grace", 0L, artistid, genreid, 100L, 260L, "", 0L, getString(R.string.amazing_grace), "sample_user", 0L, "F", -1L, DateConverter.getCurrentUTCDate());

                // The break row differs from the songs: it passes 1L as its third argument where
                // songs pass 0L, uses -1L for artist and genre ids, zero for the two numeric
                // fields, and an empty lyric string.
                Song newItem5 = new Song(-1L, "End of set 1", 1L, -1L, -1L, 0L, 0L, "", 0L, "", "sample_user", 0L, "", -1L, DateConverter.getCurrentUTCDate());
                // The setlist is inserted before any SetlistSong so that its id is available to
                // every link row built below.
                Long setlistid = SetlistDBAdapter.insertSetlist(getContentResolver(), new SetlistItem(-1L, "Sample Setlist"), true);
                // insertSong runs inside each constructor call, so songs are written in setlist
                // order: the Amazing Grace song, the blues song, the break, then the remaining
                // two. The fourth argument runs 1 to 5 without gaps. The fifth runs 1, 2, -1, 3,
                // 4, so the break gets -1 and the songs after it continue the count from 3.
                SetlistSong setlistSong = new SetlistSong(-1L, setlistid,
                        SongDBAdapter.insertSong(getContentResolver(), newItem4, true), 1L, 1L);
                SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), setlistSong);
                setlistSong = new SetlistSong(-1L, setlistid,
                        SongDBAdapter.insertSong(getContentResolver(), newItem2, true), 2L, 2L);
                SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), setlistSong);
                setlistSong = new SetlistSong(-1L, setlistid,
                        SongDBAdapter.insertSong(getContentResolver(), newItem5, true), 3L, -1L);
                SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), setlistSong);
                setlistSong = new SetlistSong(-1L, setlistid,
                        SongDBAdapter.insertSong(getContentResolver(), newItem, true), 4L, 3L);
                SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), setlistSong);
                setlistSong = new SetlistSong(-1L, setlistid,
                        SongDBAdapter.insertSong(getContentResolver(), newItem3, true), 5L, 4L);
                SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), setlistSong);

            }
            // Reached whether or not samples were inserted, so the marker lookup above happens at
            // most once. commit writes synchronously, so the flag is on disk before onCreate
            // continues.
            SharedPreferences.Editor spe = mSharedPreferences.edit();
            spe.putString("createsamples", "yes");
            spe.commit();
        }

    }

    /**
     * Maps a drawer position to a screen, updates the title and check mark, closes the drawer and
     * shows the chosen fragment. It is called by SlideMenuClickListener and once by onCreate with
     * position 1. Positions 1 to 5 create a fresh fragment each time. Positions 6 to 8 leave the
     * activity or open an external view, and 0 or any other value falls to default.
     */
    private void displayView(int itemPos) {
        // update the main content by replacing fragments

        String title = getSupportActionBar().getTitle() != null ? getSupportActionBar().getTitle().toString() : "";
        // Fallback value for the row to mark. If the list has no selection, getSelectedItemId
        // returns AdapterView.INVALID_ROW_ID, which is Long.MIN_VALUE. Its low 32 bits are zero,
        // so the int casts below turn it into 0.
        long itemID = mDrawerList.getSelectedItemId();

        switch (itemPos) {
            // Position 1 is the first row after the header. Cases 1 to 5 each store a new
            // fragment, take the matching title from navMenuTitles and set itemID to the position
            // so that same row gets checked.
            case 1:
                mSelectedFragment = new SongCatalogFragment();
                title = navMenuTitles[0];
                itemID = itemPos;
                break;
            case 2:
                mSelectedFragment = new SetlistFragment();
                title = navMenuTitles[1];
                itemID = itemPos;
                break;
            // The tag row sits at drawer position 3 but reads title index 7. This matches how
            // onCreate built that row from navMenuTitles[7] and icon 7.
            case 3:
                mSelectedFragment = new TagListFragment();
                title = navMenuTitles[7];
                itemID = itemPos;
                break;
            case 4:
                mSelectedFragment = new LyricSearchFragment();
                title = navMenuTitles[2];
                itemID = itemPos;
                break;
            case 5:
                mSelectedFragment = new SyncFragment();
                title = navMenuTitles[3];
                itemID = itemPos;
                break;
            // Finishes this activity and then launches the preferences screen for a result. The
            // code after the switch still runs on this finishing instance, with mSelectedFragment
            // unchanged.
            case 6:
                finish();
                Intent startPreferencesActivity = new Intent(this, PreferencesActivity.class);
                startActivityForResult(startPreferencesActivity, 0);
                break;
            // Hands a fixed help page URI to whatever app handles ACTION_VIEW. This activity stays
            // on screen underneath.
            case 7:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.bandapp.example/")));
                break;
            // The target URI is decoded at runtime from a Base64 constant and opened with
            // ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK starts the handler in its own task.
            case 8:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                byte[] data = android.util.Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", android.util.Base64.DEFAULT);
                startActivity(intent.setData(Uri.parse(new String(data))));
                break;
            // Position 0, the header section, lands here along with any unexpected position.
            // Nothing is created, but the shared tail below still runs and re-opens whatever
            // fragment is current.
            default:
                break;
        }

        // update selected item and title, then close the drawer
        mDrawerList.setItemChecked((int) itemID, true);
        // Marks and scrolls to the row for itemID. For positions 6 to 8 and default, itemID keeps
        // the fallback from getSelectedItemId rather than the tapped position.
        mDrawerList.setSelection((int) itemID);
        // Goes through this class's setTitle override, which stores the title in mTitle and pushes
        // it to the support action bar.
        setTitle(title);
        mDrawerLayout.closeDrawer(mDrawerList);
        // For positions 1 to 5 this shows the new fragment. For the others, mSelectedFragment
        // still holds the previous fragment, or null on the very first call, so openFragment
        // either re-replaces the container with it or only logs an error.
        openFragment(this.mSelectedFragment);
    }

    /**
     * Compares the version last recorded in default preferences with mVersion, which onCreate must
     * set first. An empty record is a first install: the method stores a fixed baseline and shows
     * nothing. A different record runs per-version preference changes and then shows a
     * release-notes dialog. Only tapping OK records mVersion, so the dialog returns on every
     * launch until the user confirms.
     */
    private void showUpgradeMessageIfNeeded() {
        // Last app version the user has seen
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to "" when the key was never written, which selects the first-install branch.
        String currentversion = defaultSharedPreferences.getString("currentVersion", "");

        // if current version is ''
        if (currentversion.isEmpty()) {
            // Stores the fixed string "3.74", not mVersion. On the next launch with any other
            // installed version, the else branch shows the dialog, and because minor 74 is not
            // below 57 or 73, neither preference change applies.
            SharedPreferences.Editor sharedPreferencesEditor = defaultSharedPreferences.edit();
            sharedPreferencesEditor.putString("currentVersion", "3.74");
            sharedPreferencesEditor.commit();
        } else if (!currentversion.equals(mVersion)) {
            // The argument is a regex, so the dot is escaped to split on a literal period. For
            // example, "3.56" becomes ["3", "56"].
            String[] currentversionVersionParts = currentversion.split("\\.");
            // Preference changes apply only to two-part versions. A value such as "3.74.1" splits
            // into three parts and skips them, but still reaches the dialog below.
            if (currentversionVersionParts.length == 2) {
                // A part that is not numeric makes Long.valueOf throw NumberFormatException, which
                // propagates out of this method and out of onCreate.
                long MajorVersion = Long.valueOf(currentversionVersionParts[0]);
                long MinorVersion = Long.valueOf(currentversionVersionParts[1]);

                // Users coming from 3.x before 3.57 keep the old auto-scroll behavior. Example: a
                // stored "3.56" gives major 3, minor 56, so this flag is set true and the next
                // check also sets the pinch-zoom flag. A stored "3.8" parses minor as 8, so it
                // also passes both checks.
                if (MajorVersion == 3 && MinorVersion < 57) {
                    SharedPreferences.Editor sharedPreferencesEditor = defaultSharedPreferences.edit();
                    sharedPreferencesEditor.putBoolean("use_legacy_auto_scroll", true);
                    sharedPreferencesEditor.commit();
                }

                // Covers 3.x below 3.73, a wider range than the check above. A stored "3.72" sets
                // only this flag, to false. "3.56" hits both checks, and any 4.x value hits
                // neither.
                if (MajorVersion == 3 && MinorVersion < 73) {
                    SharedPreferences.Editor sharedPreferencesEditor = defaultSharedPreferences.edit();
                    sharedPreferencesEditor.putBoolean("use_legacy_pinch_zoom", false);
                    sharedPreferencesEditor.commit();
                }
            }

            // stored version differs from the installed one
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set dialog title
            alertDialogBuilder.setTitle("What's new");
            // set dialog message
            alertDialogBuilder
                    .setMessage("NOTE! If you have a problem with the app contact support@bandapp.example.\r\n" +
                            "If you send a report from your device to Google Play we have no way of contacting you for support. \r\n\r\n" +
                            "\r\nIf your purchase is not recognized go to the Buy page. \r\n\r\n" +
                            "\r\nVersion 4.14" +
                            "\r\n- Fixed Dropbox import after breaking it in 4.13. Previously 500 was the limit to import. You can import the full folder now. " +
                            "\r\n- Fixed Dropbox file explorer to show more than 500 files. " +
                            "\r\n- Fixed issues with transpose.\r\n- Transpose will change German notation H chords. However, Bb = B is not implemented. If this is required by you please email support. " +
                            "\r\n\r\nVersion 4.13" +
                            "\r\n- Fixed issues with pause during auto-scroll not working. " +
                            "\r\n- Fixed issue with logging into Sync where the password would not work with special characters." +
                            "\r\n- Fixed importing documents with Dropbox on Android 10. Importing from the SD card is still an issue with Android 10 and will be addressed in the next release." +
                            "\r\n- Fixed lyric search dialog where the save button is not visible." +
                            "\r\n- Fixed lyric search where videos tab is activated in Google." +
                            "\r\n\r\nVersion 4.12" +
                            "\r\n- Fixed Dropbox import. Previously 500 was the limit to import. You can import the full folder now. " +
                            "\r\n- Added {sob} and {eob} tags for chord pro. These tags are for \u201cstart of bridge\u201d and \u201cend of bridge\u201d." +
                            "\r\n\r\nVersion 4.11" +
                            "\r\n- Added option in Preferences to turn off Lyric Search prompt. " +
                            "\r\n- If you are having problems with lyrics search find this option at the bottom of the Preferences and turn it off." +
                            "\r\n\r\nVersion 4.10" +
                            "\r\n- Fixed issue with lyric search on older Android version. This fixes the white screen. " +
                            "\r\n- Fixed issues with lyric search bunching up lyrics from Google lyrics. " +
                            "\r\n- Added convert to chord pro on the lyric edit page. " +
                            "\r\n\r\nVersion 4.09" +
                            "\r\n- Fixed issues with chords bunching up when doing a lyric search. " +
                            "\r\n\r\nVersion 4.08" +
                            "\r\n- Lyric search asks for Song Name and Artist. This will allow you to import lyrics that are found but the Song Name and Artist are not. " +
                            "\r\n- Added 'Add to Setlist' menu option when you tap the circle next to the song. " +
                            "\r\n- Added 'Add to Tag' menu option when you tap the circle next to the song. " +
                            "\r\n\r\nVersion 4.07" +
                            "\r\n- Metronome will not be shown during breaks or if the tempo is 0. " +
                            "\r\n- Fixed problem with the highlight color not saved. " +
                            "\r\n- Added guitarparty.com, pesmarica.rs, cifraclub.com.br and 2akordi.net to the lyrics search. " +
                            "\r\n- Added the other field to the preferences so can be show in the song list. " +
                            "\r\n- Fix pause message not appearing after exiting out of a song. " +
                            "\r\n\r\nVersion 4.06" +
                            "\r\n- Fixed issues with Open Document when document is on the external SD card. " +
                            "\r\n- Fixed issues where Share from the lyrics menu would not work. " +
                            "\r\nVersion 4.05" +
                            "\r\n- Added option for the bluetooth pedal to execute the play button actions. This will allow you to do multiple actions at once such as audio and auto-scroll. " +
                            "\r\n- Added support for Airturn 6 pedal Bluetooth device. " +
                            "\r\n- Added a stop button to lyric search in case a page is taking too long to load but you see lyrics. " +
                            "\r\n- Lyric search improvement in finding lyrics. " +
                            "\r\n- Fixed song export. " +
                            "\r\n- Made break note text larger. " +
                            "\r\n- Added original yellow highlight to lyric preferences and set this as the default for highlight." +
                            "\r\n- Adjusted the audio player controls so Play/Pause button has more room from the seek bar. " +
                            "\r\n\r\nVersion 4.04" +
                            "\r\n- Fixed issues with lyrics search and google.com. Also improved lyric search. " +
                            "\r\n- Fixed several crashes. " +
                            "\r\n\r\nVersion 4.03" +
                            "\r\n- Added more sounds to the metronome and fixed issues with timing. " +
                            "\r\n- Fixed issue with importing backup database not getting restored. " +
                            "\r\n- Added original yellow highlight to lyric preferences and set this as the default for highlight." +
                            "\r\n\r\nVersion 4.02" +
                            "\r\n- Fixed issue with saved zoom not working. Sorry for the inconvenience. " +
                            "\r\n- Eliminated horizontal scrolling when using change view scale." +
                            "\r\n\r\nVersion 4.01" +
                            "\r\n- Fixed issue where metronome was not at the bottom right of the screen." +
                            "\r\n- Made the metronome sound consistent across devices. Email support if you still need it louder. " +
                            "\r\n- Fixed issue with audio player not appearing when swiping to the next song." +
                            "\r\n\r\nVersion 4.00" +
                            "\r\n- Improved metronome." +
                            "\r\n- Added Sync view to show the details of Sync." +
                            "\r\n- Play metronome for X beats when it is started." +
                            "\r\n- Added automation actions when tapping the play button." +
                            "\r\n- Added the ability to change the color of a highlight in Lyric Preferences." +
                            "\r\n- Added the ability to insert a song while you are viewing a setlist song." +
                            "\r\n- Fixed scrolling by a quarter page with bluetooth devices." +
                            "\r\n- When your device is rotated the Song Selector view will maintain the checked songs." +
                            "\r\n- Saved scroll speeds are Sync'ed to the cloud." +
                            "\r\n- Provided the ability to turn off double tap to start lyrics." +
                            "\r\n- Sharing the HTML lyrics after transpose didn't have the transposed chords." +
                            "\r\n- Removing Save from transpose in favor of always saving." +
                            "\r\n\r\nVersion 3.86" +
                            "\r\n- Removed special system characters on the database backup name. The colon is replaced with a dash." +
                            "\r\n- Fixed save zoom with PDF files. It didn't open the PDF to the correct scale." +
                            "\r\n- Fixed pause auto-scroll timer message closing too soon." +
                            "\r\n\r\nVersion 3.85" +
                            "\r\n- Fixed start auto-scroll when opening lyrics with lyrics in a setlist. " +
                            "\r\n- Prompted for permissions to read and write to the sdcard when you open the app. Fixes several issues on Android 8.0 and greater " +
                            "\r\n- Attempting to fix crashes when opening documents. We can't reproduce but I am getting reports. " +
                            "\r\n- Removed the metronome button from lyrics activity action bar. Add it back in the preferences if you want it. " +
                            "\r\n- Fixed rendering issues with certain PDF files. Updated the PDF viewer so this may fix other issues too. " +
                            "\r\n- When log in expires every 30 days it ask you to log in instead of Sync failure. " +
                            "\r\n\r\nVersion 3.84" +
                            "\r\n- Removing cache to attempt to fix issues with logging in. " +
                            "\r\n- Fixed crash when syncing with lots of data. " +
                            "\r\n\r\nVersion 3.83" +
                            "\r\n- Fixed saving zoom and position with PDF files. " +
                            "\r\n- Fixed single tap to enable full screen with PDF files. " +
                            "\r\n- Fixed crash with Sync. " +
                            "\r\n- Updated German strings. Thanks to Marco for the translations. " +
                            "\r\n\r\nVersion 3.82" +
                            "\r\n- Fixed crash when opening documents that open in another app such as Word documents. " +
                            "\r\n\r\nVersion 3.81" +
                            "\r\n- Upgraded PDF viewer to resolve crashes. " +
                            "\r\n- Fixed other crashes reported in Google Play. " +
                            "\r\n\r\nVersion 3.80" +
                            "\r\n- Upgraded PDF viewer. Some of your Save Zoom and Auto-scroll settings, for PDF files only, will change a little. Sorry for the inconvenience but it was necessary to upgrade. " +
                            "\r\n- Changes needed to authentication to www.bandapp.example when you Sync. Everyone will need to log in again when they Sync. After that you will need to log in every 30 days." +
                            "\r\n- Fixed problems with transpose not keeping extended chords such as Bm7b5. " +
                            "\r\n- Getting songs in batches of 50 from the server to help with server load. " +
                            "\r\n- Updated code to the 'pause' auto-scroll feature. Let me now if you have issues. " +
                            "\r\n- Changed the database backup name to use ISO date format yyyy-MM-dd'T'HH:mm'Z'" +
                            "\r\n- Fixed Bluetooth problem where the page would not turn when scrolled to the bottom" +
                            "\r\n- Fixed issue where all songs didn't export" +
                            "\r\nVersion 3.79" +
                            "\r\n- Fixed problem with flat symbol not appearing in the song list. " +
                            "\r\n\r\nVersion 3.78" +
                            "\r\n- Fixed problem with dropbox files not importing. " +
                            "\r\n- Fixed Bluetooth pedal not scrolling to the bottom of the page. " +
                            "\r\n- On smaller devices adjusted the scroll speed to be slower. " +
                            "\r\n\r\nVersion 3.77" +
                            "\r\n- Fixed dropbox crash. However, this change removes saving the last directory with dropbox. " +
                            "\r\n- Bluetooth pedal will scroll single page PDF. " +
                            "\r\n- Bluetooth pedal will adhere to the scroll amount for PDF files. " +
                            "\r\n\r\nVersion 3.76" +
                            "\r\n- Fixed issues with transpose. " +
                            "\r\n- Made Pinch and Zoom the default in the preferences. " +
                            "\r\n- Made ultimate guitar search show loading text correctly. " +
                            "\r\n- Made PDF files adhere to the 'Scroll amount' in the Bluetooth Pedal preferences. " +
                            "\r\n\r\nVersion 3.75" +
                            "\r\n- **Tap the top left or right of the lyrics to change the view scale of the lyrics with word wrap. " +
                            "\r\n- Fixed issues with spaces in lyrics. " +
                            "\r\n- Fixed key and tempo of lyrics getting pushed off screen. " +
                            "\r\n- Added ultimate guitar back to lyrics search. " +
                            "\r\n\r\nVersion 3.74" +
                            "\r\n- Replaced 'Save Zoom' with 'Change Scale'. Go to http://help.bandapp.example/changescale for details. " +
                            "\r\n- Fixed bugs with transpose. " +
                            "\r\n- Remove ultimateguitar.com from Lyric Search. You can get ultimate guitar tabs from the google.com search. " +
                            "\r\n\r\nVersion 3.73" +
                            "\r\n- Fixed crash when adding songs from the song catalog. " +
                            "\r\n\r\nVersion 3.72" +
                            "\r\n- Sorted dropbox files and folders alphabetically in the File Chooser. " +
                            "\r\n- Modified Song Catalog Selector to add files in the order you check them. " +
                            "\r\n- Song Import now imports JPEG files. " +
                            "\r\n- Modified User Registration page. " +
                            "\r\n- On lyrics page added option to send lyrics or chord pro in the lyrics menu. " +
                            "\r\n- Remove elyrics as a lyric search option. It will still work with the Google search. " +
                            "\r\n\r\nVersion 3.71" +
                            "\r\n- Fixed problem attaching audio in Lyric view. " +
                            "\r\n- Fixed problem attaching documents in Lyric view. " +
                            "\r\n- Fixed problem attaching picture in song edit. " +
                            "\r\n\r\nVersion 3.70" +
                            "\r\n- Fixed problems with dropbox. " +
                            "\r\n- Fixed issues where dropbox files don't update files. " +
                            "\r\n\r\nVersion 3.69" +
                            "\r\n- Fixed issue with importing or selecting files from the /mnt/sdcard directory. Converted this path to [InternalSDCard]." +
                            "\r\n\r\nVersion 3.68" +
                            "\r\n- Attempting to fix the Sync issues. Changed the name of the server to resolve DNS caching problems." +
                            "\r\n- Fixing the broken help menu." +
                            "\r\n\r\nVersion 3.67" +
                            "\r\n- Use this option if you are having trouble Syncing: Added preference to use http for Sync." +
                            "\r\n- Fixed problem with importing pdf files from the internal sd card." +
                            "\r\n\r\nVersion 3.66" +
                            "\r\n- Fixed problem with importing lyrics from the internal SD card on some devices." +
                            "\r\n- Fixed problems with lyric search." +
                            "\r\n- Added Google music to the lyric search." +
                            "\r\n\r\nVersion 3.65" +
                            "\r\n- Fixed problem where the first song would always open in the song list." +
                            "\r\n\r\nVersion 3.64" +
                            "\r\n- Fixed Permission Denied error when browsing for the external SD card." +
                            "\r\n- Fixed crash with Galaxy Tab 3 device." +
                            "\r\n- Fixed when opening the app." +
                            "\r\n\r\nVersion 3.63" +
                            "\r\n- Fixed PDF auto-scroll being in reverse. " +
                            "\r\n- Added more PDF scroll speeds. " +
                            "\r\n- If you want to keep your scroll speeds go to the preferences and check 'Use legacy auto-scroll'. " +
                            "\r\n- Hiding the sequence number removes the space where the sequence number is. " +
                            "\r\n- Added variable for the external SD card so it can be used on multiple devices. Re-import your files to use the variable." +
                            "\r\n- In the directory browser If you receive a permission denied on a saved directory it will open the root drive. " +
                            "\r\n- Enabled Save button in the directory/file browser when opening a saved directory. " +
                            "\r\n- Added preference to start auto-scroll when the song opens. " +
                            "\r\n- Sequence number is hidden for setlist breaks. " +
                            "\r\n\r\nVersion 3.62" +
                            "\r\n- Fixed problems with swiping lyrics in Songs and Tags view. " +
                            "\r\n- Fixed problem with removing a song from a setlist. " +
                            "\r\n\r\nVersion 3.61" +
                            "\r\n- Removing swipe lyrics feature from Songs and Tags due to problems. It will be in the next release. " +
                            "\r\n\r\nVersion 3.60" +
                            "\r\n- You can swipe lyrics in the Songs and Tags view now. Previously you could only do this in a setlist. " +
                            "\r\n- Added the ability to re-import documents and map them to a different directory without duplicating them. " +
                            "\r\n- Fixed issues that caused Empty Lyrics to appear in a setlist. " +
                            "\r\n- Prepended Capo in the {capo} tag. " +
                            "\r\n- Stopped white flash when paging lyrics in dark mode. " +
                            "\r\n\r\n" +
                            "\r\nVersion 3.59" +
                            "\r\n- Fixed problems with lyric formatting. " +
                            "\r\n- Removed seekbar from metronome view. " +
                            "\r\n- Added capo chord pro tag. " +
                            "\r\n- Auto-capitalized song names in the song edit. " +
                            "\r\n- Added faster auto-scroll speeds. " +
                            "\r\n\r\n" +
                            "\r\nVersion 3.58" +
                            "\r\n- Adjusted scroll speeds. Upgraded users won't be forced to use new scrolling. If you want to use the new scroll speeds open the main menu, select preferences, and uncheck Use Legacy Scrolling. " +
                            "\r\n- The file/directory browser saves the last directory used. " +
                            "\r\n- Added 'Show' menu item for lyrics. This will show hide chords, lyrics, tempo, key, and title. " +
                            "\r\n- Fixed highlighted text with {soh}{eoh} in dark theme." +
                            "\r\n- Fixed -505 error when installing this app with some other apps." +
                            "\r\n- Added option to show/hide the sequence number is the setlist songs view." +
                            "\r\n- Removed duplicate songs when filtering the Setlist Song selector by tags." +
                            "\r\n- Browse document and browse image icons are visible on the song edit page while using the dark theme." +
                            "\r\n\r\n" +
                            "\r\nVersion 3.57" +
                            "\r\n-Adjusted scroll speeds to be slower. Please email support@bandapp.example if it doesn't work for you. " +
                            "\r\n-Fixed crashes reported to Google. " +
                            "\r\n-Fixed problems with the small/light theme." +
                            "\r\n " +
                            "\r\n " +
                            "\r\nVersion 3.56" +
                            "\r\nUpdated the look of the app. " +
                            "\r\nFixed problems with auto-scroll stopping in the middle of the song. " +
                            "\r\nAdded time counter to the audio player. " +
                            "\r\nLyrics with chords are converted to chordpro format in the Google Search. " +
                            "\r\nFixed problems with special characters while importing unicode text lyrics.  " +
                            "\r\nApp translated to dutch. Thanks Pieter!  " +
                            "\r\nFixed an Issue causing dropbox sync to crash the app in android API 19 and earlier." +
                            "\r\nFixed an issue causing dropbox file lists to turn up empty when too many files were in there." +
                            "\r\n " +
                            "\r\n " +
                            "\r\nVersion 3.55" +
                            "\r\nFixed problems with ultimateguitar.com lyric search option. " +
                            "\r\n " +
                            "\r\n " +
                            "\r\nVersion 3.54" +
                            "\r\nFixed ordering problem when adding songs to the end of the setlist. " +
                            "\r\nBackup and restore your setlist helper database in the Preferences. " +
                            "\r\nAdded option to move to next page after scrolling to the end with a bluetooth pedal. " +
                            "\r\nFixed importing ultimate guitar from Google search. " +
                            "\r\nRemoved boiteachansons.net. Still need to fix this." +
                            "\r\n " +
                            "\r\n " +
                            "\r\nVersion 3.53" +
                            "\r\nAdded Filter by Tags menu item in the Song catalog so you can filter by multiple tags. " +
                            "\r\nSong catalog selector can filter songs by tags when adding songs to a setlist. " +
                            "\r\nFixed filtering songs already in the setlist when adding songs from your catalog. " +
                            "\r\nAdded preference for PDF Theme so you can choose to invert the colors of the PDF. " +
                            "\r\nAdded preference for scroll up/down amount with the Airturn pedal. Default is full page." +
                            "\r\nLimited text in the Setlist songs header. This prevents the header from getting larger than it should.\r\n" +
                            "\r\n\r\nVersion 3.52" +
                            "\r\nFixed crash when adding or updating a song or break. " +
                            "\r\nSeveral other fixes for stability of the app based on reports to Google. \r\n" +
                            "\r\n\r\nVersion 3.51" +
                            "\r\nFixed crash with lyrics search. " +
                            "\r\nHide keyboard when the lyric search starts. " +
                            "\r\nFixed Show/Hide deactivated songs. \r\n" +
                            "\r\n\r\nVersion 3.50" +
                            "\r\nAdded Tags section that allows you to tag songs for better organization. " +
                            "\r\nAdded alphabet fast scroller in the song catalog. " +
                            "\r\nAuto-scroll speed and Save Zoom settings are Sync'ed. " +
                            "\r\nAdded new list sizes, Extra small and Extra large.\r\n" +
                            "Fixed problems with single files import and dropbox.\r\n" +
                            "PDF files are black with white text if you are using the Dark theme.\r\n" +
                            "Fixed crash with Android devices running Android 3.0.\r\n" +
                            "Fixed problem with importing lyrics from Ulitmate Guitar. The leading spaces are no longer removed.\r\n" +
                            "Removed complete full screen from lyrics so you can see the time.\r\n" +
                            "Airturn pedal scrolls lyrics by a couple of lines in lyrics only not PDF. Previously it was scrolling a full page.\r\n" +
                            "\r\n\r\nVersion 3.36" +
                            "\r\nAdded the song title to the top action bar of the lyrics page. It used to say 'Lyrics' not the song name.\r\n" +
                            "Turned off automatic auto-scroll when paged is opened. Let me know if you want this as a feature.\r\n" +
                            "\r\n\r\nVersion 3.35" +
                            "\r\nFixed problem with purchase detection when you are offline.\r\n" +
                            "\r\n\r\nVersion 3.34" +
                            "\r\nFixed paging with setlist songs. Breaks were not counted in the page total.\r\n" +
                            "Added back single tap to go to full screen.\r\n" +
                            "If you are still having a problem with pinch to zoom. Email us at support@bandapp.example\r\n" +
                            "\r\n\r\nVersion 3.33" +
                            "\r\nPosition of the PDF is saved when you Save Zoom.\r\n" +
                            "Position and scale of Saved Zoom Sync'ed to bandapp.example\r\n" +
                            "Fixed the Airturn pedal preferences. You will need to adjust Pedal 1.\r\n" +
                            "Fixed lyrics spacing problems in chordpro files.\r\n" +
                            "Added more lyric search options in the google.com search.\r\n" +
                            "Removed double tap event on PDF so it doesn't zoom. \r\n" +
                            "Removed full screen on single tap. \r\n" +
                            "Fixed setlist count on the setlist page.\r\n" +
                            "Alphabet index shown when moving scroll bar with your finger on Songs activity.\r\n" +
                            "Accent beat of the metronome is saved.\r\n" +
                            "\r\n\r\nVersion 3.32" +
                            "\r\nFixed auto-scroll crash.\r\n" +
                            "\r\n\r\nVersion 3.31" +
                            "\r\nFixed save zoom for PDF files.\r\n" +
                            "Fixed problem with PDF files opening scrolled down in landscape.\r\n" +
                            "Made Airturn pedal start and stop autoscroll if the option is selected in the preferences.\r\n" +
                            "\r\n\r\nVersion 3.30" +
                            "\r\nAdded dropbox support.\r\n" +
                            "Added save zoom for PDF files\r\n" +
                            "Fixed crash when logging into different accounts\r\n" +
                            "Document and audio location are stored in the exported files so they can be backed up.\r\n" +
                            "Lyrics are always exported to your documents directory before Sync so they are backed up.\r\n" +
                            "Fixed highlight font color in dark mode.\r\n" +
                            "Fixed toolbar jumping when auto-scroll is finished.\r\n" +
                            "Audio starts playing if auto-scroll is started with Airturn pedal.\r\n" +
                            "\r\n\r\nVersion 3.20" +
                            "\r\nFixed scrolling problems editing lyrics, songs, and setlists when the keyboard appears.\r\n" +
                            "\r\n\r\nVersion 3.19" +
                            "\r\nFixed issues with transpose and using flats.\r\n" +
                            "Fixed issue with transpose and using flats when switching songs in a setlist.\r\n" +
                            "Removed title bar from Songs. Use {title} instead.\r\n" +
                            "Added previous/next songs to the title bar in setlists.\r\n" +
                            "Added lyric highlight tag to lyrics {soh}{eoh}.\r\n" +
                            "Improved full screen. Single tap lyric goes to full screen. Removed full screen button.\r\n" +
                            "\r\n\r\nVersion 3.18" +
                            "\r\nFixed page up with PDF files using a bluetooth pedal.\r\n" +
                            "Lyrics page down and page up with bluetooth pedal.\r\n" +
                            "\r\n\r\nVersion 3.17" +
                            "\r\nFixed crash on Lyrics Search page.\r\n" +
                            "\r\n\r\nVersion 3.16" +
                            "\r\nFixed crash on Android 5.0 when selecting setlist songs. " +
                            "\r\nFixed crash with lyric search.\r\n" +
                            "Fixed PDF render problems. \r\n" +
                            "\r\n\r\nVersion 3.15" +
                            "\r\nCrash when opening large image files fixed. Email support@bandapp.example if you continue to have problems. " +
                            "\r\nAdded b or # option when transposing lyrics.\r\n" +
                            "Resolved issues with lyrics search crashing.\r\n" +
                            "Fixed Android 3.2 crash when the app is opened.\r\n" +
                            "\r\n\r\nVersion 3.14" +
                            "\r\nUpgraded PDF viewer. " +
                            "\r\nFixed crash when opening song with Android 4.0.4 devices.\r\n" +
                            "\r\n\r\nVersion 3.13" +
                            "\r\nFixed documents such as doc and ppt not opening in external viewer. " +
                            "\r\nFixed another crash with Android 3.x devices.\r\n" +
                            "\r\n\r\nVersion 3.12" +
                            "\r\nFixing importing lyrics with with uppercase file extensions.\r\n" +
                            "Fixed crash with Android 3.x devices\r\n" +
                            "Fixed documents not opening if the file name contained apostrophe.\r\n" +
                            "\r\n\r\nVersion 3.11" +
                            "\r\nFixed importing lyrics when the song title contains an apostrophe. For example, Don't Stop.\r\n" +
                            "\r\n\r\nVersion 3.10" +
                            "\r\nNew app navigation using sliding drawer list. Slide left-to-right (open), right-to-left (close), or tap the top left button.\r\n" +
                            "Auto-scroll PDF supported.\r\n" +
                            "Image files are supported in the app. They can be paged in the setlist view.\r\n" +
                            "Improved lyric search. Search more sites with Google.\r\n" +
                            "Upgraded PDF viewer to resolve bugs.\r\n" +
                            "Duplicate songs are not created when re-importing lyrics.\r\n" +
                            "Metronome changes tempo when paging.\r\n" +
                            "\r\n\r\nVersion 3.09" +
                            "\r\nFixing issues with chord spacing when using {sot}{eot}.\r\n" +
                            "Fixing problems when a lyric starts with a keyword such as \"society\":\"soc\".\r\n" +
                            "Adjusted default font settings.\r\n" +
                            "\r\n\r\nVersion 3.08" +
                            "\r\nFixing issues with chord spacing in lyrics.\r\n" +
                            "Fixed pause not working in the dark theme.\r\n" +
                            "Made Airturn pedal work with PDF files.\r\n" +
                            "Fix problems with Airturn pedal and sections.\r\n" +
                            "Made lyric navigation sections work with {soc}{eoc}\r\n" +
                            "Updated French and German translations.\r\n" +
                            "\r\n\r\nVersion 3.07" +
                            "\r\nAllow external SD card when browsing for Audio Files or Documents. " +
                            "\r\nAdded Small, Medium, and Large font sizes in the preferences for Songs and Setlists. " +
                            "\r\nImproved navigation of lyrics. Tapping the top or bottom of lyrics will take you to sections. " +
                            "\r\nAdded paging for lyric sections. " +
                            "\r\nAdded full screen button to the lyrics page. " +
                            "\r\nUsing File Browser when adding audio files " +
                            "\r\nApp is translated to French. Thanks Jean Dupont!\r\n" +
                            "Added French lyric site for Jean Dupont. http://www.boiteachansons.net/" +
                            "\r\n\r\n\r\nVersion 3.06" +
                            "\r\nFixed importing of PDF files after song containing PDF is deleted. " +
                            "\r\n\r\n\r\nVersion 3.05" +
                            "\r\nAdded support for the {pause:10} tag to lyrics to pause the auto-scroll " +
                            "\r\nTurned off word wrap when editing lyrics. " +
                            "\r\n\r\n\r\nVersion 3.04" +
                            "\r\nFixed problems displaying PDF files. " +
                            "\r\nFixed problems with import where the {title:} became the artist name. " +
                            "\r\n\r\n\r\nVersion 3.03" +
                            "\r\nFixed chord alignment problems in lyrics with tablature. " +
                            "\r\nAdded {key:} and {tempo:} when exporting songs. {key:} and {tempo:} tags are supported when importing songs. " +
                            "\r\nFixed duplicate song problem when Syncing songs.\r\n" +
                            "\r\n\r\nVersion 3.02" +
                            "\r\nAdded option in Preferences to open PDF documents in your external PDF viewer. " +
                            "\r\nFixed issues reported on to Google. " +
                            "\r\nMade Lucida Console (monospace font) the default font for tablature.\r\n" +
                            "Added Artist name to the Song Catalog selector. " +
                            "\r\n\r\n\r\nVersion 3.01" +
                            "\r\nFixed playing audio during lyric double tap. " +
                            "\r\nLyric full screen is with double tap only. Not the Play button. " +
                            "\r\nFixed Play button autoscroll.\r\n" +
                            "Fixed several problems that users reported to Google Play.\r\n" +
                            "Fixed problems with changing tablature font size\r\n\r\n" +
                            "Version 3.00" +
                            "\r\nView PDF files inside the app. Added ability to use Metronome and Audio player with PDF files.\r\n" +
                            "Double tap lyric screen to start autoscroll. Includes full screen mode." +
                            "Translation to portuguese (Thanks to Paulo Silva!). \r\n" +
                            "Lyric Preferences can adjust the size of tablature.\r\n" +
                            "Added more chord pro tags for Key, Tempo, and Tablature when editing lyrics.\r\n" +
                            "Added the ability to edit Title, Tempo, and Song Key when saving lyrics.\r\n" +
                            "Added template for new lyrics.\r\n" +
                            "Added Key and Tempo in the lyrics.\r\n" +
                            "Fix crash when selecting song in a setlist.\r\n" +
                            "Start autoscroll with the airturn pedal.\r\n" +
                            "Support for more airturn pedal configurations in the Preferences. You may need to adjust your existing settings.\r\n" +
                            "Import song {key:} and {tempo:} tags.\r\n" +
                            "\r\n\r\nVersion 2.28" +
                            "\r\nImproved file and directory browser.  " +
                            "\r\n\r\n\r\nVersion 2.27" +
                            "\r\nIf songs are deleted from the app or web site they will not come back after Sync.  " +
                            "\r\nAdded directory browser for documents in place of document list.  " +
                            "\r\nAdded the ability of change the import and export directory in the Preferences.  " +
                            "\r\nThe lyrics title will show the ':' character if it is similar to this {title:John 3:16}.  " +
                            "\r\nLyrics will start from the beginning after reaching the end when using the Airturn pedal.  " +
                            "\r\nFixed problems with Lyric Preferences " +
                            "\r\nDeleting songs on the website is easier.  " +
                            "\r\n\r\nVersion 2.26" +
                            "\r\nFixed lyrics search in elyrics.net.  " +
                            "\r\nAdded sort by Name, Gig Date, and Location in Setlists.  " +
                            "\r\n\r\nVersion 2.25" +
                            "\r\nFixed crash when browsing for a document.  " +
                            "\r\nAdded font types in the Lyric Preferences.  " +
                            "\r\n\r\nVersion 2.24" +
                            "\r\nAdded new Lyrics Search option.  " +
                            "\r\nAdded Danish language. Thanks Mads!  " +
                            "\r\nAdded check for the Google Play Store to prevent crash on start up.  " +
                            "\r\nFixed menus when tapping Song or Setlist details on a larger device.  " +
                            "\r\nAdded Notes to Sort and Filter function.  " +
                            "\r\nAdded Show All option to the Song Catalog Select form. This allows you to add the same song twice.  " +
                            "\r\n\r\nVersion 2.23" +
                            "\r\n- Fixed crash when selecting a song in a setlist that contained audio." +
                            "\r\n- Changed font type in the Dark Theme to match the light theme." +
                            "\r\nVersion 2.22" +
                            "\r\n- Added time signature to metronome.  " +
                            "\r\n- Added play metronome button in lyrics toolbar." +
                            "\r\n- Added edit metronome dialog." +
                            "\r\n- Fixed transpose when in the dark theme." +
                            "\r\n- Fixed Maxilyrics.com search." +
                            "\r\n\r\nVersion 2.21" +
                            "\r\n- Fixed problems with text overlap in the list views.  " +
                            "\r\n\r\nVersion 2.20" +
                            "\r\n- Add preference to open document after clicking a song.  " +
                            "\r\n- Fixed Maxilyrics.com lyric search import." +
                            "\r\n- Add picture browse to the edit song form." +
                            "\r\n- Sorted setlists by gig date." +
                            "\r\n- Fixed transpose issue when transposing to Ab." +
                            "\r\n- Made the size of the text in the setlist and song views larger on a tablet." +
                            "\r\n- The home page will verify app purchase." +
                            "\r\n- Air turn pedal scrolls lyrics down more." +
                            "\r\n\r\nVersion 2.19" +
                            "\r\n- Added Greek translations, thanks Nikos!  " +
                            "\r\n- Added flashing beat to the metronome." +
                            "\r\n- Added mute button to the metronome." +
                            "\r\n- Fixed saved transpose value. There was a problem in the Setlist-Songs." +
                            "\r\n\r\nVersion 2.18" +
                            "\r\n- Fixed issue with saving transpose.  " +
                            "\r\n- Fixed import document. There was problem with filenames containing single quotes." +
                            "\r\n\r\nVersion 2.17" +
                            "\r\n- Added basic metronome to the lyrics page.  " +
                            "\r\n- Fixed import document so it will not import documents already added." +
                            "\r\n\r\nVersion 2.16" +
                            "\r\n- Fixed issue with adding a document to a new song. " +
                            "\r\n- Fixed transposing bass chords. For example, A/G. " +
                            "\r\n- Fixed audio browse when attaching audio on the lyrics page." +
                            "\r\n\r\nVersion 2.15" +
                            "\r\n- Fixed issue with app upgrade. " +
                            "\r\n\r\nVersion 2.14" +
                            "\r\n- Added the ability to attach documents (PDF, DOC, and RTF) and open them in a external viewer. " +
                            "\r\n- Added Transpose to a different key in the lyrics view. " +
                            "\r\n- The scroll speed is now displayed when you edit it. " +
                            "\r\n- Increased the number of lines the Airturn pedal scrolls down or up." +
                            "\r\n\r\nVersion 2.13 " +
                            "\r\n- Add ability to play YouTube videos. " +
                            "\r\n- Added new lyric search engine maxilyrics.com. This will add the YouTube video from the lyrics.  " +
                            "\r\n- Made Audio Path editable so it can be deleted." +
                            "\r\n- Fixed crash during in-app purchase." +
                            "\r\n\r\nVersion 2.12 " +
                            "\r\n- Font settings for comments are now saved. " +
                            "\r\n- Audio selector dialog clipped songs at the bottom. All songs are now shown.  " +
                            "\r\n- Other song attribute is now shown in the Setlist Songs." +
                            "\r\n- Added back button to lyric search." +
                            "\r\n\r\n-Version 2.11 " +
                            "\r\n- Added the ability to adjust font color, size, weight, and more in the Lyric Preferences. " +
                            "\r\n- Fixed chord pro bugs:  " +
                            "\r\n- Better spacing if a chord is in the middle of a word" +
                            "\r\n- Retain spacing if the line only has chords. " +
                            "\r\n\r\nVersion 2.10 " +
                            "\r\n- Added the ability to adjust font sizes in the Lyric Preferences. " +
                            "\r\n- Added option to not word wrap when zooming in the Lyric Preferences. " +
                            "\r\n\r\nVersion 2.9 " +
                            "\r\n- Fixed crash with auto-scroll on devices not using Android 4.0 or above. " +
                            "\r\n- Fixed issue when playing audio on songs without audio attached. " +
                            "\r\nSong tempo is sync'ed correctly with www.bandapp.example. " +
                            "\r\n\r\n- Version 2.8 " +
                            "\r\n- Fixed crashes when viewing lyrics. " +
                            "\r\n- Lyric font sizes are back to the 2.6 version. Working on allowing you to set the font. " +
                            "\r\n- Preferences show up for Setlist only users. " +
                            "\r\n\r\nVersion 2.7 " +
                            "\r\n- Added the ability to attach and play audio loaded on the device. " +
                            "\r\n- Main screen icons are bigger on a tablet. " +
                            "\r\n- Lyric text is larger on a tablet. " +
                            "\r\n- Fix lyric zoom. On some devices the view would snap back. " +
                            "\r\n- Search for lyrics did not work on Android 4.2 devices. " +
                            "\r\n- Notes and Other song attributes get updated in the list after they are modified. " +
                            "\r\n- Auto-scroll crashes fixed.  " +
                            "\r\n- Fixed issues with Airturn pedal not responding correctly.  " +
                            "\r\n\r\nVersion 2.6 " +
                            "\r\n- Added Sort to the Song Catalog. " +
                            "\r\n- Added Filter to the Song Catalog. " +
                            "\r\n- Adjusted the height and width of the Lyric edit screen. " +
                            "\r\n- Editing tab is aligned better with fixed width font.")
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                // Runs only when the user taps OK, because the dialog is built
                                // with setCancelable(false), so back presses and outside taps
                                // cannot dismiss it.
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // remember the version so the message isn't shown again
                                    SharedPreferences.Editor sharedPreferencesEditor = defaultSharedPreferences.edit();
                                    // Stores the installed version so the comparison above matches
                                    // on the next launch. If the app is closed before OK is
                                    // tapped, nothing is stored and the dialog shows again.
                                    sharedPreferencesEditor.putString("currentVersion", mVersion);
                                    // apply writes asynchronously, unlike the commit calls above.
                                    // The in-memory preferences change at once, so a read later in
                                    // this process already sees the new version.
                                    sharedPreferencesEditor.apply();
                                    // The dialog is dismissed only after the version is saved.
                                    dialog.cancel();
                                }
                            });
            // show() returns at once. onCreate keeps running and opens the catalog and drawer
            // behind the dialog.
            alertDialogBuilder.show();
        }
    }

    /**
     * Refreshes purchase state when a launched activity returns. The switch reads resultCode, not
     * requestCode, and compares it against two R.id values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            // This case has no break, so a full-purchase result also runs the basic case and calls
            // updatePurchaseInfo twice in a row. Any other result code does nothing beyond super.
            case R.id.result_buy_full_request_code:
                mApp.updatePurchaseInfo();
            case R.id.result_buy_basic_request_code:
                mApp.updatePurchaseInfo();
                break;
        }
    }

    /**
     * The toggle draws the drawer indicator from the current configuration, so it needs the new
     * one, for example after rotation when the activity is not recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters throughout. The theme is applied before super.onCreate and before inflation,
     * samples are seeded before the layout is set, mVersion is read before the drawer header and
     * the upgrade check use it, and the catalog is opened before the drawer is pulled open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApp = (MyApplication) getApplication();
        // Applied before super.onCreate so every view inflated afterwards, including the layout
        // set below, picks up the chosen theme.
        mApp.initTheme(this);

        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the sample rows are already in the database when
        // displayView(1) creates the catalog fragment further down.
        createSampleSongs();
        setContentView(R.layout.main_activity);

        // Seeds mTitle with the label the activity started with, before any drawer choice replaces
        // it through setTitle.
        mTitle = getTitle();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        // Both views come from main_activity, so setContentView must have run first or these
        // lookups return null.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);

        // enabling action bar app icon and behaving it as toggle button
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.open, R.string.removeaction) {
            // Rebuilding the menu makes onCreateOptionsMenu run again. It clears all items while
            // the drawer is open and restores the fragment's items once the drawer is closed.
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        // Fills mVersion from the installed package. On NameNotFoundException the trace is printed
        // and mVersion stays "", which the drawer header and upgrade check then use as is.
        try {
            this.mVersion = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Registers the toggle so drawer slides and open or close events reach the overridden
        // callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Rows are added below in drawer-position order: a header at 0, then eight items at 1 to
        // 8. displayView's cases depend on this order.
        navDrawerItems = new ArrayList<>();

        // adding nav drawer items to array
        // section title
        navDrawerItems.add(new NavDrawerSection("Setlist Helper " + mVersion));
        // Song Catalog
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons
                .getResourceId(0, -1)));
        // Setlist
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons
                .getResourceId(1, -1)));
        // Tag
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[7], navMenuIcons
                .getResourceId(7, -1)));
        // Lyric Search
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons
                .getResourceId(2, -1)));
        // Sync
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons
                .getResourceId(3, -1)));
        // Preferences
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons
                .getResourceId(4, -1)));
        // Help
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons
                .getResourceId(5, -1)));
        // The last row's label is decoded at runtime from a Base64 constant rather than taken from
        // navMenuTitles. The row sits at position 8, matching case 8 in displayView.
        byte[] data = android.util.Base64.decode("TW9kZGVkIHdpdGgg4p2k77iP", android.util.Base64.DEFAULT);
        navDrawerItems.add(new NavDrawerItem(new String(data), navMenuIcons
                .getResourceId(6, -1)));
        // Recycle the typed array
        navMenuIcons.recycle();
        // Clicks deliver the raw list position, including 0 for the header, straight into
        // displayView.
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        // setting the nav drawer list adapter
        adapter = new NavDrawerListAdapter(getApplicationContext(),
                navDrawerItems);
        // The adapter receives the application context, not this activity, and renders the header
        // and item rows from navDrawerItems.
        mDrawerList.setAdapter(adapter);

        // enabling action bar app icon and behaving it as toggle button
        ActionBar actionBar = getSupportActionBar();
        // The support action bar can be null for themes without one. Without this guard, enabling
        // the home button would throw.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Must follow the package lookup above, since it compares against mVersion. It only builds
        // and shows a dialog, so the rest of onCreate continues at once.
        showUpgradeMessageIfNeeded();

        // Opens the song catalog as the first screen. This also sets mSelectedFragment, so
        // onCreateOptionsMenu has a fragment to ask for items.
        displayView(1);
        // displayView just closed the drawer, so this call must come after it for the drawer to
        // start open.
        mDrawerLayout.openDrawer(mDrawerList);
        mApp.updatePurchaseInfo();
        // Asks only when write access is not already granted, and requests read and write together
        // under MY_PERMISSION_READ_WRITE_ACCESS.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Ask for storage access
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_READ_WRITE_ACCESS);
        }
    }

    /**
     * The menu is rebuilt from scratch on each call. It is empty while the drawer is open or
     * before any fragment is chosen. Otherwise the current fragment fills it, and is told whether
     * the light theme is active.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Read before menu.clear. invalidateOptionsMenu in the drawer callbacks is what triggers a
        // rebuild when this state changes.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (!drawerOpen && this.mSelectedFragment != null) {
            Boolean isLightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT;

            // Casts without checking, so a fragment that does not implement INavDrawerFragment
            // throws ClassCastException here. That includes Accounts, which onOptionsItemSelected
            // stores in mSelectedFragment.
            INavDrawerFragment navDrawerFragment = (INavDrawerFragment) this.mSelectedFragment;
            navDrawerFragment.createOptionsMenu(menu, inflater, isLightTheme);
        }
        // super runs after the fragment has added its items. The method returns true so the menu
        // is shown even when it is empty.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The drawer toggle gets first refusal on every item, then this activity handles sign-in, sync
     * logout and accounts. Everything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();
        // Returns true for the home or up button, which the toggle treats as open or close drawer.
        // Checking it first keeps that button from reaching the branches below.
        boolean toggleDrawer = this.mDrawerToggle.onOptionsItemSelected(item);
        if (toggleDrawer) {
            return true;
        }
        // Handle action bar actions click
        if (menuItem == R.id.signin) {
            // Launches the login screen with request code 0. Its result comes back through
            // onActivityResult, which acts only on the two purchase result codes.
            Intent startSignInActivity = new Intent(getApplicationContext(),
                    UserLoginActivity.class);
            startActivityForResult(startSignInActivity, 0);
            return true;
        }

        // Fragment-specific options
        // Sync Fragment
        if (menuItem == R.id.menu_logout_sync) {
            // This item is only expected while the sync screen is selected. If another fragment is
            // current, this unchecked cast throws ClassCastException.
            SyncFragment syncFragment = (SyncFragment) this.mSelectedFragment;
            syncFragment.onOptionsItemSelected(item);
            // Rebuilds the menu so it reflects the state after logout, since the fragment's own
            // menu handler has just run.
            this.invalidateOptionsMenu();
            return true;
        }

        // Swaps in a new Accounts fragment, forwards the tapped item to it before it is attached,
        // then closes the drawer and shows it through openFragment.
        if (menuItem == R.id.menu_accounts) {
            this.mSelectedFragment = new Accounts();
            Accounts accounts = (Accounts) this.mSelectedFragment;
            accounts.onOptionsItemSelected(item);
            this.invalidateOptionsMenu();
            mDrawerLayout.closeDrawer(mDrawerList);
            openFragment(this.mSelectedFragment);
            return true;
        }

        // Items not handled above, including fragment-specific ones other than these two, fall
        // through to the default activity handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onRestoreInstanceState, so syncState draws the drawer indicator to match whether
     * the drawer was restored open or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Adds no behavior. All menu building happens in onCreateOptionsMenu, which
     * invalidateOptionsMenu triggers.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Collects the app's logcat output and shares it through a chooser.
     */
    protected void onSendDiagnostics() {
        // Any failure, whether in starting the process, reading its output or launching the
        // chooser, is caught once below and only printed. Nothing is sent in that case.
        try {
            ArrayList<String> commandLine = new ArrayList<>();
            // The "-d" flag makes logcat dump the current buffer and exit, so the readLine loop
            // below reaches end of stream instead of blocking on a live log.
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("com.app.slh");
            // The arguments are passed as an array, so each token reaches logcat as a separate
            // argument with no shell parsing.
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            // Reads until readLine returns null at end of the process output. The separator is
            // re-added after every line, so even the last line ends with it.
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(LOG_LINE_SEPARATOR);
            }
            // The reader is closed before destroy so the stream is released before the process is
            // torn down.
            bufferedReader.close();
            process.destroy();

            // keep only the most recent 10,000 characters
            int amountOfErrorsToUse = 10000;
            String stringToSend = "";
            // Keeps the tail, which holds the newest entries. A 25,000-character log sends
            // substring(15000), the last 10,000 characters. A log of 10,000 or fewer characters is
            // sent whole.
            if (log.length() > amountOfErrorsToUse) {
                stringToSend = stringToSend.concat(log.substring(log.length() - amountOfErrorsToUse));
            } else {
                stringToSend = stringToSend.concat(log.toString());
            }
            // A plain-text ACTION_SEND carries the log in EXTRA_TEXT, with a fixed subject.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Setlist Helper Logs");
            intent.putExtra(Intent.EXTRA_TEXT, stringToSend);
            // Wrapping in createChooser asks the user to pick an app every time. The string passed
            // here is the chooser's title, not a recipient.
            startActivity(Intent.createChooser(intent, "developer@bandapp.example"));
        } catch (Exception e) {
            // Failures surface only in the stack trace, so the user gets no feedback when the
            // share does not open.
            e.printStackTrace();
        }
    }

    /**
     * Shows the given fragment in frame_container and closes the drawer. A null argument only logs
     * an error and leaves both the container and the drawer as they were. displayView can pass
     * null on its first run when the position creates no fragment.
     */
    void openFragment(Fragment fragment) {
        if (fragment != null) {
            // Uses the support fragment manager because the fragments are androidx Fragment
            // instances.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            // replace removes whatever fragment is in the container before adding this one. commit
            // schedules the change, so it is not applied by the time this method returns.
            fragmentTransaction.replace(R.id.frame_container, fragment)
                    .commit();

            // close the drawer
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            // error in creating fragment
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    /**
     * Overrides the activity title so it goes to the support action bar and is kept in mTitle.
     * When the activity has no action bar, only mTitle changes.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.mTitle = title;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Turns a sync result message into a toast. It is static and holds the activity weakly, so
     * queued messages neither leak nor touch a destroyed activity.
     */
    private static class SyncHandler extends Handler {
        /**
         * Typed as plain Activity, which is enough for getString and Toast in handleMessage.
         */
        private final WeakReference<Activity> mActivity;

        /**
         * Accepts only MainActivity but keeps it as a WeakReference, so once the activity is gone,
         * get() returns null.
         */
        SyncHandler(MainActivity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // Null once the activity has been garbage collected. The message is then dropped
            // silently with no toast.
            Activity activity = mActivity.get();
            if (activity != null) {
                Object syncResponse = message.obj;
                // Success requires both arg1 == RESULT_OK and a non-null obj. Any other combination,
                // including RESULT_OK with a null obj, shows the failure toast.
                if ((message.arg1 == Activity.RESULT_OK) && (syncResponse != null)) {
                    // Shown for the success case, using the activity as the context.
                    Toast.makeText(activity, activity.getString(R.string.goodsync), Toast.LENGTH_LONG).show();
                } else {
                    // Shown for every other case, such as a non-OK arg1 or a missing obj.
                    Toast.makeText(activity, activity.getString(R.string.badsync), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        /**
         * Forwards the raw list position without adjustment. Tapping the header at position 0
         * therefore reaches displayView's default case.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            displayView(position);
        }
    }

}
