package com.app.slh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.app.slh.web.WebHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServer;

/** Jobs 24 and 25: register and log in against the sync API replacement (stubs/syncserver). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        server = SyncServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("sync_server_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registerEndsLoggedIn() throws Exception {
        UserRegisterActivity activity = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(activity, R.id.email, "ann@example.com");
        type(activity, R.id.username, "ann");
        type(activity, R.id.password, "Secret1");
        type(activity, R.id.password_confirm, "Secret1");
        activity.findViewById(R.id.register).performClick();
        // a rotation while the request runs would recreate the screen and lose the result
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        StartTest.waitFor(activity::isFinishing);

        assertEquals(UserRegisterActivity.USER_REGISTER, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("ann", result.getStringExtra("username"));
        assertEquals("2592000", result.getStringExtra("expires_in"));
        assertFalse(result.getStringExtra("access_token").isEmpty());
    }

    @Test
    public void loginWithWrongThenRightPassword() throws Exception {
        assertEquals("201", WebHelper.registerUser(RuntimeEnvironment.getApplication(),
                "bob@example.com", "bob", "Secret1", "device", true));
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        type(activity, R.id.username, "bob");
        type(activity, R.id.password, "secret1");
        activity.findViewById(R.id.signin).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        StartTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.could_not_login), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        type(activity, R.id.password, "Secret1");
        activity.findViewById(R.id.signin).performClick();
        StartTest.waitFor(activity::isFinishing);

        assertEquals(UserLoginActivity.USER_LOGIN, shadowOf(activity).getResultCode());
        assertEquals("bob", shadowOf(activity).getResultIntent().getStringExtra("username"));
        assertFalse(shadowOf(activity).getResultIntent().getStringExtra("access_token").isEmpty());
    }

    @Test
    public void registerChecksEmptyFieldsAndPasswordRule() throws Exception {
        UserRegisterActivity activity = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        activity.findViewById(R.id.register).performClick();
        for (int id : new int[]{R.id.email, R.id.username, R.id.password, R.id.password_confirm})
            assertTrue(((EditText) activity.findViewById(id)).getError() != null);

        type(activity, R.id.email, "cy@example.com");
        type(activity, R.id.username, "cy");
        type(activity, R.id.password, "secret1");
        type(activity, R.id.password_confirm, "secret1");
        activity.findViewById(R.id.register).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(((EditText) activity.findViewById(R.id.username)).getError());
        assertEquals("Password must contain one Upper case letter",
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        assertFalse(activity.isFinishing());
        // nothing was registered: the name is still free
        assertEquals("201", WebHelper.registerUser(activity, "cy@example.com", "cy", "Secret1", "device", true));
    }
}
