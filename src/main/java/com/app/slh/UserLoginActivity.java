/*
 * Collects a username and password and logs in through WebHelper.loginUser on a background
 * AsyncTask. The username field is pre-filled from default preferences, falling back to the
 * obscured "slhprefs" store when that value is empty. A non-empty JSON response is turned into a
 * result intent with any access token and expiry plus the username under code USER_LOGIN, and the
 * activity then finishes. An empty response shows a toast and leaves the form open. The register
 * button opens UserRegisterActivity and finishes this activity.
 */
package com.app.slh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.slh.utility.ObscuredSharedPreferences;
import com.app.slh.utility.SystemUtil;
import com.app.slh.web.WebHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity  {

    /**
     * This result code accompanies a parsed login response, so callers check for it to read the
     * token extras.
     */
    public static final int USER_LOGIN = 2008;

    private EditText mUserName;
    private EditText mPassword;
    /**
     * Read from the "use_https" preference in onCreate, with true as the default, and passed to
     * loginUser.
     */
    private Boolean mUseHttps;
    private MyApplication mApp;

    public class LoginTask extends AsyncTask<String, String, String> {

        private static final String DEBUG_TAG = "UserLoginService$DownloaderTask";

        /**
         * The task is an inner class, so it uses the activity directly for the dialog, orientation
         * and result calls.
         */
        private Activity mParentActivity = UserLoginActivity.this;
        private ProgressDialog mDialog;
        private int mOrientation;

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        void dismissProgressBar() {
            // The dialog is dismissed only while the activity is not finishing and the dialog
            // exists and is showing.
            if (!isFinishing() && (null != mDialog)) {
                if(mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }

        void displayProgressBar()
        {
            mDialog = ProgressDialog.show(mParentActivity,
                    getString(R.string.login),
                    getString(R.string.authenticating));
        }

        @Override
        protected String doInBackground(String... params) {
            // params holds the username and then the password, in the order the sign-in click
            // passes them.
            String username = params[0];
            String password = params[1];
            String result = "";
            try {
                // The device's ANDROID_ID, the tablet flag and the OS release are sent along with
                // the credentials.
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                boolean isTablet = SystemUtil.isTablet(UserLoginActivity.this);
                String osVersion = Build.VERSION.RELEASE;

                result = WebHelper.loginUser(UserLoginActivity.this, username, password, androidId, osVersion, isTablet, mUseHttps);
            }
            catch (Exception e) {
                // An empty result is reported as a failed login
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            dismissProgressBar();
            // Restores the orientation that onPreExecute saved before it locked the screen.
            setRequestedOrientation(mOrientation);
            // Empty means failure: either loginUser threw or it returned nothing. On a non-empty
            // result, access_token and expires_in are copied only if present, and the username is
            // always added. If parsing throws, finish() still runs without setResult, so the
            // caller receives the default RESULT_CANCELED.
            if (result.length() != 0) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    Intent i = new Intent();
                    if (jObject.has("access_token")) {
                        String access_token = jObject.optString("access_token");
                        i.putExtra("access_token", access_token);
                    }
                    if (jObject.has("expires_in")) {
                        String expires = jObject.optString("expires_in");
                        i.putExtra("expires_in", expires);
                    }
                    i.putExtra("username", mUserName.getText().toString());

                    setResult(UserLoginActivity.USER_LOGIN, i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            } else {
                Toast.makeText(UserLoginActivity.this, R.string.could_not_login, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The screen keeps its orientation until onPostExecute, so no rotation recreates the
            // activity under the running request.
            mOrientation = getRequestedOrientation();
            // The previous orientation is saved first so that onPostExecute can put it back.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            displayProgressBar();
        }
    }

    /**
     * Returns the value stored under key "123" in the obscured "slhprefs" store, or an empty
     * string when it is absent. onCreate uses it only when the default preferences have no
     * username.
     */
    private String getUsernamePre380Version()
    {
        SharedPreferences preferences = new ObscuredSharedPreferences(
                this, this.getSharedPreferences("slhprefs", Context.MODE_PRIVATE));
        return preferences.getString("123", "");
    }

    private void saveState()
    {
        try {
            // Only opens the obscured store. If that throws, the error is shown in a long toast
            // and logged.
            ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(
                    this, this.getSharedPreferences("slhprefs", Context.MODE_PRIVATE));
        }
        catch (Exception ex) {
            Toast.makeText(UserLoginActivity.this,
                    "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@songapp.example if you continue to have problems.",
                    Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getSimpleName(), String.format("Could not get prefernces. Error:%s", ex.getMessage()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApp = (MyApplication)getApplication();
        mApp.initTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);

        setTitle(R.string.login_title);

        mUserName = (EditText)findViewById(R.id.username);
        mPassword = (EditText)findViewById(R.id.password);

        Button signInButton = (Button) findViewById(R.id.signin);
        Button registerButton = (Button) findViewById(R.id.register_button);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Each tap starts a new LoginTask with the current field contents.
            new LoginTask().execute(mUserName.getText().toString(), mPassword.getText().toString());
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent i = new Intent(getApplicationContext(), UserRegisterActivity.class);
            // Because finish() follows the launch at once, this activity is already gone when
            // registration ends and receives no result.
            startActivityForResult(i, 0);
            finish();
            }
        });

        //Get stored username and settings
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            // HTTPS is used unless the preference explicitly turns it off.
            mUseHttps = sharedPrefs.getBoolean("use_https", true);

            //Attempt to get username from new preference location. It should ve there.
            String username = sharedPrefs.getString("username","");
            mUserName.setText(username);

            //If username is empty, then may be this is upgrade from version prior 380. User the old style.
            if(username.isEmpty()) {
                mUserName.setText(getUsernamePre380Version());
            }
        }
        catch (Exception ex) {
            Toast.makeText(UserLoginActivity.this,
                    "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@songapp.example if you continue to have problems.",
                    Toast.LENGTH_LONG).show();
            Log.e(this.getClass().getSimpleName(), String.format("Could not get prefernces. Error:%s", ex.getMessage()));
        }

        // Show the activity full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
