/*
 * Tests the JavaScript bridge that the library adds, as lsconnect_internal, to a hybrid app's web
 * view. The test activities pass initAssertForAuth the activity and the name of its web-view
 * field, and they forward onResume. bridge() stores a LOGGED_OUT profile, starts such an activity
 * and waits for the interface. Tests call the interface as a page would and read what it loads
 * back, such as javascript: callbacks, from the web view's shadow.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.activity.ProfileListActivity;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.LsconnectLog;
import com.branerix.stubs.SsoServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HybridBridgeTest extends AppTestBase {

    /** Stands in for Cordova's activity, which declares the app's web view. */
    public static class CordovaHost extends Activity {
        /**
         * The subclasses set this field; the library is given only its name.
         */
        protected WebView appView;
    }

    /** A hybrid app's activity, joined to the library as hybrid apps are. */
    public static class HybridApp extends CordovaHost {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            appView = new WebView(this);
            setContentView(appView);
            // The view is made and assigned before the library is joined, so the named field is
            // already set.
            ClientAuthenticator.getInstance().initAssertForAuth(this, "appView");
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Each resume of the host is passed on to the library.
            ClientAuthenticator.getInstance().resume();
        }
    }

    /** A hybrid app whose web view is made only after its first resume. */
    public static class LateViewApp extends CordovaHost {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ClientAuthenticator.getInstance().initAssertForAuth(this, "appView");
        }

        @Override
        protected void onResume() {
            super.onResume();
            ClientAuthenticator.getInstance().resume();
            // This is posted to the main looper, so appView is still null when the first resume
            // returns and is set on a later pass.
            getWindow().getDecorView().post(() -> {
                appView = new WebView(this);
                setContentView(appView);
            });
        }
    }

    /**
     * bridge() sets this field and lastUrl() reads it, so bridge() must run first.
     */
    private HybridApp page;

    private LsconnectTaskHelper bridge(SsoServer server) throws Exception {
        storeProfile(server, "LOGGED_OUT");
        page = Robolectric.buildActivity(HybridApp.class).setup().get();
        // The interface is waited for, since it may appear only after the main looper has run.
        return await(() -> (LsconnectTaskHelper) shadowOf(page.appView).getJavascriptInterface("lsconnect_internal"));
    }

    private String lastUrl() {
        return shadowOf(page.appView).getLastLoadedUrl();
    }

    @Test
    public void pageSignsInThroughTheBridgeAndIsCalledBack() throws Exception {
        SsoServer server = server();
        LsconnectTaskHelper bridge = bridge(server);
        String endpoint = server.endpoint();
        assertEquals(endpoint, new JSONObject(bridge.getProfiles()).getJSONArray("allProfiles")
                .getJSONObject(0).getString("endpoint"));
        // Before sign-in, the selected profile reports isAuthenticated as the string false.
        assertEquals("false", new JSONObject(bridge.getSelectedProfile()).getString("isAuthenticated"));

        JSONObject status = new JSONObject(bridge.assertForAuth("app.onAuth"));
        assertEquals("SUCCESS", status.getString("NETWORK_STATUS"));
        // This second request names another callback. The test then expects the sign-in to end
        // with the web view's last load being the app.onAuth callback from the first request.
        bridge.assertForAuth("alert(1)");
        signInOn(openNext(PasswordLoginActivity.class), PASSWORD);
        await(() -> "javascript:app.onAuth()".equals(lastUrl()));
        // With no lingering id and an empty reply, the status update answers true.
        assertEquals("true", bridge.updateAuthenStatus(endpoint, null, ""));
        assertEquals("true", new JSONObject(bridge.getSelectedProfile()).getString("isAuthenticated"));

        // Logging out answers LOGGED_OUT and leaves the provider's stored profile with the same
        // status.
        assertEquals("LOGGED_OUT", new JSONObject(bridge.logout(endpoint)).getString("detailedStatus"));
        assertEquals("LOGGED_OUT", profile(server).getString("status"));
    }

    @Test
    public void timedOutSessionIsReportedAndItsSignInTriggersTheAuthStatusEvent() throws Exception {
        // This TLS server ends sessions after IDLE, 2500 ms, of inactivity.
        SsoServer server = server(true, false, IDLE);
        LsconnectTaskHelper bridge = bridge(server);
        String endpoint = server.endpoint();
        bridge.assertForAuth("app.onAuth");
        signInOn(openNext(PasswordLoginActivity.class), PASSWORD);
        assertEquals("false", bridge.hasSessionTimedOut(endpoint));

        // Sleeps IDLE + 500 = 3000 ms, which is past the server's idle timeout.
        sleepPastIdle();
        assertEquals("true", bridge.hasSessionTimedOut(endpoint));
        // A reply redirecting to the timeout action makes updateAuthenStatus answer false and mark
        // the profile TIMED_OUT. L1 is the lingering id that the later event must carry.
        String reply = "<?xml version=\"1.0\"?><reply><sso_redirecturl>" + server.baseUrl()
                + "/sso/SSOServlet?_action=TIMEOUTASSERT</sso_redirecturl></reply>";
        assertEquals("false", bridge.updateAuthenStatus(endpoint, "L1", reply));
        assertEquals("TIMED_OUT", profile(server).getString("status"));

        LsconnectTaskHelper.activityStarted();
        bridge.openPasswordLogin();
        // For a timed-out profile, opening the password screen first shows an alert; its positive
        // button leads on to the screen.
        showingAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signInOn(openNext(PasswordLoginActivity.class), PASSWORD);
        await(() -> lastUrl().startsWith("javascript:triggerAuthStatusEvent('"));
        // Strips the call around the argument, so javascript:triggerAuthStatusEvent('{...}')
        // leaves {...}, the event's JSON.
        JSONObject event = new JSONObject(lastUrl().replaceAll("^javascript:triggerAuthStatusEvent\\('|'\\)$", ""));
        assertEquals("true", event.getString("isAuthenticated"));
        assertEquals("L1", event.getString("lingeringId"));
    }

    @Test
    public void pageOpensScreensAndReadsTheDevice() throws Exception {
        LsconnectTaskHelper bridge = bridge(server());
        // With no callback, the request still starts a screen. nextStarted drains it so the
        // following openNext calls see the screens the bridge opens.
        bridge.assertForAuth(null);
        nextStarted();
        LsconnectTaskHelper.activityStarted();
        bridge.openProfileAuth();
        openNext(ProfileListActivity.class);
        bridge.openPasswordLogin();
        openNext(PasswordLoginActivity.class);

        JSONObject display = new JSONObject(bridge.getDisplaySpec());
        assertTrue(display.getInt("width") > 0);
        JSONObject device = new JSONObject(bridge.getDeviceInfo());
        assertEquals("DROIDCLIENT", device.getString("deviceType"));
        assertEquals(string(R.string.appName), device.getString("appName"));
        // Device info gives the width as a string equal to the display spec's number.
        assertEquals(String.valueOf(display.getInt("width")), device.getString("width"));
        bridge.log("page says hello");
        // Turning logging on and clearing the logger's instance makes the next log call build a
        // logger that sees the new setting. log(null) then only has to not throw.
        config().put(AppConfigUtil.LOGGING_ENABLED, "true");
        reset(LsconnectLog.class, "instance", null);
        bridge.log(null);
    }

    @Test
    public void bridgeReachesAWebViewMadeAfterTheFirstResume() throws Exception {
        // The bridge must reach a web view that exists only after the task posted on the first
        // resume has run.
        LateViewApp late = Robolectric.buildActivity(LateViewApp.class).setup().get();
        await(() -> late.appView != null && shadowOf(late.appView).getJavascriptInterface("lsconnect_internal") != null);
    }
}
