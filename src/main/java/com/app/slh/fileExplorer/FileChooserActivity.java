/*
 * Hosts a FileChooserFragment in a full-screen activity and sets it up from the "isDirectory" and
 * "sdCardOnly" intent extras. It asks for external storage permission when write access is
 * missing. On a grant it tells the fragment to load. On a denial it closes. The up button also
 * closes the activity.
 */
package com.app.slh.fileExplorer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.MyApplication;
import com.app.slh.R;

public class FileChooserActivity extends AppCompatActivity {

    public static final int MY_PERMISSION_READ_WRITE_ACCESS = 1;

    boolean isDirectory = false;
    /**
     * Stays true only when the intent has no extras. Any extras bundle without "sdCardOnly" turns
     * it false.
     */
    boolean mSDCardOnly = true;
    FileChooserFragment mFileChooserFragment;
    MyApplication mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mApp = (MyApplication)getApplication();
        // Called before super.onCreate and setContentView, so whatever it applies is in place
        // before the layout is inflated.
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser_parent);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            isDirectory = extras.getBoolean("isDirectory", false);
            mSDCardOnly = extras.getBoolean("sdCardOnly", false);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mFileChooserFragment = FileChooserFragment.newInstance(isDirectory,mSDCardOnly);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so a fragment restored by the fragment manager after recreation
        // is swapped for this new instance.
        fragmentTransaction.replace(R.id.fragment_content, mFileChooserFragment);
        fragmentTransaction.commit();

        // Clearing the force-not-fullscreen flag first keeps it from overriding the fullscreen
        // flag added next.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Only write access is checked, though read and write are both requested. When write
        // access is already granted, no request is made and onRequestPermissionsResult is not
        // called.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_READ_WRITE_ACCESS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_READ_WRITE_ACCESS: {
                // Only the first result, write access, decides. An empty result array, as from an
                // interrupted request, counts as a denial and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mFileChooserFragment.doLoad();
                } else {
                    finish();
                }
                break;
            }
        }
    }
}
