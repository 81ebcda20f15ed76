/*
 * Hosts LyricSearchFragment full screen inside the home layout, passing the launching intent's
 * extras to it unchanged as its arguments. Building the options menu is left to the fragment,
 * which receives the inflater and whether the light theme is active; the activity handles only Up
 * navigation.
 */
package com.app.slh;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.Fragments.LyricSearchFragment;

public class LyricSearchActivity extends AppCompatActivity {

    LyricSearchFragment mFragment = null;
    MyApplication mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApp = (MyApplication)getApplication();
        mApp.initTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get any parameters passed to this activity
        Bundle extras = getIntent().getExtras();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        mFragment = new LyricSearchFragment();
        // Extras may be null, in which case the fragment is created with no arguments.
        mFragment.setArguments(extras);
        transaction.replace(R.id.fragment_content, mFragment);
        transaction.commit();

        // Show the activity full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mFragment is assigned in onCreate, before the menu is first built, so this check passes
        // in normal use.
        if(mFragment != null) {
            Boolean brightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT;
            MenuInflater inflater = this.getMenuInflater();
            mFragment.createOptionsMenu(menu, inflater, brightTheme);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Up finishes the activity and returns to whichever activity launched it. Other items go
        // to super, which passes them on to attached fragments.
        if (itemId == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
