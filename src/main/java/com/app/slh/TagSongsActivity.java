/*
 * Opens the song catalog limited to one tag. onCreate applies the app theme before the activity
 * and its layout are built, reads the tag id, and on a fresh start hands that id to a new
 * SongCatalogFragment. The menu is then delegated to whichever fragment sits in the content
 * container.
 */
package com.app.slh;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.model.Tag;

/**
 * The songs of the tag given by the "tagId" extra: the song catalog scoped to that tag, titled
 * with the tag's name.
 */
public class TagSongsActivity extends AppCompatActivity {
    private MyApplication mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApp = (MyApplication) getApplication();
        mApp.initTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // A missing extra gives -1; the title is changed only when a Tag comes back for the id.
        long tagId = getIntent().getLongExtra("tagId", -1);
        Tag tag = TagDBAdapter.getTagByID(getContentResolver(), tagId);
        if (tag != null) {
            setTitle(tag.getName());
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Skipped after recreation, because the fragment manager already restores the fragment
        // that was added here.
        if (savedInstanceState == null) {
            SongCatalogFragment fragment = new SongCatalogFragment();
            Bundle args = new Bundle();
            args.putString("tags", String.valueOf(tagId));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment is looked up in the container, so a restored fragment is used as well;
        // while no fragment is there, the menu stays empty.
        SongCatalogFragment fragment = (SongCatalogFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        if (fragment != null) {
            fragment.createOptionsMenu(menu, getMenuInflater(), mApp.getTheTheme() == Consts.THEME_LIGHT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen instead of navigating up to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
