package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.activity.ProfileListActivity;
import com.branerix.stubs.SsoServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SignOutTest extends AppTestBase {

    private void assertSignedOut(SsoServer server, String cookie) throws Exception {
        // Robolectric's cookie store ignores the expired cookies that the client sets, so the
        // server's side tells that the session has ended.
        await(() -> !sessionLives(server, cookie));
        assertEquals("LOGGED_OUT", profile(server).getString("status"));
        assertFalse(ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
    }

    @Test
    public void logoutEndsTheSessionAndOpensPasswordLogin() throws Exception {
        SsoServer server = server();
        signIn(server);
        String cookie = CookieManager.getInstance().getCookie(server.baseUrl());
        assertTrue(sessionLives(server, cookie));

        ClientAuthenticator.getInstance().logout();
        Intent next = nextStarted();
        assertEquals(PasswordLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("disableSplash", false));
        assertSignedOut(server, cookie);
    }

    @Test
    public void profileDestinationOpensTheList() throws Exception {
        signIn(server());
        config().put("signOutDestination", "profile");
        ClientAuthenticator.getInstance().logout();
        assertEquals(ProfileListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void timedOutScreensButtonSignsOutThroughTheHome() throws Exception {
        SsoServer server = server(false, false, IDLE);
        signIn(server);
        String cookie = CookieManager.getInstance().getCookie(server.baseUrl());
        sleepPastIdle();
        ActivityController<HomeActivity> home = relaunch();
        showingAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PasswordLoginActivity login = openNext(PasswordLoginActivity.class);
        assertEquals(string(R.string.timedoutLogout, "Work"), text(login, R.id.profileButton));

        login.findViewById(R.id.profileButton).performClick();
        Intent toHome = nextStarted();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        home.newIntent(toHome);
        Intent next = nextStarted();
        assertEquals(PasswordLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("disableSplash", false));
        assertSignedOut(server, cookie);
    }
}
