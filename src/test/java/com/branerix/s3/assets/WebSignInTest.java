package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class WebSignInTest extends AppTestBase {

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
        Matcher m = Pattern.compile("name=\"wresult\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find());
        String token = m.group(1).replace("&lt;", "<").replace("&quot;", "\"");
        HttpURLConnection sso = post(server.baseUrl() + "/sso/SSOServlet",
                "wa=wsignin1.0&wresult=" + URLEncoder.encode(token, "UTF-8"));
        assertEquals(302, sso.getResponseCode());
        CookieManager.getInstance().setCookie(server.baseUrl(), sso.getHeaderField("Set-Cookie"));
    }

    /** Creates the first profile; the web sign-in screen it opens ends on LOGINCOMPLETE. */
    private SsoServer signInOnTheWeb() throws Exception {
        SsoServer server = server(false, true, 60000);
        launch();
        EndpointCreateActivity create = openNext(EndpointCreateActivity.class);
        fill(create, "Work", "localhost", String.valueOf(server.getListeningPort()));
        create.findViewById(R.id.saveProfileButton).performClick();
        LaunchWVActivity web = openNext(LaunchWVActivity.class);
        pageSignIn(server);
        WebView view = web.findViewById(R.id.browserWebview);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                server.baseUrl() + "/sso/SSOServlet?_action=LOGINCOMPLETE"));
        await(web::isFinishing);
        return server;
    }

    @Test
    public void loginCompleteTransfersTheSession() throws Exception {
        SsoServer server = signInOnTheWeb();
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
        shadowOf(loginSwitch).getOnSeekBarChangeListener().onProgressChanged(loginSwitch, 0, true);

        LaunchWVActivity web = openNext(LaunchWVActivity.class);
        String url = web.getIntent().getStringExtra("loginURL");
        assertTrue(url, url.endsWith("_action=LOGOUT"));
        WebView view = web.findViewById(R.id.browserWebview);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals("LOGGED_OUT", profile(server).getString("status"));
        await(() -> !sessionLives(server, cookie));
        assertFalse(ClientAuthenticator.getInstance().getCurrentStatus().isAuthenticated);
    }
}
