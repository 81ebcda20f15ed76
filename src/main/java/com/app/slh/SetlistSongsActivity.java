package com.app.slh;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.slh.Fragments.SetlistSongsFragment;
import com.app.slh.data.SetlistDBAdapter;

/**
 * Shows the songs of the setlist given by the "_id" extra, titled with the setlist's name. The
 * fragment builds the menu and handles the home button.
 */
public class SetlistSongsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyApplication app = (MyApplication) getApplication();
        app.initTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        long setlistId = getIntent().getLongExtra("_id", -1);
        setTitle(SetlistDBAdapter.getSetlistName(getContentResolver(), setlistId));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_content, SetlistSongsFragment.newInstance(setlistId))
                    .commit();
        }
    }
}
