package com.branerix.secconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.branerix.secconnect.activity.AbstractLoginHomeActivity;
import com.branerix.secconnect.activity.EndpointCreateActivity;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.net.DefaultHttpConnect;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.net.LsconnectRegistry;
import com.branerix.secconnect.net.SecConnectionService;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.LsconnectLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * The singleton pattern client api to deal with authentication and proxying
 * resources requests. For hybrid apps loaded by cordova, LS Connect will need
 * to be initialized using initAssertForAuth(Activity activity, String
 * appViewName) method. For hybrid apps the internal JavaScript interface is
 * registered by reloading the app view.
 * <p>
 * For native apps, intilization should be performed using
 * initAssertForAuth(Application app, ClientSecurityCallback callback) method.
 * <p>
 * {@link #getLSConnector() } creates a connector to do http GET and POST
 * operations against the selected endpoint.
 * 
 * {@link #listProfile() } lists all registered profile elements in a profile
 * page.
 * 
 * {@link #assertForAuth() } performs authentication for the selected profile.
 * <p>
 * The {@link #logout()} can be used to perform logout.
 * 
 * @see ClientConnector
 * @see ClientSecurityCallback
 */
public class ClientAuthenticator {

    private static final String TAG = "ClientAuthenticator";

    private static boolean initialized = false;

    private static volatile ClientAuthenticator instance = null;

    private boolean cookieMgrStarted = false;

    private LsconnectRegistry.DefaultServiceConnection serviceConn = null;

    private Activity rootAct;

    private String appViewName = null;

    private String uuid = null;

    private String appName = null;

    private boolean needsRegisterJS;

    protected int retryCount = 0;

    private boolean appWakeUp = true;

    private boolean startInternalReload = false;

    private boolean isNative = false;

    private Map<String, String> deviceInfo = new HashMap<String, String>();

    private ClientSecurityCallback callback = null;

    private Application app;

    /**
     * Returns the singleton object instance to use.
     * 
     * @return the singleton object instance to use.
     */
    public static ClientAuthenticator getInstance() {
        // Lazily created singleton with a double-checked lock on a volatile field, so later calls
        // read the field unlocked and see a fully built instance.
        if (instance != null) {
            return instance; // avoid expense of locking if not necessary
        }
        synchronized (ClientAuthenticator.class) {
            if (instance == null) {
                instance = new ClientAuthenticator();
            }
        }
        return instance;
    }

    /**
     * Private so the only instance comes from getInstance().
     */
    private ClientAuthenticator() {

    }

    /**
     * Returns the connector that can be used to perform simple HTTP GET and
     * POST against the endpoint of the selected profile.
     * 
     * @return the connector for the selected endpoint.
     */
    public LSConnector getLSConnector() {

        // Uses the currently selected profile; the connector is bound to that profile's endpoint
        // at creation time and does not follow a later selection change.
        JSONObject jobj = LsconnectTaskHelper.getSelectedJSONObj();

        String endpoint = CommonsUtil.getJsonAttr("endpoint", jobj);

        // The cast assumes the registered connection for this endpoint is a DefaultHttpConnect;
        // any other type throws ClassCastException here.
        DefaultHttpConnect conn = (DefaultHttpConnect) SecConnectionService.getLsconnect(endpoint);

        ClientConnector connector = new ClientConnector();
        connector.setHttpConnect(conn);

        return connector;
    }

    /**
     * Returns the status of current selected context in the form of
     * {@link ClientSecurityContextStatus} status object.
     * 
     * @return the status of current selected context in the form of status
     *         object.
     */
    public ClientSecurityContextStatus getCurrentStatus() {
        // Context values are strings, so flags are compared against "true"; a missing key counts
        // as false.
        Map<String, String> cxt = LsconnectTaskHelper.getCurrentSecurityContext();
        boolean isAu = false, isTimedout = false;
        String scheme = null, endpoint = null, profile = null, username = null;

        isTimedout = "true".equals(cxt.get("isTimedout"));
        // A timed-out session is reported as not authenticated even when the stored flag is
        // "true".
        isAu = "true".equals(cxt.get("isAuthenticated")) && !isTimedout;
        endpoint = cxt.get("endpoint");
        scheme = cxt.get("httpScheme");
        profile = cxt.get("profileName");
        username = cxt.get("userName");

        ClientSecurityContextStatus status = new ClientSecurityContextStatus(isAu,
                scheme, endpoint, profile, username);
        return status;
    }

    /**
     * Returns the current selected context map.
     * 
     * @return the current selected context map.
     */
    public Map<String, String> getCurrentSecurityContext() {
        return LsconnectTaskHelper.getCurrentSecurityContext();
    }

    /**
     * Executes the logout process for the endpoint of the selected profile.
     * This method should be invoked from cordova environment when using
     * cordova bridge to call native code.
     * 
     * @see ClientAuthenticator#getCurrentStatus()
     * 
     * @param act
     *            The activity representing the current cordova view.
     */
    public void logout(Activity act) {
        JSONObject jobj = LsconnectTaskHelper.getSelectedJSONObj();
        final String endpoint = CommonsUtil.getJsonAttr("endpoint", jobj);
        LsconnectTaskHelper.logoutInternal(endpoint, act);
    }

    /**
     * Executes the logout process for the endpoint of the selected profile.
     * This method should be invoked for native applications to perform
     * logout.
     * 
     * @see ClientAuthenticator#getCurrentStatus()
     */
    public void logout() {
        JSONObject jobj = LsconnectTaskHelper.getSelectedJSONObj();
        final String endpoint = CommonsUtil.getJsonAttr("endpoint", jobj);
        LsconnectTaskHelper.logoutInternal(endpoint, null);
    }

    /**
     * gets associated cordova/prism webview using reflection
     * 
     * @return the webview, or null if not found
     */
    WebView getWebView() {
        if (rootAct == null) {
            return null;
        }
        // The view field is looked up on the direct superclass of the activity, by the name passed
        // to initAssertForAuth; a field declared on the activity class itself or deeper in the
        // hierarchy is not found.
        Class c = rootAct.getClass().getSuperclass();
        WebView wview = null;
        try {
            // A missing field or access failure is logged and yields null rather than throwing.
            Field f = c.getDeclaredField(appViewName);
            f.setAccessible(true);
            Object obj = f.get(rootAct);

            if (obj instanceof WebView) {
                wview = (WebView) obj;
            }
        } catch (Exception e) {
            LsconnectLog.e(TAG, e);
        }
        return wview;
    }

    /**
     * gets associated cordova/prism webview using reflection
     * 
     * @return the cordova webview, or null if not found
     */
    CordovaWebView getCordovaWebView() {
        if (rootAct == null) {
            return null;
        }
        Class c = rootAct.getClass().getSuperclass();
        CordovaWebView wview = null;
        try {
            Field f = c.getDeclaredField(appViewName);
            f.setAccessible(true);
            Object obj = f.get(rootAct);

            // Same lookup as getWebView, but the result is kept only when the field holds a
            // CordovaWebView.
            if (obj instanceof CordovaWebView) {
                wview = (CordovaWebView) obj;
            }
        } catch (Exception e) {
            LsconnectLog.e(TAG, e);
        }
        return wview;
    }

    /**
     * Returns root activity associated with cordova/prism api. This might also
     * return null in multiview case where a client api does not initialize from
     * corodva/prism loaded app activity.
     * 
     * @return root activity associated with cordova/prism api.
     */
    public Activity getActivity() {
        return rootAct;
    }

    /**
     * This should be called onPause of WebViewActivity by subclass.
     */
    public void onPause() {

    }

    /**
     * This should be called during onResume of WebViewActivity by subclass.
     */
    public void onResume() {
        resume();
    }

    /**
     * This should be called during onResume of WebViewActivity by subclass.
     */
    public void resume() {

        // Set only by the activity-based init, so the JavaScript interface is registered once, on
        // the first resume after that init.
        if (needsRegisterJS) {
            registerJsInterface();
            needsRegisterJS = false;
        }
    }

    /**
     * Unbinds the connection service if it is bound.
     */
    public void stop() {
        // serviceConn is assigned only by an initAssertForAuth call with a non-null argument;
        // calling stop before that throws NullPointerException.
        if (serviceConn.isBound()) {
            getApplicationContext().unbindService(serviceConn);
            serviceConn.unBound();
        }
    }

    /**
     * Prefers the application given to the native init; otherwise falls back to the login home
     * activity, and returns null when neither is set.
     */
    private Context getApplicationContext() {
        Context c = null;
        if (app != null) {
            c = app.getApplicationContext();
        } else {
            Activity act = AbstractLoginHomeActivity.getLoginHomeActivity();
            c = act != null ? act.getApplicationContext() : null;
        }
        return c;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public boolean isAppWakenUpFirstTime() {
        return appWakeUp;
    }

    /**
     * Returns true exactly once, on the first call, and false on every call after it.
     */
    public boolean isAppWakenUpFirstTimeAndReset() {
        boolean ret = appWakeUp;
        if (appWakeUp) {
            appWakeUp = false;
        }
        return ret;
    }

    /**
     * Initializes the LS Connect client library for native apps and then
     * invokes {@link #assertForAuth()}.
     * 
     * @param app
     * @param callback
     */
    public void initAssertForAuth(Application app, final ClientSecurityCallback callback) {
        // These two fields are set even when app is null; in that case nothing else is initialized
        // and initialized stays false.
        this.isNative = true;
        this.callback = callback;

        if (app != null) {
            uuid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

            appName = app.getString(R.string.appName);

            // initialize device info map
            deviceInfo.put("deviceType", "DROIDCLIENT");

            deviceInfo.put("appName", appName);
            deviceInfo.put("appUUID", uuid);

            // Marked initialized before config, profile provider and service binding run, so a
            // failure in those steps still leaves the flag true.
            initialized = true;

            AppConfigUtil.initClientConfig(app.getAssets());

            Context cxt = app.getApplicationContext();
            RemoteConfigAwareProfileProvider.init(cxt);

            // CookieSyncManager must exist before WebView cookie syncing; the flag keeps repeated
            // init calls from creating it again.
            if (!cookieMgrStarted) {
                CookieSyncManager.createInstance(cxt);
                cookieMgrStarted = true;
            }

            Intent intent = new Intent(cxt, SecConnectionService.class);
            serviceConn = new LsconnectRegistry.DefaultServiceConnection();
            // Binds through the application context so the binding is not tied to an activity
            // lifecycle; each init call binds with a fresh connection object.
            app.getApplicationContext().bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);

            this.app = app;

            // Native apps have no web view, so no JavaScript interface is registered and
            // authentication starts at once.
            needsRegisterJS = false;
            assertForAuth();
        }
    }

    /**
     * Initializes the LS Connect client library. If the app is multiview app
     * then it should be initialize be initialized for first view. This is
     * required before can can invoke {@link #assertForAuth()}.
     * 
     * @param activity
     * @param appViewName
     */
    public void initAssertForAuth(Activity activity, String appViewName) {
        if (activity != null) {
            // Stored before validation, so an empty view name still leaves this activity
            // registered as the login home activity.
            AbstractLoginHomeActivity.setLoginHomeActivity(activity);
            uuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

            appName = activity.getString(R.string.appName);

            // initialize device info map
            deviceInfo.put("deviceType", "DROIDCLIENT");

            deviceInfo.put("appName", appName);
            deviceInfo.put("appUUID", uuid);

            // The view name is needed by the reflective web view lookup; the argument is checked
            // only after the device info has been updated.
            if (CommonsUtil.isEmptyString(appViewName)) {
                throw new IllegalArgumentException("App view name required");
            }

            initialized = true;
            this.appViewName = appViewName;
            this.rootAct = activity;

            AppConfigUtil.initClientConfig(rootAct.getAssets());

            Context cxt = rootAct.getApplicationContext();
            RemoteConfigAwareProfileProvider.init(cxt);

            if (!cookieMgrStarted) {
                CookieSyncManager.createInstance(cxt);
                cookieMgrStarted = true;
            }

            Intent intent = new Intent(cxt, SecConnectionService.class);
            serviceConn = new LsconnectRegistry.DefaultServiceConnection();
            rootAct.getApplicationContext()
                    .bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);

            // Registration is deferred to resume(), which runs on the UI thread once the activity
            // is in the foreground.
            needsRegisterJS = true;
        }

    }

    /**
     * Authenticates the user with authentication method associated with the
     * endpoint(homepage) selected by user. Please note the {@link #initAssertForAuth(Activity activity,String appViewName) }
     * must be called before calling one of assertForAuth methods. For
     * multiview/multiple WebViewActivity app this method uses current activity
     * as the activity for authentication.
     */
    public ClientSecurityContextStatus assertForAuth() {
        RemoteConfigAwareProfileProvider p = RemoteConfigAwareProfileProvider.getInstance();

        int size = p.getSize();

        // With no profiles, the endpoint creation screen is opened and a not-authenticated status
        // with all fields null is returned.
        if (size == 0) {
            createProfileForAuth(AbstractLoginHomeActivity.getLoginHomeActivity());
            return new ClientSecurityContextStatus(false, null, null, null, null);
        }

        JSONObject profObj = LsconnectTaskHelper.getSelectedProfileFromProvider();

        if (profObj == null) {
            createProfileForAuth(AbstractLoginHomeActivity.getLoginHomeActivity());
            return new ClientSecurityContextStatus(false, null, null, null, null);
        }

        String endpoint = CommonsUtil.getJsonAttr("endpoint", profObj);

        // Refreshes the auth status of the selected endpoint; the profile JSON is read again
        // afterwards so it reflects this update.
        LsResponse resp = p.updateProfileAuthStatus(endpoint, true);
        JSONObject jobj;

        jobj = LsconnectTaskHelper.getSelectedJSONObj();

        if (!resp.isSuccess()) {

            LsResponse.AuthResponseStatus status = resp.getAuthStatus();
            String res = status.toString();

            // The alert can be switched off by client config, but the failure is always recorded
            // as NETWORK_STATUS in the profile JSON.
            if (!AppConfigUtil.isSecConnectionlessScreenDisabled()) {
                LsconnectTaskHelper.alert(status.toString(),
                        AbstractLoginHomeActivity.getLoginHomeActivity(), true);

            }
            CommonsUtil.setJsonAttr("NETWORK_STATUS", res, jobj);
            // On failure the returned status carries no endpoint.
            return new ClientSecurityContextStatus(false, null, null, null, null);
        }

        boolean isTimedout = "true".equals(CommonsUtil.getJsonAttr("isTimedout", jobj));
        boolean isAuthed = "true".equals(CommonsUtil.getJsonAttr("isAuthenticated", jobj));

        endpoint = CommonsUtil.getJsonAttr("endpoint", jobj);

        ClientSecurityCxtRegistry registry = ClientSecurityCxtRegistry.getInstance();
        // Creates the context on first use; returns null for an empty or malformed endpoint, which
        // would make the setters below throw.
        ClientSecurityContext secCxt = registry.resolveContext(endpoint, null);
        String usrName = CommonsUtil.getJsonAttr("userName", jobj);
        secCxt.setDisplayUserName(usrName);
        secCxt.setTimedout(isTimedout);
        secCxt.setAuthenticated(isAuthed);
        registry.setSelectedContext(secCxt);

        // A timed-out session takes precedence: the user is alerted instead of being sent to the
        // password login.
        if (isTimedout) {
            LsconnectTaskHelper.alertTimedout(AbstractLoginHomeActivity.getLoginHomeActivity(),
                    secCxt);
        } else if (!isAuthed) {
            Intent intent = new Intent(getApplicationContext(), PasswordLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (!CommonsUtil.isEmptyString(endpoint)) {
                intent.putExtra("endpoint", endpoint);
            }
            LsconnectTaskHelper.openPasswordLogin(
                    AbstractLoginHomeActivity.getLoginHomeActivity(), intent);

        }

        // Reached for both the timed-out and unauthenticated cases, since the network call itself
        // succeeded.
        CommonsUtil.setJsonAttr("NETWORK_STATUS", "SUCCESS", jobj);
        String jsonStr = jobj.toString();
        LsconnectLog.d(TAG, jsonStr);
        String scheme = CommonsUtil.getJsonAttr("httpScheme", jobj);
        boolean isAu = !isTimedout && isAuthed;
        // Profile and user name stay null.
        ClientSecurityContextStatus status = new ClientSecurityContextStatus(isAu, scheme,
                endpoint, null, null);
        return status;
    }

    /**
     * Shows a dialog consisting of list of endpoints(homepages) in which an
     * appropiate profile is to be selected by user.
     */
    public void listProfile() {
        LsconnectTaskHelper.listProfile(AbstractLoginHomeActivity.getLoginHomeActivity());
    }

    private void createProfileForAuth(final Context cxt) {
        // Posted to the main looper because starting an activity is done from the UI thread, and
        // assertForAuth may run elsewhere.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), EndpointCreateActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Marks this as the first profile creation, made because no usable profile exists.
                intent.putExtra("initial", true);
                cxt.startActivity(intent);
            }
        });
    }

    boolean isStartInternalReloading() {
        return startInternalReload;

    }

    public Map<String, String> getDeviceInfo() {
        // Screen size is added only when a root activity exists, so native clients never get width
        // or height.
        if (rootAct != null) {
            Display d = rootAct.getWindowManager().getDefaultDisplay();

            deviceInfo.put("width", String.valueOf(d.getWidth()));
            deviceInfo.put("height", String.valueOf(d.getHeight()));
        }
        return deviceInfo;
    }

    public String getDeviceInfoAsString() {
        String info = String.format("deviceType=%s,appName=%s,appUUID=%s",
                deviceInfo.get("deviceType"), deviceInfo.get("appName"), deviceInfo.get("appUUID"));

        return info;
    }

    public ClientSecurityCallback getCallback() {
        return callback;
    }

    public boolean isNativeClient() {
        return isNative;
    }

    private void registerJsInterface() {
        final ClientAuthenticator auth = getInstance();
        auth.rootAct.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Stops after three failed lookups, half a second apart, so a view that never
                // appears does not retry forever.
                if (auth.retryCount == 3) {
                    return;
                }

                LsconnectTaskHelper helper = new LsconnectTaskHelper(rootAct);
                // A new helper is created per attempt and disabled before it is exposed to the
                // page.
                helper.setDisabled();

                WebView view = auth.getWebView();
                if (view != null) {
                    // flag the reload as internal while it is triggered
                    auth.startInternalReload = true;
                    view.addJavascriptInterface(helper, "lsconnect_internal");
                    view.reload();
                    auth.startInternalReload = false;
                } else {
                    auth.retryCount++;
                    // retries once the view may have been created
                    new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                }
            }
        });

    }

}
