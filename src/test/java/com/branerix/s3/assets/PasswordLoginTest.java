/*
 * Tests signing in on the password screen that the launcher opens for a stored LOGGED_OUT profile.
 * A success updates the stored profile and the home's greeting. A claim-based server takes the
 * password through the identity provider's forms. Empty fields, a wrong password and a stopped
 * server each bring their own alert.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;

import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.stubs.SsoServer;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PasswordLoginTest extends AppTestBase {

    @Test
    public void signsInAndTheHomeShowsTheUser() throws Exception {
        SsoServer server = server();
        // signIn resumes the home after the password screen closes, which is when the home shows
        // the greeting.
        ActivityController<HomeActivity> home = signIn(server);
        assertEquals("LOGGED_IN", profile(server).getString("status"));
        assertEquals(USER, profile(server).getString("userName"));
        assertEquals(string(R.string.hello, USER), shown(home));
    }

    @Test
    public void claimBasedEndpointSignsInThroughTheIdentityProvidersForms() throws Exception {
        // The identity provider's form carries the password as typed, reserved characters and all.
        String password = "a&b=c+d%";
        SsoServer server = track(new SsoServer(0, Collections.singletonMap(USER, password), 60000, false, true));
        storeProfile(server, "LOGGED_OUT");
        launch();
        PasswordLoginActivity login = openNext(PasswordLoginActivity.class);
        type(login, R.id.userNameInput, USER);
        type(login, R.id.passwordInput, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        // alert dismisses the dialog, so the next alert is not confused with this one and the same
        // login screen can be used again below.
        assertEquals(string(R.string.INVALID_CREDENTIAL), alert());

        signInOn(login, password);
        assertEquals("LOGGED_IN", profile(server).getString("status"));
    }

    @Test
    public void refusesEmptyFieldsWrongPasswordAndAStoppedServer() throws Exception {
        SsoServer server = server();
        storeProfile(server, "LOGGED_OUT");
        launch();
        PasswordLoginActivity login = openNext(PasswordLoginActivity.class);
        type(login, R.id.userNameInput, USER);
        // Only the user name is filled, so the empty password field is refused.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(string(R.string.EMPTY_CREDENTIAL), alert());

        type(login, R.id.passwordInput, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(string(R.string.INVALID_CREDENTIAL), alert());

        // With the server stopped, even the right password fails as unreachable. The profile keeps
        // LOGGED_OUT and its app server is marked APPSERVER_OFF.
        server.stop();
        type(login, R.id.passwordInput, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(string(R.string.HOST_NOT_REACHABLE), alert());
        assertEquals("APPSERVER_OFF", profile(server).getString("appServerStatus"));
        assertEquals("LOGGED_OUT", profile(server).getString("status"));
    }
}
