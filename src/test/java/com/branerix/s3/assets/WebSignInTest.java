/*
 * Covers sign-in and sign-out through the web view screen for a claim-based server, and how that
 * screen treats certificate errors, unused keys and plain http addresses. signInOnTheWeb creates
 * the first profile and signs in on the server's pages with HttpURLConnection through pageSignIn.
 * It hands the resulting cookie to CookieManager, then passes the LOGINCOMPLETE address to the
 * screen's web view client while the server is slowed. The sign-in and sign-out tests start from
 * the server it returns. The certificate test builds screens directly from intents.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.activity.EndpointCreateActivity;
import com.branerix.secconnect.activity.LaunchWVActivity;
import com.branerix.secconnect.activity.ProfileListActivity;
import com.branerix.stubs.SsoServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebSignInTest extends AppTestBase {

    /** A claim-based stand-in whose session transfer also carries a field without a value. */
    private static class TransferServer extends SlowServer {
        TransferServer() throws IOException {
            super(true);
        }

        /**
         * Only the session transfer reply is rewritten: its body gains a trailing _lingeringId
         * field with no value, and SSO_STATUS is added again because the new response carries none
         * of the original headers.
         */
        @Override
        public Response serve(IHTTPSession request) {
            Response r = super.serve(request);
            if (!"GetXferSession".equals(r.getHeader("SSO_STATUS"))) {
                return r;
            }
            Response transfer = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, body(r) + "&_lingeringId=");
            transfer.addHeader("SSO_STATUS", "GetXferSession");
            return transfer;
        }
    }

    /**
     * Returns the connection unread; redirects are not followed so the caller can see the 302 and
     * its Set-Cookie header.
     */
    private static HttpURLConnection post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** Signs in on the stand-in's pages as the web view would, keeping the cookie as it does. */
    private static void pageSignIn(SsoServer server) throws IOException {
        HttpURLConnection idp = post(server.baseUrl() + "/idp/signin",
                "wa=wsignin1.0&_ssoUser=" + USER + "&_ssoPassword=" + PASSWORD + "&_idpAction=signin");
        String page = new String(idp.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The identity page carries the token in a wresult hidden field, and the regex captures
        // its value up to the closing quote.
        Matcher m = Pattern.compile("name=\"wresult\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find());
        // Only &lt; and &quot; are turned back into characters before the token is URL-encoded and
        // posted on.
        String token = m.group(1).replace("&lt;", "<").replace("&quot;", "\"");
        HttpURLConnection sso = post(server.baseUrl() + "/sso/SSOServlet",
                "wa=wsignin1.0&wresult=" + URLEncoder.encode(token, "UTF-8"));
        // The SSO servlet answers the token with a redirect whose Set-Cookie is copied into
        // CookieManager, which is where the app reads the session.
        assertEquals(302, sso.getResponseCode());
        CookieManager.getInstance().setCookie(server.baseUrl(), sso.getHeaderField("Set-Cookie"));
    }

    /**
     * Creates the first profile; the web sign-in screen it opens ends on LOGINCOMPLETE, which the
     * screen takes without waiting on the server.
     */
    private SsoServer signInOnTheWeb() throws Exception {
        TransferServer server = track(new TransferServer());
        launch();
        EndpointCreateActivity create = openNext(EndpointCreateActivity.class);
        fill(create, "Work", "localhost", String.valueOf(server.getListeningPort()));
        create.findViewById(R.id.saveProfileButton).performClick();
        LaunchWVActivity web = openNext(LaunchWVActivity.class);
        pageSignIn(server);
        WebView view = web.findViewById(R.id.browserWebview);
        // slow is set only around LOGINCOMPLETE: the client must return from
        // shouldOverrideUrlLoading in under 2000 ms and finish the screen while the server is
        // still delayed.
        server.slow = true;
        long start = System.currentTimeMillis();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                server.baseUrl() + "/sso/SSOServlet?_action=LOGINCOMPLETE"));
        assertTrue(System.currentTimeMillis() - start < 2000);
        await(web::isFinishing, 2000);
        // Reset so the tests' later calls to the server aren't delayed.
        server.slow = false;
        return server;
    }

    @Test
    public void loginCompleteTransfersTheSession() throws Exception {
        SsoServer server = signInOnTheWeb();
        // The transferred session sets the profile's status and user name.
        assertEquals("LOGGED_IN", profile(server).getString("status"));
        assertEquals(USER, profile(server).getString("userName"));
        assertTrue(ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
    }

    @Test
    public void logoutPageSignsOut() throws Exception {
        SsoServer server = signInOnTheWeb();
        String cookie = CookieManager.getInstance().getCookie(server.baseUrl());
        ClientAuthenticator.getInstance().listProfile();
        ProfileListActivity list = openNext(ProfileListActivity.class);
        SeekBar loginSwitch = rows(list).get(0).findViewById(R.id.loginSwitch);
        // Moving the switch to 0 on a profile signed in on the web opens the web screen on the
        // logout address instead of signing out directly.
        shadowOf(loginSwitch).getOnSeekBarChangeListener().onProgressChanged(loginSwitch, 0, true);

        LaunchWVActivity web = openNext(LaunchWVActivity.class);
        String url = web.getIntent().getStringExtra("loginURL");
        assertTrue(url, url.endsWith("_action=LOGOUT"));
        WebView view = web.findViewById(R.id.browserWebview);
        // onPageFinished is called with the logout address as if the page had loaded, and the
        // stored status is LOGGED_OUT right after.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals("LOGGED_OUT", profile(server).getString("status"));
        await(() -> !sessionLives(server, cookie));
        // the client drops the session once the server's reply is in
        await(() -> !ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
    }

    @Test
    public void screenRefusesABadCertificateAndPassesOnTheKeysItDoesNotUse() throws Exception {
        launch();
        nextStarted();
        // An https address with an endpoint extra; port 1 is only written into the intent and not
        // connected to here.
        Intent secure = new Intent(app(), LaunchWVActivity.class)
                .putExtra("loginURL", "https://localhost:1/sso/SSOServlet").putExtra("endpoint", "localhost:1");
        LaunchWVActivity web = Robolectric.buildActivity(LaunchWVActivity.class, secure).setup().get();
        WebView view = web.findViewById(R.id.browserWebview);
        List<String> answers = new ArrayList<String>();
        // A local handler records which answer the screen gives; the SslError argument is null.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            public void proceed() {
                answers.add("proceed");
            }

            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        AlertDialog dialog = showingAlert();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog cancels the load and never proceeds.
        assertEquals(List.of("cancel"), answers);

        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        web.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
        // Volume up is not handled by the screen, so no activity is started.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A plain http address is refused; back still leaves for the home.
        Intent plain = new Intent(app(), LaunchWVActivity.class)
                .putExtra("loginURL", "http://localhost:1/sso/SSOServlet").putExtra("profileName", "Work");
        LaunchWVActivity refused = Robolectric.buildActivity(LaunchWVActivity.class, plain).setup().get();
        refused.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent toHome = nextStarted();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // The home is started with INTENT_ACTION set to ACTION_FINISH.
        assertEquals("ACTION_FINISH", toHome.getStringExtra("INTENT_ACTION"));
    }
}
