/*
 * Runs account sign-up and then an automatic login. The register button validates the four form
 * fields and starts RegisterTask, which sends the email, username and password with the device's
 * ANDROID_ID to the registration web service off the main thread. A reply of "201" starts
 * LoginTask with the same username and password, and a login reply carrying both token fields is
 * returned to the caller as result USER_REGISTER before the activity finishes. Each task locks the
 * screen orientation and shows a progress dialog in onPreExecute, then dismisses it and restores
 * the saved orientation in onPostExecute.
 */
package com.app.slh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.formedittextvalidator.OrValidator;
import com.andreabaccega.widget.FormEditText;
import com.app.slh.helpers.OneUppercaseValidator;
import com.app.slh.utility.SystemUtil;
import com.app.slh.web.WebHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends Activity {
    /**
     * Result code set when registration and the follow-up login both succeed.
     */
    public static final int USER_REGISTER = 2009;
    public static final int USER_LOGIN = 2008;

    private MyApplication mApp;

    /**
     * Read from the use_https preference, true when unset, and passed to both web calls.
     */
    private Boolean mUseHttps;
    private EditText mEmail;
    private EditText mUserName;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private TextView mSignupLater;
    private final SyncHandler mSyncHandler = new SyncHandler(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Load the theme
        mApp = (MyApplication) getApplication();
        mApp.initTheme(this);

        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mUseHttps = preferences.getBoolean("use_https", true);

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.user_registration);
        setTitle(R.string.register_title);

        mEmail = (EditText) findViewById(R.id.email);
        mUserName = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
        mConfirmPassword = (EditText) findViewById(R.id.password_confirm);
        mSignupLater = (TextView) findViewById(R.id.signup_later);


        Button registerButton = (Button) findViewById(R.id.register);

        mSignupLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is started and this screen finishes, so back navigation does not
                // return to registration.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivityForResult(i, 0);
                finish();
            }
        });


        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These views must be declared as FormEditText in the layout, or the casts fail;
                // they are the same views as the EditText fields found in onCreate.
                FormEditText email = (FormEditText) findViewById(R.id.email);
                FormEditText username = (FormEditText) findViewById(R.id.username);
                FormEditText password = (FormEditText) findViewById(R.id.password);
                // The error text is attached by wrapping the uppercase check in an OrValidator.
                password.addValidator(new OrValidator("Password must contain one Upper case letter", new OneUppercaseValidator(null)));
                FormEditText confirmpassword = (FormEditText) findViewById(R.id.password_confirm);
                FormEditText[] allFields = {email, username, password, confirmpassword};

                // Check all validations passes. it has the side effect of showing an error message "required" when invalid.
                boolean allValid = true;
                for (int i = 0; i < allFields.length; i++) {
                    // testValidity is called before the && so every field is checked and shows its
                    // own error, even after an earlier field has failed.
                    allValid = allFields[i].testValidity() && allValid;
                }

                if (!allValid) {
                    return;
                }

                RegisterTask task = new RegisterTask();
                // RegisterTask reads the first four strings in this order; the two trailing empty
                // strings are not read.
                task.execute(mEmail.getText().toString(), mUserName.getText().toString(), mPassword.getText().toString(), mConfirmPassword.getText().toString(), "", "");


            }
        });

        // Make the activity full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Static and holding only a weak reference, so queued messages don't keep a destroyed activity
     * alive; once the activity is gone, messages are dropped.
     */
    private static class SyncHandler extends Handler {
        private final WeakReference<Activity> mActivity;


        public SyncHandler(UserRegisterActivity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();

            if (activity != null) {
                Object msgObj = msg.obj;

                // Success needs both arg1 equal to RESULT_OK and a non-null obj; anything else
                // shows the failure toast.
                if (msg.arg1 == Activity.RESULT_OK && msgObj != null) {
                    Toast.makeText(activity, activity.getString(R.string.goodsync), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.badsync), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Non-static inner class, so it reads mUserName and mUseHttps and calls setResult and finish
     * on the enclosing activity.
     */
    public class LoginTask extends AsyncTask<String, String, String> {
        private static final String DEBUG_TAG = "UserRegisterActivity$LoginTask";
        private ProgressDialog mDialog;
        private Activity mParentActivity;
        private int mOrientation;

        public LoginTask() {
            mParentActivity = UserRegisterActivity.this;
        }

        void dismissProgressBar() {
            // mDialog is null if the progress dialog was never shown, hence the null check.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        void displayProgressBar() {
            // Title and message come from string resources, unlike RegisterTask's fixed English
            // text.
            mDialog = ProgressDialog.show(mParentActivity, getString(R.string.login), getString(R.string.authenticating));
        }

        @Override
        protected String doInBackground(String... details) {
            // Expects username then password, as passed by RegisterTask.
            String username = details[0];
            String password = details[1];
            String rtnResult = "";

            // do the webservice magic
            try {
                // Get the access_token here and the expires in
                String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                boolean isTablet = SystemUtil.isTablet(UserRegisterActivity.this);
                String currentVersion = android.os.Build.VERSION.RELEASE;
                // Any exception, including a failed network call, leaves an empty reply, which
                // onPostExecute treats as a failed login.
                rtnResult = WebHelper.loginUser(UserRegisterActivity.this, username, password, androidID, currentVersion, isTablet, mUseHttps);
            } catch (Exception ex) {
                rtnResult = "";
            }

            return rtnResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressBar();
            // Restores the orientation saved in onPreExecute before the reply is handled.
            setRequestedOrientation(mOrientation);


            // Any non-empty reply finishes the activity, even when it is not JSON or lacks the
            // token fields. An empty or non-JSON reply shows the error toast.
            if (result.length() != 0) {
                try {
                    JSONObject auth = new JSONObject(result);
                    if (auth.has("expires_in") && auth.has("access_token")) {
                        String expires_in = auth.optString("expires_in");
                        String token = auth.optString("access_token");
                        String username = mUserName.getText().toString();

                        // Compute the token expiry time
                        Calendar cal = Calendar.getInstance();
                        // expires_in must parse as an int; a value of 3600 moves cal one hour past
                        // the current time.
                        cal.add(Calendar.SECOND, Integer.parseInt(expires_in));

                        // Hand the login back as UserLoginActivity does; SyncFragment stores it.
                        Intent i = new Intent();
                        i.putExtra("access_token", token);
                        i.putExtra("expires_in", expires_in);
                        i.putExtra("username", username);
                        // The caller receives the token, its lifetime in seconds as the string
                        // received, and the username typed into the form.
                        setResult(USER_REGISTER, i);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UserRegisterActivity.this, R.string.could_not_login, Toast.LENGTH_LONG).show();
                }

                finish();
            } else {
                Toast.makeText(UserRegisterActivity.this, R.string.could_not_login, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The screen keeps its orientation until onPostExecute, so no rotation recreates the
            // activity under the running request.
            mOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            displayProgressBar();
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

    }


    /**
     * Sends the registration; on success it hands over to a new LoginTask rather than finishing
     * itself.
     */
    private class RegisterTask extends AsyncTask<String, String, String> {
        private ProgressDialog mDialog;
        private Activity mParentActivity;
        private int mOrientation;
        private String mResultString = "";

        public RegisterTask() {
            super();
            this.mParentActivity = UserRegisterActivity.this;
        }


        void dismissProgressBar() {
            // mDialog is always set here, because onPreExecute shows it before onPostExecute runs.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        void displayProgressBar() {
            mDialog = ProgressDialog.show(mParentActivity, "Logging in", "Authenticating...");
        }

        @Override
        protected String doInBackground(String... details) {

            // Argument order matches the register button: email, username, password, confirmation.
            String email = details[0];
            String username = details[1];
            String password = details[2];
            String password_confirm = details[3];

            // do the webservice magic
            try {
                // ANDROID_ID identifies the device to the service alongside the account details.
                String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // registerUser returns the service's reply as a string; an IOException becomes the
                // support message instead.
                return WebHelper.registerUser(UserRegisterActivity.this, email, username, password, androidID, mUseHttps);
            } catch (IOException e) {
                return "Problem registering please contact support for help.";
            }
        }

        @Override
        protected void onPostExecute(String rtnValue) {
            super.onPostExecute(rtnValue);
            dismissProgressBar();
            // The orientation is restored before LoginTask starts, so LoginTask's onPreExecute
            // saves this same orientation and locks it again.
            setRequestedOrientation(mOrientation);
            // Registered: log in with the new account
            if (rtnValue.equals("201")) {
                String username = mUserName.getText().toString();
                String password = mPassword.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("newusername", username);
                intent.putExtra("newpassword", password);
                intent.putExtra("userid", rtnValue);

                final LoginTask loginTask = new LoginTask();
                // Login uses the current field text, so it signs in with the account just
                // registered.
                loginTask.execute(mUserName.getText().toString(), mPassword.getText().toString());
            } else {
                // Any reply other than "201", including the IOException message, lands here.
                Toast.makeText(UserRegisterActivity.this, "Registration failed: Could not register. You may have an account. Please try to reset your password at www.songapp.example or contact support@songapp.example", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The screen keeps its orientation until onPostExecute, so no rotation recreates the
            // activity under the running request.
            mOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            displayProgressBar();
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

    }
}
