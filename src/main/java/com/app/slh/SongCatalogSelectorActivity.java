/*
 * Hosts SongCatalogSelectFragment as a picker for adding catalog songs to a list. Callers start it
 * with openAddSongFromCatalogActivity, which passes the current list and view mode as extras and
 * sends the result back to the calling fragment.
 */
package com.app.slh;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.Adapter.SongItemAdapter;
import com.app.slh.Fragments.SongCatalogSelectFragment;

public class SongCatalogSelectorActivity extends AppCompatActivity {

    /**
     * These are public codes that other classes can use to tell a tag addition apart from a
     * set-list addition.
     */
    public static final int ADD_SONG_TO_TAG_RESULT = 1001;
    public static final int ADD_SONG_TO_SETLIST_RESULT = 1002;
    static final int SONG_LOADER = 2;
    final String SETTING_SONGCATALOG_SELECTOR = "songcatalogselector";

    SongItemAdapter mSongAdapter;
    Cursor songCursor;
    MyApplication mApp;

    /**
     * Starting from the fragment delivers the result to that fragment's onActivityResult, with
     * requestCode as the request code. The caller's list and view mode go in the "songsinlist"
     * and "isTagSongsView" extras.
     */
    public static void openAddSongFromCatalogActivity(Fragment fragment, String songsInList, Boolean isTagSongsView, int requestCode) {
        // The intent is built from the fragment's host activity, but
        // fragment.startActivityForResult is used so that the result comes back to that fragment
        // rather than to the activity.
        Intent i = new Intent(fragment.getActivity(), SongCatalogSelectorActivity.class);
        i.putExtra("songsinlist", songsInList);
        i.putExtra("isTagSongsView", isTagSongsView);
        fragment.startActivityForResult(i, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApp = (MyApplication)getApplication();
        mApp.initTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // After a configuration change the restored fragment is kept.
        if (savedInstanceState != null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The fragment is added with no arguments and only on a first start; on recreation the
        // early return keeps the restored one.
        SongCatalogSelectFragment mFragment = new SongCatalogSelectFragment();
        transaction.replace(R.id.fragment_content, mFragment);
        transaction.commit();
    }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
