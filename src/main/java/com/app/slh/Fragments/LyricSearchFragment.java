/*
 * Lets the user search the web for a song's lyrics or chords inside an embedded WebView, pull the
 * title, artist and text out of the loaded page, and save them as a new song or onto an existing
 * one. A search comes from the search button or from the launch arguments. It loads a URL and
 * starts a 100 ms polling timer. When the page finishes, onPageFinished injects JavaScript that
 * calls back into one of the bridge classes. The bridges write mSongName, mArtistName and mLyrics.
 * Timer_Tick reads mLyrics on the UI thread to toggle the views, and the add button, directly or
 * through the name and artist dialog, ends in addLyrics, which writes to the database.
 */
package com.app.slh.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.slh.LyricActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Song;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as a navigation drawer fragment through createOptionsMenu and as the listener that
 * receives the confirmed song name and artist from SongNameAndArtistDialogFragment through
 * onFinish.
 */
public class LyricSearchFragment extends Fragment implements INavDrawerFragment, SongNameAndArtistDialogFragment.ISongNameAndArtistDialogFragmentListener {

  /**
   * Sentinel placed in mLyrics when a page yields nothing. The chordie script passes the same
   * literal, so the bridges and Timer_Tick compare against it. In mLyrics, "" means still pending,
   * no_lyrics means nothing found, and anything else is usable text.
   */
  private final String no_lyrics = "nolyrics";
  /**
   * Sentinel the chordie script passes in place of tab markup when the page has none;
   * ChordieParser and UltimateGuitarParser compare against it to choose their fallback branch.
   */
  private final String no_tab = "notab";
  TextView mAddSongDesc;
  MyApplication mApp;
  String mCurrentUrl;
  View mFooter;
  TextView mFooterText;
  View mLoadingView;
  View mLyricLayout;
  TextView mNoLyricsText;
  RadioGroup mSearchEngines;
  EditText mSearchText;
  RadioGroup mSearchTypes;
  View mSearchView;
  View mStopLoading;
  Timer mTimer;
  View mViewAddNewSong;
  /**
   * Polling timer created once in searchLyrics and cancelled in onDestroy; each run calls
   * TimerMethod.
   */
  private Timer myTimer;
  /**
   * Filled from the launch arguments, the bridge callbacks or the name and artist dialog, then
   * read by addLyrics when saving.
   */
  public String mSongName = "";
  public String mArtistName = "";
  public String mGenreName = "";
  public String mLyrics = "";
  public String mYouTubeUrl= "";
  /**
   * Read from the "showlyricsaftersearch" argument, defaulting to true; decides whether addLyrics
   * opens LyricActivity or finishes the host activity with a result.
   */
  public Boolean mShowLyricsAfterSearch = true;
  /**
   * These four are loaded from string resources in onActivityCreated. mAddNewSong and
   * mAddExistingSong are format patterns that receive the song name in Timer_Tick.
   */
  String mLoading = "";
  String mNoLyrics = "";
  String mAddNewSong = "";
  String mAddExistingSong = "";
  /**
   * Initial radio ids, replaced in onCreateView by whatever searchLyrics last stored in the
   * activity preferences.
   */
  int mSearchEngine = R.id.google;
  int mSearchType = R.id.lyrics;
  /**
   * Defines window.ugsEditorPlus.reformat in the page. Its run function sorts lines into blank,
   * chord, lyric and tab lines and rewrites chord-over-lyric pairs with inline bracketed chords.
   * onPageFinished injects it before the scraping scripts so the fallback findLyrics below can
   * call it.
   */
  public static final String convertToChordPro = "var ugsEditorPlus=window.ugsEditorPlus||{};ugsEditorPlus.reformat=function(){var r={},n=!1,e={blank:0,chords:1,lyrics:2,tabs:3},t=function(){this.source=\"\",this.wordCount=0,this.spaceCount=0,this.words=[],this.chordCount=0,this.lineType=e.blank},u=/\\b(\\S+)\\b/gi,o=/(\\s+)/g,s=/(^\\s+)/,c=/\\b[A-G][#b]?(m|m6|m7|m9|dim|dim7|maj7|sus2|sus4|aug|6|7|9|add9|7sus4)?\\b/,l=/\\b(\\S+\\s*)/g,a=/^\\s*(\\|{0,2}[A-Gb]?\\|{0,2}[-x0-9|:]{4,})/;r.run=function(r){n=!1;var e=h(r);return f(e)},r.hasChords=function(){return n};var h=function(r){for(var n=[],e=(r=r.replace(\"    \",\"    \")).split(\"\\n\"),s=0;s<e.length;s++){var c=e[s].match(u),l=new t;l.source=e[s],null!=c&&c.length>0&&(l.wordCount=c.length,l.words=c,l.chordCount=g(c));var a=e[s].match(o);null!=a&&a.length>0&&(l.spaceCount=a.length),l.lineType=i(l),n.push(l)}return n},i=function(r){if(null!=r.source.match(a))return e.tabs;if(r.spaceCount+r.wordCount<1)return e.blank;var t=e.lyrics;return r.chordCount>0&&r.wordCount==r.chordCount&&(t=e.chords,n=!0),t},g=function(r){for(var n=0,e=0;e<r.length;e++)r[e].match(c)&&n++;return n},f=function(r){for(var n,t,u=\"\",o=0;o<r.length;)n=r[o],t=r[o+1],o++,t&&n.lineType!=e.blank?n.lineType==e.tabs&&d(r,o)?(u+=\"{start_of_tab}\\n\"+n.source.replace(s,\"\")+\"\\n\"+t.source.replace(s,\"\")+\"\\n\"+r[o+1].source.replace(s,\"\")+\"\\n\"+r[o+2].source.replace(s,\"\")+\"\\n\"+r[o+3].source.replace(s,\"\")+\"\\n\"+r[o+4].source.replace(s,\"\")+\"\\n{end_of_tab}\\n\",o+=5):n.lineType==e.chords&&t.lineType==e.lyrics?(o++,u+=p(n.source,t.source)+\"\\n\"):u+=n.lineType==e.chords?b(n.source)+\"\\n\":n.source+\"\\n\":u+=n.source+\"\\n\";return u},d=function(r,n){if(n+5===r.length)return!1;for(var t=n;t<n+5;t++)if(r[t].lineType!=e.tabs)return!1;return!0},p=function(r,n){for(;n.length<r.length;)n+=\" \";var e=\"\",t=r.match(l),u=r.match(s),c=0;u&&(e+=n.substr(c,u[0].length),c=u[0].length);for(var a=0;a<t.length;a++)e+=\"[\"+t[a].replace(o,\"\")+\"]\"+n.substr(c,t[a].length),c+=t[a].length;return c<n.length&&(e+=n.substr(c,n.length)),e},b=function(r){for(var n=r.replace(o,\" \").split(\" \"),e=\"\",t=0;t<n.length;t++)n[t].length>0&&(e+=\"[\"+n[t]+\"] \");return e};return r}();";
  /**
   * Fallback scraping expression that tries a fixed sequence of selectors and returns the
   * innerText of the first match, or '' when none match, passed through the reformatter.
   * loadLyricsJavascript replaces it with the find_lyrics raw resource when that can be read.
   */
  String findLyrics = "ugsEditorPlus.reformat.run(eval(function(){var lyricsTemp;lyricsTemp=document.querySelector('body > div.container.main-page > div > div.col-xs-12.col-lg-8.text-center > div:nth-child(8)');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.querySelector('#main-content-container > div.content-container.lyrics');if(lyricsTemp){return lyricsTemp.innerText.replace('Lyrics\\n','');}lyricsTemp=document.querySelector('body > div:nth-child(7) > div.song_body.column_layout > div.column_layout-column_span.column_layout-column_span--primary > div > lyrics > div > section');if(lyricsTemp){return lyricsTemp.innerText.trim();}lyricsTemp=document.querySelector('div.lyricsselect');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.querySelector('.lyric-content > div[itemprop=\"text\"]');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.getElementById('lyrics-body-text');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.getElementById('lyrics');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.getElementById('LayoutDiv1');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.querySelector('.lyrics_container > div >p');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.querySelector('.lyrictxt');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.querySelector('div.tabcont  >div> font> pre');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.querySelector('div.lyricbox');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.querySelector('pre.js-tab-content');if(lyricsTemp){return lyricsTemp.innerText;}lyricsTemp=document.getElementsByTagName('pre');if(lyricsTemp){if(lyricsTemp.length>0){return lyricsTemp[0].innerText;}}return'';})())";
  /**
   * Fallback artist expression with the same first-match-wins selector chain, returning '' when
   * nothing matches; replaced by the find_artist raw resource when available.
   */
  String findArtist = "eval(function(){var artist;artist=document.querySelector('.t_autor > a');if(artist){return artist.innerText;}artist=document.querySelector('#LayoutDiv1 > a');if(artist){return artist.innerText;}artist=document.querySelector('div.contwrap > div > div > h1');if(artist){return artist.innerText.split('-')[0];}artist=document.querySelector('#desktop_song_takeover_song_header_hook > div.column_layout-column_span.column_layout-column_span--primary > div.song_header-primary_info_container > div > h2 > span > a');if(artist){return artist.innerText;}artist=document.getElementById('artistname');if(artist){return artist.innerText;}artist=document.querySelector('#main-content-container > div.header.track > div > div.info-text > div.album-artist.fade-out > a');if(artist){return artist.innerText;}artist=document.querySelector('.l_title > h2 > a');if(artist){return artist.innerText;}artist=document.querySelector('#lyrics > div.artist-header.content-header.row > div > h2');if(artist){return artist.innerText;}artist=document.querySelector('body > div.container.main-page > div > div.col-xs-12.col-lg-8.text-center > div.lyricsh > h2');if(artist){return artist.innerText;}artist=document.querySelector('h2 > span[itemprop=\"author creator\"] > span[itemprop=\"name\"]');if(artist){return artist.innerText;}artist=document.querySelector('#content_artist > h1');if(artist){return artist.innerText.split('\\n')[0].trim('\\\"').replace(/\\\"/g,'').replace('Lyrics','');}artist=document.querySelector('div.header-title > h1 ');if(artist){return artist.innerText.split('-')[0];}artist=document.querySelector('div.path > a:nth-child(5)');if(artist){return artist.innerText;}title=document.querySelector('.artist-box-name');if(title){return title.innerText;}return'';})()";
  /**
   * Fallback title expression with its own selector chain; replaced by the find_song_name raw
   * resource when available.
   */
  String findTitle = "eval(function(){var title='';title=document.querySelector('.t_title > h1');if(title){return title.innerText;}title=document.querySelector('#main-content-container > div.header.track > div > div.info-text > div.title.fade-out > a');if(title){return title.innerText;}title=document.querySelector('#desktop_song_takeover_song_header_hook > div.column_layout-column_span.column_layout-column_span--primary > div.song_header-primary_info_container > div > h1');if(title){return title.innerText;}title=document.querySelector('div.contwrap > div > div > h1');if(title){return title.innerText.split('-')[0];}title=document.getElementById('songtitle');if(title){return title.innerText;}title=document.querySelector('.l_title > h2');if(title){return title.innerText;}title=document.querySelector('header > h1');if(title){return title.innerText;}title=document.querySelector('body > div.container.main-page > div > div.col-xs-12.col-lg-8.text-center > b');if(title){return title.innerText;}title=document.querySelector('h2 > span[itemprop=\"name\"]');if(title){return title.innerText;}title=document.querySelector('.text_title');if(title){return title.innerText;}title=document.querySelector('.titlebar > h1');if(title){return title.innerText.split('-')[0];}title=document.querySelector('#LayoutDiv1 > h1');if(title){return title.innerText;}title=document.querySelector('.lyric-title');if(title){return title.innerText;}title=document.querySelector('div.path > a:nth-child(7)');if(title){return title.innerText;}title=document.querySelector('td > h2 > .h2link');if(title){return title.innerText;}return title;})()";
  PageState mPageState = PageState.loading;
  WebView mLyricView = null;
  /**
   * -1 means the result will be saved as a new song; any other value is the id of an existing song
   * whose lyrics are being looked up, read from the "songid" argument.
   */
  long mSongID = -1;
  /**
   * Tags from the "tags" argument, normalised to "" when absent; attached only to newly inserted
   * songs.
   */
  private String mTags = "";

  long mSetlistSongID = -1;
  /**
   * Cleared whenever a new page is chosen (dialog confirm, back, search, destroy) and set in the
   * google branch of onPageFinished.
   */
  private Boolean mDidExpandGoogleLyrics = false;


  /**
   * Runs on the timer's background thread, so it only posts Timer_Tick to the UI thread, where the
   * views may be touched. Once the fragment is detached, getActivity is null and the tick is
   * skipped.
   */
  private void TimerMethod()
  {
    if(this.getActivity()==null)
      return;
    try {
      this.getActivity().runOnUiThread(Timer_Tick);
    }
    catch (Exception ex){
      Log.e(this.getClass().getSimpleName(), String.format("Could not start lyrics timer. Error:%s", ex.getMessage()));
    }
  }

  //This is the runnable of the Timer_Tick
  private Runnable Timer_Tick = new Runnable() {
    // Runs every 100 ms and reflects mLyrics in the views. For no_lyrics it hides the add, stop
    // and loading views and shows the not-found message. For non-empty text it shows the add
    // button with a label built from the song name. For "", the pending state set by
    // onPageStarted, it leaves every view as it is.
    public void run() {
      if (mLyrics.equals(no_lyrics)) {
        mViewAddNewSong.setVisibility(View.GONE);
        mStopLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mNoLyricsText.setText(mNoLyrics);
        mNoLyricsText.setVisibility(View.VISIBLE);
      } else if (!mLyrics.equals(no_lyrics) && !mLyrics.equals("")) {//We have lyrics show the "add new song" button
        mViewAddNewSong.setVisibility(View.VISIBLE);

        mLoadingView.setVisibility(View.GONE);
        mNoLyricsText.setVisibility(View.GONE);
        // The label wording depends on whether addLyrics will insert a new song or update mSongID.
        if (mSongID == -1) {
          mAddSongDesc.setText(String.format(mAddNewSong, mSongName));
        } else {
          mAddSongDesc.setText(String.format(mAddExistingSong, mSongName));
        }
      }

    }
  };

  //This interface is called from the song name and artist dialog fragment.
  //It is what happens when the user presses the finish button and submits the song name and artist
  @Override
  public void onFinish(String songName, String artistName) {
    // Names confirmed in the dialog replace the scraped ones before saving.
    this.mSongName = songName;
    this.mArtistName = artistName;
    mDidExpandGoogleLyrics = false;
    addLyrics();
  }

  /**
   * Saves the current mLyrics and returns without doing anything when no song name is known. A new
   * song gets an artist id, a row insert, optional tags, and then either LyricActivity or a result
   * back to the caller; the fields are cleared and the search form returns. An existing song gets
   * its artist filled only when unknown, its lyrics and YouTube URL written, and the activity
   * finishes.
   */
  private void addLyrics() {

    if (mSongName.equals(""))
      return;

    // Rewrites line endings to \r\n after every line, e.g. "a\nb" becomes "a\r\nb\r\n".
    // String.split drops trailing empty pieces, so "a\n\n" becomes just "a\r\n".
    String line[] = mLyrics.split("\n");
    StringBuilder contents = new StringBuilder();
    for (int i = 0; i < line.length; i++) {
      contents.append(line[i] + "\r\n");
    }
    mLyrics = contents.toString();
    long songID=-1;
    if (mSongID == -1) {
      // Resolves an artist id for the scraped or confirmed artist name before the song row is
      // built.
      long artistID = ArtistDBAdapter.getArtistIdNewOrExisting(getActivity().getContentResolver(), mArtistName);

      Song s = new Song(-1L, mSongName.trim(), 0L, artistID, Long.valueOf(-1L), 0L, 240, "", 0L, mLyrics, "demo_user", 0L,"", -1L, DateConverter.getCurrentUTCDate());
      s.setYouTubeUrl(mYouTubeUrl);
      // The id returned here is used for tagging and is handed to the next screen or back to the
      // caller.
      songID = SongDBAdapter.insertSong(getActivity().getContentResolver(), s);
      //Need to tag the song
      if(this.mTags != null && !this.mTags.isEmpty())
      {
        // Tags are stored against the id just inserted, so this must follow insertSong.
        TagDBAdapter.addSongTags(getActivity().getContentResolver(), songID, mTags);
      }
      if(mShowLyricsAfterSearch) {
        Intent i = new Intent(getActivity(), LyricActivity.class);
        i.putExtra("songid", songID);
        // Starts LyricActivity on the new song through the "songid" extra.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      }
      else{
        Intent data = new Intent();
        data.putExtra("songid",songID);
        // Returns result code 4 with the new id under "songid" so the calling activity knows which
        // song was created.
        getActivity().setResult(4, data);
        getActivity().finish();
      }

      // Clearing mLyrics puts Timer_Tick back in its pending state so the next search starts
      // fresh.
      mSongName = "";
      mArtistName = "";
      mLyrics = "";
      mSearchText.setText("");
      showSearch();
    }
    else{
      // When no row matches mSongID nothing is updated, but the activity still finishes below.
      Song existingSong = SongDBAdapter.getSongFromID(getActivity().getContentResolver(), mSongID);
      if(existingSong!=null) {
        // An empty scraped URL keeps the song's current YouTube URL, which is then written back
        // unchanged on the updateSongYouTubeUrl line.
        if(mYouTubeUrl != null && !mYouTubeUrl.isEmpty()) {
          existingSong.setYouTubeUrl(mYouTubeUrl);
        }

        //If the existing song has an unknown artist then have to create it.
        if(existingSong.getArtistID()==-1L || existingSong.getArtistID()==0L){
          long artistID = ArtistDBAdapter.getArtistIdNewOrExisting(getActivity().getContentResolver(), mArtistName);
          SongDBAdapter.updateSongArtist(getActivity().getContentResolver(),mSongID,artistID );
        }

        if(existingSong != null) {
          SongDBAdapter.updateSongLyrics(getActivity().getContentResolver(), mSongID,mLyrics);
          SongDBAdapter.updateSongYouTubeUrl(getActivity().getContentResolver(), mSongID,existingSong.getYouTubeUrl());
        }
      }

      // Both outcomes of the existing-song path close the host activity.
      getActivity().finish();
    }

  }

  /**
   * Reads a raw resource whole and strips the platform line separator. A multi-line script
   * therefore becomes a single line that can follow "javascript:" in a URL, so such scripts must
   * not rely on line breaks or // comments.
   */
  private String getStringFromRawResource(int id) throws IOException {
    InputStream aInputStream = getResources().openRawResource(id);
    byte[] lBuffer = new byte[aInputStream.available()];
    aInputStream.read(lBuffer);
    aInputStream.close();
    return new String(lBuffer).replaceAll(System.getProperty("line.separator"), "");
  }

  /**
   * The three scripts are replaced in order. If a later read throws, the earlier ones stay
   * replaced and the rest keep their inline defaults; the exception is only logged.
   */
  private void loadLyricsJavascript() {
    try {
      findArtist = getStringFromRawResource(R.raw.find_artist);
      findTitle = getStringFromRawResource(R.raw.find_song_name);
      findLyrics = getStringFromRawResource(R.raw.find_lyrics);
    } catch (Exception ex) {
      Log.i("Lyric search javascript", "Could not get the javascript from the raw resources");
    }
  }

  /**
   * Only "songid" and "setlistsongid" are set here, so onCreateView falls back to true for
   * showlyricsaftersearch and "" for tags.
   */
  public static LyricSearchFragment newInstance(long songID, long setlistsongID) {
    LyricSearchFragment loc = new LyricSearchFragment();
    Bundle bundle = new Bundle();
    bundle.putLong("songid", songID);
    bundle.putLong("setlistsongid",setlistsongID);
    loc.setArguments(bundle);
    return loc;
  }

  /**
   * Starts the polling timer if needed, stores the chosen engine (and for google the search type)
   * as the new default, and loads the result page into mLyricView. The artist parameter carries
   * the raw search text. An unknown engine id falls into the chordie branch.
   */
  private void searchLyrics(int searchEngine, int searchType, String artist) {
    if(this.getActivity() == null)
      return;

    SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Created only once per fragment instance, with no delay and a 100 ms period; later searches
    // reuse the running timer.
    if (myTimer == null) {
      myTimer = new Timer();
      myTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          TimerMethod();
        }
      }, 0, 100);
    }

    switch (searchEngine) {
      case R.id.chordie:
      default: {
        mSearchEngine = R.id.chordie;
        editor.putInt("default_search_engine", R.id.chordie);
        editor.commit();
        // Uri.encode with " " allowed keeps spaces, which then become '+', e.g. "let it be"
        // becomes "let+it+be" in the q parameter.
        artist = Uri.encode(artist, " ").replace(' ', '+');
        String query = "results.php?q=%s&np=0&ps=10&wf=2221&s=RPD&wf=2221&wm=wrd&type=&sp=1&sy=1&cat=&ul=&np=0";
        mLyricView.loadUrl(String.format("http://www.chordie.com/" + query, artist));
        break;
      }
      case R.id.ultimate_guitar: {
        mSearchEngine = R.id.ultimate_guitar;
        editor.putInt("default_search_engine", R.id.ultimate_guitar);
        editor.commit();
        artist = Uri.encode(artist, " ").replace(' ', '+');
        String data = "search_type=title&value="+artist;

        // The query travels in the URL and the POST body is null.
        mLyricView.postUrl("https://www.ultimate-guitar.com/search.php?"+data,null);
        break;
      }
      // Anything other than the lyrics button searches for chords. The text is encoded, so "let it
      // be" with lyrics gives q=let%20it%20be%20lyrics after the '#'.
      case R.id.google: {
        mSearchEngine = R.id.google;
        editor.putInt("default_search_engine", R.id.google);
        mSearchType = searchType;
        editor.putInt("default_search_type", mSearchType);
        editor.commit();
        String type = "lyrics";
        if (searchType == R.id.lyrics)
          type = "lyrics";
        else
          type = "chords";
        String query = "https://www.google.com/#q=%s%s%s";
        mLyricView.loadUrl(String.format(query, Uri.encode(artist), "%20", type));
      }
    }

  }

  /**
   * Returns from the result page to the search form: it hides the footer and WebView layout, stops
   * any load and shows the keyboard.
   */
  private void showSearch() {
    mFooter.setVisibility(View.GONE);
    mLyricLayout.setVisibility(View.GONE);
    mSearchView.setVisibility(View.VISIBLE);
    mLyricView.stopLoading();
    mSearchText.requestFocus();

    showSoftKeyboard(true, mSearchText);
  }

  /**
   * Both items are handled in onOptionsItemSelected, and the icon set depends on the theme flag.
   */
  @Override
  public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme) {
        menu.add(1, R.id.menu_back, 0, getString(R.string.back)).setIcon(isLightTheme?R.drawable.ic_back:R.drawable.ic_back_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(1, R.id.menu_search, 0, getString(R.string.search)).setIcon(isLightTheme?R.drawable.ic_search:R.drawable.ic_search_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }


  /**
   * Retaining the instance keeps these fields, including the running timer, across configuration
   * changes. The strings loaded here are used by Timer_Tick, addLyrics and the footer.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.setRetainInstance(true);

    this.setHasOptionsMenu(true);
    mApp = (MyApplication) getActivity().getApplication();
    mLoading = (getString(R.string.loadingtext));
    mNoLyrics = (getString(R.string.nolyricsinsearch));
    mAddNewSong = (getString(R.string.lyric_add_text_new));
    mAddExistingSong = (getString(R.string.lyric_add_existing_text));

    if (getActivity() == null)
      return;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  //Override fragment methods/events here
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // If inflation throws, the fragment returns no view. Otherwise it binds the views, restores
    // the preferred engine and type, reads the arguments, configures the WebView and its
    // JavaScript bridges, and wires the listeners.
    View view;
    try {
      view = inflater.inflate(R.layout.lyric_search_view, container, false);
    } catch (Exception ex) {
      return null;
    }
    mLoadingView = view.findViewById(R.id.loading_view);
    mFooterText = (TextView) view.findViewById(R.id.footertext);
    mNoLyricsText = (TextView) view.findViewById(R.id.nolyricstext);
    mAddSongDesc = (TextView) view.findViewById(R.id.add_song_desc);
    mViewAddNewSong = view.findViewById(R.id.searchlyricbuttons);
    mStopLoading = view.findViewById(R.id.stoploading);
    mSearchText = (EditText) view.findViewById(R.id.searchtext);
    mSearchView = view.findViewById(R.id.searchview);
    mFooter = view.findViewById(R.id.footer);
    mLyricLayout = view.findViewById(R.id.lyriclayout);


    mSearchTypes = (RadioGroup) view.findViewById(R.id.lyricTabSegment);
    mSearchEngines = (RadioGroup) view.findViewById(R.id.search_engines);
    mLyricView = (WebView) view.findViewById(R.id.lyricsview);

    // JavaScript must be on for the injected "javascript:" URLs and the bridge callbacks to run.
    mLyricView.getSettings().setJavaScriptEnabled(true);
    mLyricView.getSettings().setBuiltInZoomControls(false);
    mLyricView.getSettings().setLoadWithOverviewMode(false);
    mLyricView.getSettings().setUseWideViewPort(false);
    mLyricView.setOverScrollMode(View.OVER_SCROLL_NEVER);

    // These keys are the ones searchLyrics writes, so the radio groups start on the last engine
    // and type used.
    SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    int searchType = prefs.getInt("default_search_type", mSearchType);
    mSearchTypes.check(searchType);
    mSearchType = searchType;

    int searchEngine = prefs.getInt("default_search_engine", mSearchEngine);
    mSearchEngines.check(searchEngine);
    mSearchEngine = searchEngine;

    Bundle bundle = getArguments();
    if (bundle != null)//Where we go from are instructions
    {
      // These arguments decide the mode: an existing song id searches immediately by that song's
      // name, while no arguments open the empty search form.
      mShowLyricsAfterSearch = bundle.getBoolean("showlyricsaftersearch",true);
      mSetlistSongID = bundle.getLong("setlistsongid",-1L);
      mSongID = bundle.getLong("songid",-1L);
      this.mTags = bundle.getString("tags");
      if(this.mTags == null)
        this.mTags = "";
      if (mSongID != -1) {
        mFooter.setVisibility(View.VISIBLE);
        mLyricLayout.setVisibility(View.VISIBLE);
        mSearchView.setVisibility(View.GONE);

        //Update the search textview to the name of the song we are looking for
        Song s = SongDBAdapter.getSongFromID(getActivity().getContentResolver(), mSongID);
        // When the id matches no song, a toast and log entry are produced and no search starts.
        if (s != null) {
          mSongName = s.getName();
          mSearchText.setText(mSongName);
          searchLyrics(mSearchEngine,mSearchType, mSongName);
        }
        else{
          Toast.makeText(getActivity(), "Could not process the search result. Please contact us at help@support.example and tell us what this message says.", Toast.LENGTH_LONG).show();
          Log.e(this.getClass().getSimpleName(), String.format("Lyric Search could not get song with song ID:%s",mSongID));
        }
      }
    }
    else{
      mSearchText.requestFocus();
      showSoftKeyboard(true, mSearchText);
    }

    //Webview stuff
    WebSettings settings = mLyricView.getSettings();
    // Zoom controls are enabled here, overriding the false set on the same settings above.
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);

    settings.setPluginState(WebSettings.PluginState.ON);
    // Must run before any page finishes, because onPageFinished concatenates findTitle, findArtist
    // and findLyrics into the injected call.
    loadLyricsJavascript();
    // The scripts call these objects by the names registered here: LYRICSPARSER for the google and
    // ultimate_guitar branches, CHORDIE for chordie. Bridge methods run on a WebView background
    // thread, so they only set fields and leave view updates to Timer_Tick.
    mLyricView.addJavascriptInterface(new ChordProConverter(), "CHORDPROPARSER");
    mLyricView.addJavascriptInterface(new LyricsParser(), "LYRICSPARSER");
    mLyricView.addJavascriptInterface(new ChordieParser(), "CHORDIE");
    mLyricView.addJavascriptInterface(new UltimateGuitarParser(),"ULTIMATEGUITAR");

    mLyricView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.169 Safari/537.36");
    Button addNewLyrics = (Button) view.findViewById(R.id.addnew);

    final ImageButton searchLyrics = (ImageButton) view.findViewById(R.id.searchbutton);

    // Switches to the result layout, searches with the currently checked engine and type, and
    // hides the keyboard.
    searchLyrics.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mFooter.setVisibility(View.VISIBLE);
        mLyricLayout.setVisibility(View.VISIBLE);
        mSearchView.setVisibility(View.GONE);
        int id = mSearchEngines.getCheckedRadioButtonId();
        int type = mSearchTypes.getCheckedRadioButtonId();

        searchLyrics(id, type, mSearchText.getText().toString());

        mFooterText.setText(mLoading);
        mSearchText.requestFocus();
        showSoftKeyboard(false, mSearchText);
      }
    });
    mStopLoading.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mLyricView.stopLoading();
      }
    });
    addNewLyrics.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The "show_name_artist_dialog" preference defaults to true. The dialog is pre-filled with
        // the scraped names and returns through onFinish; otherwise the scraped names are saved as
        // they are.
        boolean show_dialog = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("show_name_artist_dialog", true);
        if(show_dialog){
          SongNameAndArtistDialogFragment dialog;
          dialog = SongNameAndArtistDialogFragment.newInstance(mSongName,mArtistName);
          dialog.setSongNameAndArtistDialogFragmentListener(LyricSearchFragment.this);
          dialog.show(getActivity().getSupportFragmentManager(), "song_name_dialog");
        }
        else
          addLyrics();
      }
    });

    mLyricView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Clearing mLyrics at every page start returns Timer_Tick to the pending state until a
        // bridge reports for this page.
        mLyrics = "";

        mViewAddNewSong.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mFooterText.setText(mLoading);
        mStopLoading.setVisibility(View.VISIBLE);
        mNoLyricsText.setVisibility(View.GONE);

        Log.i(this.getClass().getName(), "Page Started");
        mCurrentUrl = url;
      }


      @Override
      public void onPageFinished(WebView view, String url) {

        // Only the finish of the URL last seen in onPageStarted triggers scraping; finishes for
        // any other URL are ignored.
        if (url.equals(mCurrentUrl)) {
          mFooterText.setText(mLoading);

          // The reformatter is defined in the page first so the later findLyrics expression can
          // reach ugsEditorPlus.reformat.
          mLyricView.loadUrl("javascript:" + convertToChordPro);
          switch (mSearchEngine) {
            case R.id.ultimate_guitar:mLyricView.loadUrl("javascript:window.LYRICSPARSER.getLyrics(" + findTitle + "," + findArtist + "," + findLyrics + ");");
            break;

            // Scraping is postponed by one second. The CountDownTimer with equal duration and
            // interval fires only onFinish of interest, on the UI thread, where loadUrl may be
            // called.
            case R.id.google:
              if(!mDidExpandGoogleLyrics) {
                mDidExpandGoogleLyrics = true;
              }
              //Wait a second before reading the lyrics from the page
              CountDownTimer t = new CountDownTimer(1000,1000) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                  mLyricView.loadUrl("javascript:window.LYRICSPARSER.getLyrics(" + findTitle + "," + findArtist + "," + findLyrics + ");");
                }
              };
              t.start();
              break;

            case R.id.chordie:

              // Passes the title up to the first run of two or more whitespace characters, the
              // artist link text, the value of the 'chopro' field, and the HTML of the 'song'
              // element. Missing parts become 'noSongName', 'noArtistName', 'nolyrics' or 'notab';
              // the last two match no_lyrics and no_tab so ChordieParser can pick its branch.
              mLyricView.loadUrl("javascript:window.CHORDIE.getLyricsFromChordie(document.getElementsByClassName('titleLeft').length > 0 ?document.getElementsByClassName('titleLeft')[0].innerText.split(/\\s{2,}/)[0]:'noSongName',document.querySelector('.titleLeft > a') ? document.querySelector('.titleLeft > a').innerText:'noArtistName', document.getElementsByName('chopro').length > 0?document.getElementsByName('chopro')[0].value:'nolyrics',document.getElementsByClassName('song').length > 0 ?document.getElementsByClassName('song')[0].innerHTML:'notab');");

              break;

            // Any other engine id gets no scraping, so mLyrics stays "" and the add button never
            // appears.
            default:
              break;
          }
          Log.i(this.getClass().getName(), "Page Finished");
        }
      }
    });

    return view;
  }




  /**
   * Parses HTML fragments. The title is the text before the first "</h1>" with newlines and "<h1>"
   * removed, and the artist is the text between the first '>' and the next '<'. For example, "<a
   * href=x>Band</a>" splits into "<a href=x" and "Band</a", which gives "Band".
   */
  public class UltimateGuitarParser{
    @JavascriptInterface
    public void getLyricsFromUltimateGuitar(String songName, String artist, String lyrics, String tab)
    {
      Log.i(this.getClass().getName(),"Get Lyrics");
      String[] songArray = songName.split("</h1>");
      songName = StringUtils.remove(songArray[0],"\n");
      songName = songName.trim();
      mSongName = songName.replace("<h1>","");
      String[] artistArray = artist.split(">");
      if(artistArray.length>1)
      {
        artist = artistArray[1].split("<")[0];
        mArtistName = artist.trim();
      }

      // Plain lyrics win over tab markup. Tab text is cut at the first "</pre>", and span-wrapped
      // chords become bracketed, e.g. "<span>G</span>" becomes "[G]", then wrapped in title,
      // subtitle and start/end-of-tab directives. An empty tab that is not no_tab leaves mLyrics
      // unchanged.
      if(!lyrics.equalsIgnoreCase(no_lyrics))
      {
        lyrics = lyrics.replace("<pre>","");
        lyrics = lyrics.replace("</pre>","");
        lyrics = lyrics.replace("<br>","");
        lyrics = lyrics.replace("<br/>","");
        lyrics = lyrics.replace("&nbsp;"," ");
        lyrics = lyrics.replace("\\'","'");
        mLyrics = lyrics;
      }
      else if(!tab.equalsIgnoreCase(no_tab)){
        if(!tab.isEmpty())
        {
          tab = tab.split("</pre>")[0];
          tab = tab.replace("<i></i>","");
          tab = tab.replace("<span>","[");
          tab = tab.replace("</span>","]");
          mLyrics = String.format("{t:%s}\r\n{subtitle:%s}\r\n{sot}\r\n%s\r\n{eot}",mSongName,mArtistName,tab);
        }
      }
      else {
        mLyrics = no_lyrics;
      }
    }

  }

  /**
   * Receives the four values from the chordie branch of onPageFinished. It stores the names,
   * strips pre, br and nbsp markup and escaped quotes from whichever text is present, and wraps
   * tab text in title and start/end-of-tab directives. It stores no_lyrics when both are missing.
   */
  public class ChordieParser{
    @JavascriptInterface
    public void getLyricsFromChordie(String songName, String artistName, String lyrics, String tab)
    {
      Log.i(this.getClass().getName(),"Get Lyrics");
      mArtistName = artistName;
      mSongName = songName.trim();
      if(!lyrics.equalsIgnoreCase(no_lyrics)) {
        lyrics = lyrics.replace("<pre>", "");
        lyrics = lyrics.replace("</pre>", "");
        lyrics = lyrics.replace("<br>", "");
        lyrics = lyrics.replace("<br/>", "");
        lyrics = lyrics.replace("&nbsp;", " ");
        lyrics = lyrics.replace("\\'", "'");
        mLyrics = lyrics;
      }
      else if(!tab.equalsIgnoreCase(no_tab))
      {
        tab = tab.replace("<pre>", "");
        tab = tab.replace("</pre>", "");
        tab = tab.replace("<br>", "");
        tab = tab.replace("<br/>", "");
        tab = tab.replace("&nbsp;", " ");
        tab = tab.replace("\\'", "'");

        // Unlike the other tab wrapping, no line break is inserted before {eot}, so it follows the
        // tab text directly.
        mLyrics = String.format("{t:%s}\r\n{sot}\r\n%s{eot}",mSongName,tab);
      }
      else {
        mLyrics = no_lyrics;
      }
    }

  }


  /**
   * Stores whatever text it is given as mLyrics, which Timer_Tick then treats as found lyrics.
   */
  public class ChordProConverter {
    @JavascriptInterface
    public void parseLyricsToChordPro(String lyrics)
    {
      mLyrics = lyrics;
      Log.i("ChordProConverter", "I am going to convert the lyrics");

    }


  }


  /**
   * Null or blank lyrics store no_lyrics. Otherwise the title is cleaned, e.g. "\"Hey Jude\"
   * Lyrics" becomes "\"Hey Jude\"" after removing "Lyrics" and trimming, then "Hey Jude" once the
   * quotes are removed. A null title falls back to the search field text, and the result is
   * prefixed with title and subtitle directives and a blank line.
   */
  public class LyricsParser {
    @JavascriptInterface
    public void getLyrics(String songName, String artist, String lyrics) {
      if (lyrics == null || lyrics.trim().isEmpty()) {
        mLyrics = no_lyrics;
      } else {
        if (songName != null) {
          songName = songName.replaceAll("Lyrics","").trim();
          songName = songName.replaceAll("lyrics","");
          mSongName = songName.replaceAll("\"","");
        } else if (mSearchText != null) {
          mSongName = mSearchText.getText().toString();
        }
        mArtistName = artist;
        String chordProFormat;
        // The tab search type gets one extra trailing newline after the text.
        if(mSearchType== R.id.tab) {
           chordProFormat = String.format("{title:%s}\n{subtitle:%s}\n\n%s\n", mSongName, mArtistName, lyrics);

        }
        else{
          chordProFormat = String.format("{title:%s}\n{subtitle:%s}\n\n%s", mSongName, mArtistName, lyrics);

        }
        mLyrics = chordProFormat;
      }
    }
  }

  /**
   * Cancelling the polling timer stops TimerMethod from posting ticks for a fragment being
   * destroyed.
   */
  @Override
  public void onDestroy() {

    super.onDestroy();
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }

    if (myTimer != null) {
      myTimer.cancel();
      myTimer = null;
    }
    mDidExpandGoogleLyrics = false;

  }


  /**
   * Back walks the WebView history only when there is one, and search returns to the form. Both
   * clear the google flag. The method always returns false, so the selection is not reported as
   * consumed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_back:
        if (mLyricView.canGoBack()) {
          mDidExpandGoogleLyrics = false;
          mLyricView.goBack();
        }
        break;
      case R.id.menu_search:
        mDidExpandGoogleLyrics = false;
        showSearch();
        break;
      default:
        break;
    }

    return false;
  }


  @Override
  public void onResume() {
    super.onResume();


  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

  }

  /**
   * Showing is posted 200 ms later on the view's queue, and any exception there is only logged,
   * since getActivity may be null by then. Hiding happens immediately through the view's window
   * token.
   */
  public void showSoftKeyboard(boolean hasFocus, final View editText) {
    if(getActivity() == null)
      return;

    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (hasFocus) {
      editText.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
          }
          catch(Exception ex)
          {
            Log.e(this.getClass().getName(),String.format("Crash when showing keyboard: %s",ex.getMessage()));
          }
        }
      },200);
    } else {
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  enum PageState {
    loading,
    finishedLoading
  }

}
