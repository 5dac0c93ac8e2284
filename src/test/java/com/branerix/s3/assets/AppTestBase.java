package com.branerix.s3.assets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.ClientSecurityCxtRegistry;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.activity.AbstractLoginHomeActivity;
import com.branerix.secconnect.activity.EndpointCreateActivity;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.activity.ProfileListActivity;
import com.branerix.secconnect.net.SecConnectionService;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.LsconnectLog;
import com.branerix.stubs.SsoServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android would under Robolectric: the library's statics start fresh for each
 * test, the service is created as binding would, and the main looper is idled while the command
 * executor works. SSO stand-ins started here stop after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String USER = "alice";
    static final String PASSWORD = "secret";
    /** The idle timeout of stand-ins whose sessions are to time out in a test. */
    static final long IDLE = 2500;

    private final List<SsoServer> servers = new ArrayList<SsoServer>();

    static {
        try {
            System.setProperty("javax.net.ssl.trustStore", SsoServer.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startAndroidPart() throws Exception {
        // Resets the library's singletons and flags by reflection, so no state from an earlier
        // test or launch carries over.
        reset(ClientAuthenticator.class, "instance", null);
        reset(ClientAuthenticator.class, "initialized", false);
        reset(RemoteConfigAwareProfileProvider.class, "instance", null);
        reset(ClientSecurityCxtRegistry.class, "registry", null);
        reset(Class.forName("com.branerix.secconnect.net.LsconnectRegistry"), "registry", null);
        reset(LsconnectTaskHelper.class, "isStartingActivity", false);
        reset(LsconnectTaskHelper.class, "selectedEndpoint", null);
        reset(LsconnectTaskHelper.class, "callback", null);
        reset(LsconnectLog.class, "instance", null);
        // The config map is static, so entries a test put in would otherwise stay.
        config().clear();
        // Frees the logout lock in case an earlier test left it held.
        LsconnectTaskHelper.releaseLogoutLock();
        AbstractLoginHomeActivity.setLoginHomeActivity(null);
        Robolectric.buildService(SecConnectionService.class).create();
    }

    @After
    public void stopServers() {
        for (SsoServer server : servers) {
            server.stop();
        }
    }

    /** The app's config as read from www/app-config.properties. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> config() throws Exception {
        Field f = AppConfigUtil.class.getDeclaredField("clientConfig");
        f.setAccessible(true);
        // This is the live static map, so changes to it reach the library at once.
        return (Map<String, Object>) f.get(null);
    }

    static void reset(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    SsoServer server(boolean tls, boolean claimBased, long idleTimeoutMillis) throws IOException {
        return track(new SsoServer(0, Collections.singletonMap(USER, PASSWORD), idleTimeoutMillis,
                tls, claimBased));
    }

    /** Stops the stand-in after the test. */
    <S extends SsoServer> S track(S server) {
        servers.add(server);
        return server;
    }

    /** The body of a stand-in's reply. */
    static String body(NanoHTTPD.Response reply) {
        try {
            return new String(reply.getData().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A stand-in that, while slow, takes three seconds to give its remote config. */
    static class SlowServer extends SsoServer {
        /**
         * Volatile because the test thread sets it and the server's request threads read it.
         */
        volatile boolean slow;

        SlowServer(boolean claimBased) throws IOException {
            super(0, Collections.singletonMap(USER, PASSWORD), 60000, false, claimBased);
        }

        @Override
        public Response serve(IHTTPSession request) {
            // The reply is built first, so only its delivery is late and its content is the same.
            Response r = super.serve(request);
            if (slow && request.getUri().equals("/ssoconfig/SSOCfgInfoServlet")) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag for the server thread.
                    Thread.currentThread().interrupt();
                }
            }
            return r;
        }
    }

    SsoServer server() throws IOException {
        // Plain HTTP, not claim-based, with a 60-second idle timeout.
        return server(false, false, 60000);
    }

    /** Stores a selected profile for the server, as an earlier run of the app would have. */
    void storeProfile(SsoServer server, String status) throws Exception {
        // Overwrites the provider's store file, so call it before the app launches.
        try (OutputStream out = app().openFileOutput(RemoteConfigAwareProfileProvider.DB_NAME, Context.MODE_PRIVATE)) {
            out.write(profiles(server, status).getBytes("UTF-8"));
        }
    }

    /** The stored form of a selected profile for the server. */
    static String profiles(SsoServer server, String status) throws Exception {
        JSONObject profile = new JSONObject();
        profile.put("endpoint", server.endpoint());
        profile.put("profileName", "Work");
        profile.put("_id", 0);
        profile.put("status", status);
        // The store holds "selected" as the string "true", not a boolean.
        profile.put("selected", "true");
        JSONObject all = new JSONObject();
        // The store is keyed by endpoint, and each profile also carries its endpoint.
        all.put(server.endpoint(), profile);
        return all.toString();
    }

    static void sleepPastIdle() throws InterruptedException {
        // 2500 + 500 = 3000 ms, past the idle timeout with room to spare.
        Thread.sleep(IDLE + 500);
    }

    /** Idles the main looper, letting time pass, until the condition holds. */
    static <T> T await(Callable<T> condition) throws Exception {
        // Long.MAX_VALUE means no step is ever too long.
        return await(condition, Long.MAX_VALUE);
    }

    /** As await, failing if a step of the main looper takes longer, as one that waits on a slow server does. */
    static <T> T await(Callable<T> condition, long maxStepMillis) throws Exception {
        // Gives up after 20 seconds of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            long step = System.currentTimeMillis();
            // Moves the main looper's clock on by 100 ms and runs what falls due on this thread. A
            // task blocked on a server shows only in real elapsed time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("the UI thread waited", System.currentTimeMillis() - step < maxStepMillis);
            T value = condition.call();
            // Null and FALSE both mean not yet. Any other value is returned, so callers can wait
            // for an object.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Real time for the executor's threads, which the looper does not drive.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The next activity the app starts, waited for. */
    Intent nextStarted() throws Exception {
        // Each call takes the intent off the list, so an intent is seen only once.
        return await(() -> shadowOf(app()).getNextStartedActivity());
    }

    /** Starts the next activity the app asks for, expecting the given screen. */
    <A extends Activity> ActivityController<A> openNextScreen(Class<A> type) throws Exception {
        Intent intent = nextStarted();
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    <A extends Activity> A openNext(Class<A> type) throws Exception {
        return openNextScreen(type).get();
    }

    /** The profile rows that the list shows, once laid out. */
    static List<ViewGroup> rows(ProfileListActivity list) throws Exception {
        ListView view = list.getListView();
        // Waits until every item has a view. getCount includes header rows, which the loop below
        // skips.
        await(() -> view.getChildCount() == view.getCount());
        List<ViewGroup> rows = new ArrayList<ViewGroup>();
        for (int i = view.getHeaderViewsCount(); i < view.getChildCount(); i++) {
            rows.add((ViewGroup) view.getChildAt(i));
        }
        return rows;
    }

    ActivityController<HomeActivity> launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** The alert showing now, waited for. */
    static AlertDialog showingAlert() throws Exception {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded to find a real alert.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
        });
    }

    /** The message of the alert showing now, which is then dismissed. */
    static String alert() throws Exception {
        AlertDialog dialog = showingAlert();
        // android.R.id.message is the framework's view for the alert text.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** Starts the app anew, as after its process ended: stored profiles and cookies stay. */
    ActivityController<HomeActivity> relaunch() throws Exception {
        // Resets the statics only. Files written by openFileOutput stay.
        startAndroidPart();
        return launch();
    }

    /** Answers whether the stand-in still honours the session in the cookie. */
    static boolean sessionLives(SsoServer server, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/app/check").openConnection();
        // Redirects are not followed, so a redirect to sign-in counts as a session that has ended.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", cookie);
        return c.getResponseCode() == 200;
    }

    static void fill(EndpointCreateActivity create, String name, String host, String port) {
        type(create, R.id.profileNameInput, name);
        type(create, R.id.serverNameInput, host);
        type(create, R.id.serverPortInput, port);
    }

    static String text(Activity act, int id) {
        return text(act.getWindow().getDecorView(), id);
    }

    static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String string(int id, Object... args) {
        return app().getString(id, args);
    }

    /** What the home shows. */
    static String shown(ActivityController<HomeActivity> home) {
        android.view.ViewGroup content = home.get().findViewById(android.R.id.content);
        // Empty until sign-in has set the greeting view.
        return content.getChildCount() == 0 ? "" : ((TextView) content.getChildAt(0)).getText().toString();
    }

    static void type(Activity act, int id, String text) {
        ((TextView) act.findViewById(id)).setText(text);
    }

    /** Types the credentials on the password screen and signs in; waits until the screen closes. */
    static void signInOn(PasswordLoginActivity login, String password) throws Exception {
        type(login, R.id.userNameInput, USER);
        type(login, R.id.passwordInput, password);
        login.findViewById(R.id.loginButton).performClick();
        // isFinishing gives FALSE until the screen closes, so await keeps idling.
        await(login::isFinishing);
    }

    /** Signs in through the password screen that the launcher opens for a stored profile. */
    ActivityController<HomeActivity> signIn(SsoServer server) throws Exception {
        // Stored as LOGGED_OUT so the launcher opens the password screen.
        storeProfile(server, "LOGGED_OUT");
        ActivityController<HomeActivity> home = launch();
        signInOn(openNext(PasswordLoginActivity.class), PASSWORD);
        // Android resumes the home once the password screen has closed.
        home.pause().resume();
        return home;
    }

    /** The stored profile of the endpoint, as the provider holds it now. */
    static JSONObject profile(SsoServer server) throws Exception {
        Field f = RemoteConfigAwareProfileProvider.class.getDeclaredField("profileObj");
        f.setAccessible(true);
        // Null when no profile is stored for this endpoint.
        return ((JSONObject) f.get(RemoteConfigAwareProfileProvider.getInstance())).optJSONObject(server.endpoint());
    }
}
