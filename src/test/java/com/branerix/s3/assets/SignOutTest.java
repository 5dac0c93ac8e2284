/*
 * Covers signing out: an explicit logout, the configured sign-out destination, and signing out
 * from the timed-out screen through the home screen. It also covers a sign-in queued right behind
 * a sign-out, logout replies that redirect, and the logout page address of a claim-based server.
 * assertSignedOut is the shared end check. It needs the cookie read while the session was live,
 * because it asks the server whether that session still exists.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.CommandExecutor;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.activity.ProfileListActivity;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.net.Lsconnect;
import com.branerix.secconnect.net.SecConnectionService;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.stubs.SsoServer;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignOutTest extends AppTestBase {

    private void assertSignedOut(SsoServer server, String cookie) throws Exception {
        // Robolectric's cookie store ignores the expired cookies that the client sets, so the
        // server's side tells that the session has ended.
        await(() -> !sessionLives(server, cookie));
        // The stored profile must read LOGGED_OUT once the server has ended the session.
        assertEquals("LOGGED_OUT", profile(server).getString("status"));
        // the client drops the session once the server's reply is in
        await(() -> !ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
    }

    @Test
    public void logoutEndsTheSessionAndOpensPasswordLogin() throws Exception {
        SsoServer server = server();
        signIn(server);
        String cookie = CookieManager.getInstance().getCookie(server.baseUrl());
        // Confirms the session is live first, so the final check proves logout ended it.
        assertTrue(sessionLives(server, cookie));

        ClientAuthenticator.getInstance().logout();
        Intent next = nextStarted();
        assertEquals(PasswordLoginActivity.class.getName(), next.getComponent().getClassName());
        // The password screen reached through logout is started with disableSplash set.
        assertTrue(next.getBooleanExtra("disableSplash", false));
        assertSignedOut(server, cookie);
    }

    @Test
    public void profileDestinationOpensTheList() throws Exception {
        signIn(server());
        // With signOutDestination set to profile, logout opens the profile list instead of
        // password login.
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
        // On the timed-out screen the profile button becomes a sign-out button labelled with the
        // profile's name.
        assertEquals(string(R.string.timedoutLogout, "Work"), text(login, R.id.profileButton));

        login.findViewById(R.id.profileButton).performClick();
        // The button does not sign out by itself: it starts the home screen, and delivering that
        // intent to the live home controller is what signs out and opens password login.
        Intent toHome = nextStarted();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        home.newIntent(toHome);
        Intent next = nextStarted();
        assertEquals(PasswordLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("disableSplash", false));
        assertSignedOut(server, cookie);
    }

    @Test
    public void signingInRightAfterSignOutKeepsTheNewSession() throws Exception {
        SsoServer server = server();
        signIn(server);
        CommandExecutor executor = CommandExecutor.getInstance();
        CountDownLatch release = new CountDownLatch(1);
        // A command that blocks until release is counted down holds the executor, so the logout
        // and the new sign-in are both queued behind it.
        executor.submit(new CommandExecutor.UserTriggeredCommand() {
            public void execute() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        ClientAuthenticator.getInstance().logout();
        PasswordLoginActivity login = openNext(PasswordLoginActivity.class);
        type(login, R.id.userNameInput, USER);
        type(login, R.id.passwordInput, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // Releasing only after the login button is pressed lets sign-out and sign-in run back to
        // back.
        release.countDown();
        await(login::isFinishing);
        CountDownLatch drained = new CountDownLatch(1);
        // A low-priority command is submitted last as a marker; once it has run, the work queued
        // before it has been handled, with the wait capped at 20 seconds.
        executor.submit(new CommandExecutor.PriorityCommand() {
            public int getPriority() {
                return LOW_PRIORITY_OVERWRITABLE;
            }

            public void execute() {
                drained.countDown();
            }
        });
        drained.await(20, TimeUnit.SECONDS);
        // The cookie read after the new sign-in must name a live session, so the earlier logout
        // did not undo it.
        assertTrue(sessionLives(server, CookieManager.getInstance().getCookie(server.baseUrl())));
        assertTrue(ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
    }

    @Test
    public void signOutsAnsweredWithARedirectFreeTheirConnections() throws Exception {
        // Each successful logout reply, recognised by its SSO_STATUS header, is turned into a 302
        // redirect to /signedout.
        SsoServer server = track(new SsoServer(0, Collections.singletonMap(USER, PASSWORD), 60000, false, false) {
            @Override
            public Response serve(IHTTPSession request) {
                Response r = super.serve(request);
                if ("LogoutSuccessful".equals(r.getHeader("SSO_STATUS"))) {
                    r.setStatus(Response.Status.FOUND);
                    r.addHeader("Location", baseUrl() + "/signedout");
                }
                return r;
            }
        });
        Lsconnect conn = SecConnectionService.getLsconnect(server.endpoint());
        // Ten logouts on the same Lsconnect must each complete with the 302 unfollowed, which
        // depends on earlier redirected replies having released their connections.
        for (int i = 0; i < 10; i++) {
            LsResponse resp = conn.post(server.baseUrl() + "/sso/SSOServlet", Collections.singletonMap("_action", "LOGOUT"));
            assertEquals(302, resp.getHttpStatusCode());
        }
    }

    @Test
    public void claimBasedSignOutPageKeepsTheDefaultPortOfItsServer() throws Exception {
        SsoServer server = track(new SsoServer(0, Collections.singletonMap(USER, PASSWORD), 60000, false, true) {
            @Override
            public Response serve(IHTTPSession request) {
                Response r = super.serve(request);
                if (!request.getUri().equals("/ssoconfig/SSOCfgInfoServlet")) {
                    return r;
                }
                return newFixedLengthResponse(Response.Status.OK, "text/xml",
                        body(r).replace(baseUrl() + "/sso/", "https://localhost/sso/"));
            }
        });
        storeProfile(server, "LOGGED_IN");
        RemoteConfigAwareProfileProvider.init(app());
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty endpoint gives null instead of a result.
        assertNull(LsconnectTaskHelper.logoutProfile("", screen));
        assertTrue(LsconnectTaskHelper.logoutProfile(server.endpoint(), screen).isSuccess());
        assertEquals("https://localhost/sso/SSOServlet?_action=LOGOUT", nextStarted().getStringExtra("loginURL"));
    }
}
