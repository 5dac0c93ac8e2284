/*
 * Checks how a stored session is handled when the app starts again. A live session lands on the
 * home screen signed in. A session the server never issued leads to password login and marks the
 * profile signed out. A session left idle past the server's limit shows the timed-out dialog and
 * is renewed by signing in again. IDLE and sleepPastIdle together set up that last case.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.webkit.CookieManager;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.stubs.SsoServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SessionStateTest extends AppTestBase {

    @Test
    public void liveSessionRunsOnLoginSuccessAtRelaunch() throws Exception {
        SsoServer server = server();
        signIn(server);
        ActivityController<HomeActivity> home = relaunch();
        // The greeting with the user's name shows that the login-success path ran on relaunch.
        assertEquals(string(R.string.hello, USER), shown(home));
        assertTrue(ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
    }

    @Test
    public void sessionTheServerDoesNotKnowOpensPasswordLogin() throws Exception {
        SsoServer server = server();
        // LOGGED_IN is stored without any sign-in, so the server holds no matching session.
        storeProfile(server, "LOGGED_IN");
        launch();
        openNext(PasswordLoginActivity.class);
        assertFalse(ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
        assertEquals("LOGGED_OUT", profile(server).getString("status"));
    }

    @Test
    public void idleSessionShowsTheTimedOutDialogAndSignsInAgain() throws Exception {
        SsoServer server = server(false, false, IDLE);
        signIn(server);
        // The cookie is kept so the test can ask the server later whether this same session lives
        // again.
        String cookie = CookieManager.getInstance().getCookie(server.baseUrl());
        sleepPastIdle();
        relaunch();
        AlertDialog dialog = showingAlert();
        assertEquals(string(R.string.timedoutAlert, USER),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
        // The profile is marked TIMED_OUT, not LOGGED_OUT, which keeps the user attached to it.
        assertEquals("TIMED_OUT", profile(server).getString("status"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PasswordLoginActivity login = openNext(PasswordLoginActivity.class);
        assertEquals(USER, text(login, R.id.userNameInput));
        // The user name is filled in and locked, so only the password can be entered again.
        assertFalse(login.findViewById(R.id.userNameInput).isEnabled());
        signInOn(login, PASSWORD);
        assertTrue(ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
        // The cookie captured before the timeout is accepted by the server once more.
        assertTrue(sessionLives(server, cookie));
    }
}
