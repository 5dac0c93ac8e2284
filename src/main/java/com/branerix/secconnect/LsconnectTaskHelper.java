/*
 * Connects web pages in a WebView to the native profile and sign-in screens. Instances are handed
 * to JavaScript through their @JavascriptInterface methods, and static helpers serve the
 * activities. Stored profiles come from RemoteConfigAwareProfileProvider as JSON text, and
 * per-endpoint session state comes from ClientSecurityCxtRegistry contexts; getSelectedJSONObj
 * merges the two into the object returned to pages. Screen launches share the isStartingActivity
 * flag, which blocks a second launch until activityStarted or a dialog button clears it. Logout
 * shares logoutLock, which stays taken until releaseLogoutLock runs.
 */
package com.branerix.secconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.branerix.secconnect.activity.AbstractLoginHomeActivity;
import com.branerix.secconnect.activity.EndpointCreateActivity;
import com.branerix.secconnect.activity.LaunchWVActivity;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.activity.ProfileListActivity;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.net.LsResponse.AuthResponseStatus;
import com.branerix.secconnect.net.Lsconnect;
import com.branerix.secconnect.net.SecConnectionService;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.LocaleUtil;
import com.branerix.secconnect.util.LsconnectLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LsconnectTaskHelper {
	public static final String TAG = LsconnectTaskHelper.class.getName();
	/**
	 * Holds 1 while a logout or a profile list launch is under way. compareAndSet(0, 1) lets only
	 * the first caller through, so a second tap does nothing until releaseLogoutLock sets the
	 * value back to 0.
	 */
	private static AtomicInteger logoutLock = new AtomicInteger(0);
	/**
	 * Set just before a screen is started and tested before each launch, so two JavaScript calls
	 * that arrive together open only one screen. It is volatile because JavaScript bridge calls
	 * and UI-thread runnables read it from different threads.
	 */
	private static volatile boolean isStartingActivity = false;

	protected static ProgressDialog progressDialog = null;
	/**
	 * JavaScript expression stored by assertForAuth as a dotted name followed by "()" and later
	 * run by triggerCallback. It is static, so every bridge instance shares the last value stored.
	 */
	protected static String callback = null;
	/**
	 * Endpoint of the selected profile. getSelectedProfileFromProvider and createProfile store the
	 * raw endpoint attribute, selectProfile stores the lower-case host:port form from
	 * getUrlString, and deleteProfile and selectProfile compare against it ignoring case.
	 */
	protected static String selectedEndpoint = null;

	// Pages
	public static final String CREATE_PROFILE_PATH = "lsconnect/auth/createProfile.html";
	public static final String PASSWORD_LOGIN_PATH = "lsconnect/auth/passwordLogin.html";
	public static final String PROFILE_LIST_PATH = "lsconnect/auth/profileList.html";
	public static final String APP_CONFIG_PATH = "www/app-config.properties";

	// INTENT JSON ATTR
	public static final String INTENT_ACTION = "INTENT_ACTION";
	public static final String ACTION_FINISH = "ACTION_FINISH";
	public static final String ACTION_LOGOUT = "ACTION_LOGOUT";

	// JSON DATA ATTR
	public static final String HTTPSCHEME = "httpScheme";
	public static final String IS_AUTHED = "isAuthenticated";
	public static final String IS_TIMEDOUT = "isTimedout";
	public static final String LAST_ACTION = "lastAction";
	public static final String NETWORK_STATUS = "NETWORK_STATUS";
	public static final String REQ_LOCALE = "requestedLocale";
	public static final String SRC_TYPE = "srcType";

	// page path
	public static final String PAGE_PATH = "pagePath";

	// License agreement
	public static final String LICENSE_AGREEMENT = "LicenseAgreement";

	// login
	private static final String HTTPS = "https";
	private static final String SSOSERVLET = "/sso/SSOServlet";
	private static final String COLON = ":";
	private static final String SEPARATOR = "//";
	public static final String REDIRECT_PARAM = "sso_redirecturl";
	/**
	 * Returned by logout when the endpoint argument is null or empty.
	 */
	private static final String invalidInputJSONOBJ = "{\"isSuccess\":\"false\", \"detailedStatus\":\"INVALID_INPUT\"}";
	/**
	 * Returned when there is nothing to report, for example when the host is gone, no profile
	 * exists, the bridge is disabled or the logout lock is held.
	 */
	private static final String emptyJSONOBJ = "{}";

	// display spec
	private static String jsonDisplayFormat = "{\"width\":\"%s\",\"height\":\"%s\",\"orientation\":\"%s\"}";

	/**
	 * Weak, so a WebView holding this bridge does not keep the host alive. Most bridge methods
	 * return the empty object once get() yields null.
	 */
	private final WeakReference<Context> wr;

	// profile update page sequence control
	private long profileUpdateTimestamp = -1;

	/**
	 * Callers must pass an Activity, because assertForAuth, logout and the open methods cast the
	 * stored context to Activity.
	 */
	public LsconnectTaskHelper(final Context acontext) {
		this.wr = new WeakReference<Context>(acontext);
	}

	//imp for interface link
	private boolean active = true;

	/**
	 * Makes logout, openProfileAuth and openPasswordLogin return at once; reloadGap registers its
	 * bridge in this state. assertForAuth sets the flag back to true on every path that reaches
	 * the profile provider.
	 */
	public void setDisabled() {
		this.active = false;
	}

	/**
	 * use ping to check timeout
	 * @param endpoint
	 * @return "true" when the session has timed out, otherwise "false"
	 */
	@JavascriptInterface
	public String hasSessionTimedOut(String endpoint) {
		// Posts a PING action to the endpoint's SSO servlet and parses the reply as simple XML.
		// Only a sessionstatus of "false", in any case, yields "true"; a reply that does not parse
		// or lacks that entry gives "false".
		Lsconnect conn = SecConnectionService.getLsconnect(endpoint);
		Map<String, String> map = new HashMap<String, String>();
		map.put("_action", "PING");
		String url = getPingURL(endpoint);
		LsconnectLog.d(TAG, "Ping URL = " + url);

		LsResponse resp = conn.post(url, map);
		String result = "false";
		String value = new String(resp.responseContents);
		Map<String, Object> tmpMap = CommonsUtil.parseSimpleXml(value);

		if (tmpMap != null) {
			String sessionstatus = (String)tmpMap.get("sessionstatus");
			
			if ("false".equalsIgnoreCase(sessionstatus)) {
				LsconnectLog.d(TAG, "Session has timed out...");
				result = "true";
			}
		}
		
		return result;
	}

	private String getPingURL(String endpoint) {
		return HTTPS + COLON + SEPARATOR + endpoint + SSOSERVLET;
	}

	
	/**
	 * Description: checks the auth status of the selected profile and opens
	 * the profile creation or login screens when needed
	 * 
	 * @return String - selected profile json with network status
	 * */
	@JavascriptInterface
	public String assertForAuth(String arg) {
		String result = null;
		
		ClientAuthenticator auth = ClientAuthenticator.getInstance();
		// While ClientAuthenticator reports an internal reload, nothing is checked and the page
		// receives null.
		if (auth.isStartInternalReloading()) {
			//
		} else {
			// A non-empty argument is kept only if it is a dotted name; for example, "app.onAuth"
			// becomes "app.onAuth()". Anything else is logged, and the previously stored callback
			// stays.
			if (!CommonsUtil.isEmptyString(arg)) {
				if (isFunctionReference(arg)) {
					callback = arg + "()";
				} else {
					LsconnectLog.d(TAG, "Ignoring callback that is not a function name");
				}
			}

			RemoteConfigAwareProfileProvider p = RemoteConfigAwareProfileProvider.getInstance();
			
			Context hostContext = wr.get();
			// With the host gone there is no activity to launch from, so the page gets the empty
			// object.
			if (hostContext == null) {
				this.active = true;
				result = emptyJSONOBJ;
			} else {
				int count = p.getSize();

				// Having no profiles, or none marked as selected, opens the endpoint creation
				// screen, and the page gets the empty object.
				if (count == 0) {
					this.active = true;
					createProfileForAuth(hostContext);
					result = emptyJSONOBJ;
				} else {
					JSONObject obj = getSelectedProfileFromProvider();
					
					if (obj == null) {
						this.active = true;
						createProfileForAuth(hostContext);
						result = emptyJSONOBJ;
					} else { //actual business logic here, here is the entry
						String endpoint = CommonsUtil.getJsonAttr("endpoint", obj);
						// Refreshes the selected profile's auth status on the server. The reply
						// JSON is built only after this call returns.
						LsResponse resp = p.updateProfileAuthStatus(endpoint, true);
						
						JSONObject jobj = getSelectedJSONObj();
						// When the refresh fails, the status name is shown in an alert whose
						// button opens the profile list, unless the connectionless screen is
						// disabled. The same name is returned in NETWORK_STATUS.
						if (!resp.isSuccess()) {
							this.active = true;
							AuthResponseStatus status = resp.getAuthStatus();
							String str = status.toString();
							if (!AppConfigUtil.isSecConnectionlessScreenDisabled()) {
								alert(status.toString(), (Activity) hostContext, true);
							}
							
							CommonsUtil.setJsonAttr(NETWORK_STATUS, str, jobj);
							result = jobj.toString();
							LsconnectLog.d(TAG,result);
						} else { //the most typical way
							boolean isTimedout = "true".equals(CommonsUtil.getJsonAttr(IS_TIMEDOUT, jobj));
							boolean isAuthed = "true".equals(CommonsUtil.getJsonAttr(IS_AUTHED, jobj));
							endpoint = CommonsUtil.getJsonAttr("endpoint", jobj);
							
							ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
							// Copies the profile's user name, timeout flag and auth flag into the
							// endpoint's context and makes that context the selected one, so later
							// bridge calls read the same state.
							ClientSecurityContext secCxt = reg.resolveContext(endpoint, null);
							
							String usrName = CommonsUtil.getJsonAttr("userName", jobj);
							secCxt.setDisplayUserName(usrName);
							secCxt.setTimedout(isTimedout);
							secCxt.setAuthenticated(isAuthed);
							
							reg.setSelectedContext(secCxt);
							this.active = true;
							Activity act = (Activity) hostContext;
							// A timed-out session shows the timeout alert. Otherwise an
							// unauthenticated session opens a sign-in screen: the WebView login at
							// the SSO servlet for claim-based endpoints, or the password screen
							// for others.
							if (isTimedout) {
								alertTimedout(act, secCxt);
							} else {
								if (!isAuthed){
									if (!CommonsUtil.isEmptyString(endpoint) && ClientSecurityContext.isClaimBased(endpoint)) {
										Intent intent = new Intent(act.getApplicationContext(), LaunchWVActivity.class);
										String loginURL = HTTPS + COLON + SEPARATOR + endpoint + SSOSERVLET;
										intent.putExtra("loginURL", loginURL);
										intent.putExtra("initial", false);
										intent.putExtra("endpoint", endpoint);
										openPasswordLogin(act, intent);
									} else {
										Intent intent = new Intent(act.getApplicationContext(), PasswordLoginActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										if (!CommonsUtil.isEmptyString(endpoint)) {
											intent.putExtra("endpoint", endpoint);
										}
										openPasswordLogin(act, intent);
									}
								}
							}
							
							// The timeout and sign-in paths also report SUCCESS, because the
							// status refresh itself succeeded.
							CommonsUtil.setJsonAttr(NETWORK_STATUS, "SUCCESS", jobj);
							result = jobj.toString();
							LsconnectLog.d(TAG,result);
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Accepts only dotted names made of Java identifiers. "a.b" passes, while "a..b", ".a", "a("
	 * and "1a" fail, because split with limit -1 keeps empty parts and each part is checked
	 * character by character.
	 */
	private static boolean isFunctionReference(String name) {
		for (String part : name.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Posts to the UI thread and starts EndpointCreateActivity with initial=true unless another
	 * launch holds isStartingActivity. The flag is tested inside the runnable, so two posts still
	 * start only one screen.
	 */
	private void createProfileForAuth(final Context hostContext) {
		final Activity act = (Activity) hostContext;
		act.runOnUiThread(new Runnable() {
			public void run() {
				if (!isStartingActivity) {
					isStartingActivity = true;
					Intent intent = new Intent(act.getApplicationContext(), EndpointCreateActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("initial", true);
					act.startActivity(intent);
				}
			}
		});
	}


	/**
	 * Description: set auth status on server, callback by lsc.js trigger();
	 * Don't require auth to start with
	 * 
	 * @param endpoint
	 *            - lsc endpoint
	 * @param lingeringId
	 *            - lingering id
	 * @param xmlResponse
	 *            - xml response of the transaction
	 * @return - "true" when authenticated and not timed out, otherwise "false"
	 * */
	@JavascriptInterface
	public String updateAuthenStatus(String endpoint, String lingeringId, String xmlResponse) {
		LsconnectLog.d(TAG, "Endpoint:%s with lingeringId:%s", endpoint,
				lingeringId);
		
		// Prefers the selected context and resolves one for the endpoint only when none is
		// selected. An IllegalArgumentException from resolving makes the result "false".
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.getSelectedContext();
		String result;
		String excpMessage = null;
		
		if (cxt == null) {
			try {
				cxt = reg.resolveContext(endpoint, null);
			} catch (IllegalArgumentException e) {
				excpMessage = e.getMessage();
			}
		}

		if (!CommonsUtil.isEmptyString(excpMessage)) {
			result = "false";
		} else { //context is not null
			// A non-empty lingering id is stored on the context before any response is examined.
			if (!CommonsUtil.isEmptyString(lingeringId)) {
				cxt.setLingeringId(lingeringId);
			}

			// null response is OK
			if (CommonsUtil.isEmptyString(xmlResponse)) {
				// With no response body, the context state alone decides: "true" only when the
				// context is authenticated and not timed out.
				if (cxt.isAuthenticated() && !cxt.isTimedout())
					result = "true";
				else
					result = "false";
			} else {
				String s = xmlResponse.trim();

				// Only XML bodies are examined. A body that is not XML, or XML that does not parse,
				// falls back to the context state.
				if (s != null && s.startsWith("<?xml")) {
					// The parsed sso_redirecturl entry chooses the path. When the entry is
					// missing, or the XML does not parse, the context state decides.
					Map<String, Object> map = CommonsUtil.parseSimpleXml(s);
					String url = map == null ? null : (String) map.get(REDIRECT_PARAM);

					if (CommonsUtil.isEmptyString(url)) {
						if (cxt.isAuthenticated() && !cxt.isTimedout()) {
							result = "true";
						} else {
							result = "false";
						}
					} else {
						// Any redirect marks a transaction as pending. A URL containing
						// _action=TIMEOUTASSERT after its first character marks both the context
						// and the stored profile as timed out and answers "false".
						cxt.setPendingTrxRequest(true);
						if (url.indexOf("_action=TIMEOUTASSERT") > 0) {
							cxt.setTimedout(true);
							
							RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
							provider.updateProfileStatus(cxt.getEndpoint(), LsResponse.AuthResponseStatus.TIMED_OUT.toString());
							result = "false";
						} else {
							// Any other redirect is reset and then followed on the context. If the
							// context is then authenticated and not timed out, the status event
							// goes to the page: through ClientAuthenticator's WebView when it is
							// initialized, otherwise through the appView field read from the host.
							cxt.resetRedirect();
							cxt.urlRedirect(url);
							if (cxt.isAuthenticated() && !cxt.isTimedout()) {
								if (ClientAuthenticator.isInitialized()) {
									triggerAuthStatusEvent();
								} else {
									Context act = wr.get();
									if (act != null && act instanceof Activity) {
										WebView wv = extractWebview((Activity)act);
										if (wv != null) {
											triggerAuthStatusEvent(wv, act);
										}
									}
								}
							}
							
							// The state is read again after the redirect, because following the
							// redirect can change it.
							if (cxt.isAuthenticated() && !cxt.isTimedout()) {
								result = "true";
							} else {
								result = "false";
							}
						}
					}
				}
				else {
					if (cxt.isAuthenticated() && !cxt.isTimedout()) {
						result = "true";
					} else {
						result = "false";
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Description: get profiles, including authen status
	 * 
	 * @return String
	 * */
	@JavascriptInterface
	public String getProfiles() {
		String result = null;
		
		Context hostContext = this.wr.get();
		if (hostContext == null) {
			result = emptyJSONOBJ;
		} else {
			Cursor c = null;
			try {
				RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
				Uri table = RemoteConfigAwareProfileProvider.uri();
				String[] projection = new String[] { "jsonRepresentation" };
				String selection = null;
				String[] selectionArgs = null;
				String sortOrder = null;
				// Queries only the jsonRepresentation column with no selection. The text of the
				// first row is returned, or the empty object when the cursor has no rows.
				c = provider.query(table, projection, selection, selectionArgs, sortOrder);
				if (c.moveToFirst()) {
					int index = c.getColumnIndex("jsonRepresentation");
					result = c.getString(index);
				} else {
					result = emptyJSONOBJ;
				}

				LsconnectLog.d("getProfiles", result);
			} finally {
				// Closed in finally, so the cursor is released even if reading the column throws.
				if (c != null) {
					c.close();
					c = null;
				}
			}
		}
		
		return result;
	}

	/**
	 * Until this runs, logout and listProfile return without doing anything. Alert buttons call
	 * it, and so does logoutInternal when it finds no context.
	 */
	public static void releaseLogoutLock() {
		logoutLock.set(0);
	}

	/**
	 * Opens the profile list only if it can take logoutLock, and leaves the lock held, so the list
	 * and a logout cannot both start.
	 */
	public static void listProfile(Context cxt) {
		boolean isSucceed = logoutLock.compareAndSet(0, 1);
		if (isSucceed == true) {
			Intent intent = new Intent(cxt.getApplicationContext(), ProfileListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			cxt.startActivity(intent);
		}
	}

	/**
	 * Description: logout specific endpoint
	 * 
	 * @param endPoint
	 *            - MUST provide endpoint
	 * @return String - result json object
	 * */
	@JavascriptInterface
	public String logout(String endPoint) {
		String result = null;
		
		// A disabled bridge and a held lock both answer with the empty object; a missing endpoint
		// answers INVALID_INPUT.
		if (!this.active) {
			result = emptyJSONOBJ;
		} else if (CommonsUtil.isEmptyString(endPoint)) {
			result = invalidInputJSONOBJ;
		} else {
			boolean isSucceed = logoutLock.compareAndSet(0, 1);
			if (isSucceed == false) {
				result = emptyJSONOBJ;
			} else {
				Context actcxt = this.wr.get();
				Activity act = (Activity) actcxt;
				
				LsResponse resp = null;
				// Claim-based endpoints sign out in the WebView activity at the logout URL,
				// started with LOGOUT_REQUEST, and the page gets the empty object. Other endpoints
				// sign out directly, and the page gets the response as JSON.
				if (ClientSecurityContext.isClaimBased(endPoint)) {
					String logoutURL = getLogoutURL(endPoint);
					Intent intent = new Intent(act.getApplicationContext(), LaunchWVActivity.class);
					intent.putExtra("loginURL", logoutURL);
					intent.putExtra("initial", false);
					intent.putExtra("endpoint", endPoint);
					
					act.startActivityForResult(intent, LOGOUT_REQUEST);
				} else {
					resp = logoutInternal(endPoint, act);
				}
				
				result = (resp == null) ? emptyJSONOBJ : resp.toJSONMap()
						.toString();
			}
		}
		
		return result;
	}

	/**
	 * Request code that logout and logoutProfile pass to startActivityForResult for the WebView
	 * logout screen.
	 */
	public static final int LOGOUT_REQUEST = 0x2;

	/**
	 * Signs out the endpoint's context. On success it clears the display name, marks the stored
	 * profile LOGGED_OUT and, when ClientAuthenticator is initialized, posts the next screen to
	 * the main thread. With no context it releases logoutLock and returns null.
	 */
	static LsResponse logoutInternal(String endPoint, Activity activity) {
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.resolveContext(endPoint, null);
		
		LsResponse resp = null;
		if (cxt == null) {
			releaseLogoutLock();
		} else {
			Activity targetact = null;
			// Falls back to the login home activity when no activity is passed.
			if (activity != null) {
				targetact = activity;
			} else {
				targetact = AbstractLoginHomeActivity.getLoginHomeActivity();
			}
			
			Context appcxt = targetact.getApplicationContext();
			// Loads the stored profile map into the context, so the logout uses that endpoint's
			// saved settings.
			populateConfig(cxt, endPoint, appcxt);

			resp = cxt.logout();
			
			if (resp.isSuccess()) {
				cxt.setDisplayUserName(null);
				RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
				if (provider != null) {
					provider.updateProfileStatus(endPoint, LsResponse.AuthResponseStatus.LOGGED_OUT.toString(), null, appcxt);
				}
				
				if (ClientAuthenticator.isInitialized()) {
					Handler mainHandler = new Handler(Looper.getMainLooper());
					final Activity innerAct = targetact;
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
							// A login home activity opens either the profile list or the password
							// screen, depending on the configured sign-out destination. Any other
							// activity is sent back to the login home with CLEAR_TOP and
							// ACTION_LOGOUT.
							boolean assignable = AbstractLoginHomeActivity.class.isAssignableFrom(innerAct.getClass());
							if (assignable) {
								if (AppConfigUtil.getSignoutDestination().equals("profile")) {
									Intent intent = new Intent(appcxt, ProfileListActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									innerAct.startActivity(intent);
								} else {
									Intent intent = new Intent(appcxt, PasswordLoginActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									intent.putExtra("disableSplash", true);
									innerAct.startActivity(intent);
								}
							} else {
								Activity homeactivity = AbstractLoginHomeActivity.getLoginHomeActivity();
								Class<?> clazz = homeactivity.getClass();

								Intent intent = new Intent(appcxt, clazz);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra(INTENT_ACTION, ACTION_LOGOUT);
								innerAct.startActivity(intent);
							}
						}
					});
				}
			} else {
				// On failure the status name is shown in an alert; its button releases logoutLock
				// and opens the profile list.
				AuthResponseStatus status = resp.getAuthStatus();
				if (!AppConfigUtil.isSecConnectionlessScreenDisabled()) {
					alert(status.toString(), targetact, true);
				}
			}
		}
		
		return resp;
	}
	
	/**
	 * Works like logoutInternal but changes no screens and leaves the lock alone. Claim-based
	 * endpoints start the WebView logout and at once report a LOGGED_OUT success built locally.
	 * Other endpoints return the context's logout response and update the stored status only on
	 * success. Null means the endpoint has no context. For claim-based endpoints the context must
	 * be an Activity.
	 */
	public static LsResponse logoutProfile(String endPoint, Context context) {
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.resolveContext(endPoint, null);
		LsResponse result;
		
		if (cxt != null) {
			populateConfig(cxt, endPoint, context);
			if (ClientSecurityContext.isClaimBased(endPoint)) {
				String logoutURL = getLogoutURL(endPoint);
				Intent intent = new Intent(context, LaunchWVActivity.class);
				intent.putExtra("loginURL", logoutURL);
				intent.putExtra("initial", false);
				intent.putExtra("endpoint", endPoint);
				
				Activity act = (Activity)context;
				act.startActivityForResult(intent, LOGOUT_REQUEST);
				
				result = LsResponse.getEmptyResponse();
				result.setSuccess(true);
				result.setAuthStatus(AuthResponseStatus.LOGGED_OUT);
				result.setEndpoint(endPoint);
			} else {
				result = cxt.logout();
				
				if (result.isSuccess()) {
					cxt.setDisplayUserName(null);
					RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
					if (provider != null) {
						provider.updateProfileStatus(endPoint, LsResponse.AuthResponseStatus.LOGGED_OUT.toString(), null, context);
					}
				}
			}
		} else {
			result = null;
		}
		
		return result;
	}

	/**
	 * Shows a message for a status key on the main thread. Its button always releases logoutLock
	 * and, when isOpenProfileAuth is true, also opens the profile list.
	 */
	public static void alert(final String msgKey, final Context cxt, final boolean isOpenProfileAuth) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		builder.setPositiveButton(R.string.done,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						releaseLogoutLock();
						// User clicked OK button
						dialog.dismiss();
						
						if (isOpenProfileAuth) {
							runOnMainThread(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(cxt.getApplicationContext(), ProfileListActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									cxt.startActivity(intent);
								}
							});
						}
					}
				});
		
		// LocaleUtil resolves the key against the context before the dialog is built.
		String msg = LocaleUtil.resolveString(cxt, msgKey);
		builder.setMessage(msg);

		// Created and shown on the main thread, because the callers include JavaScript bridge
		// methods, which run off the UI thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		};

		runOnMainThread(r);
	}

	/**
	 * Posts the work rather than running it, so even a caller already on the main thread gets it
	 * only after its current message finishes.
	 */
	static void runOnMainThread(final Runnable r) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(r);
	}

	/**
	 * Every later launch through these helpers is skipped until this clears the flag after the
	 * launched screen starts.
	 */
	public static void activityStarted() {
		isStartingActivity = false;
	}

	@JavascriptInterface
	public void openProfileAuth() {
		if (!this.active) {
			return;
		}

		Context hostContext = this.wr.get();
		if (hostContext == null) {
			return;
		}

		// The flag is checked here and again on the UI thread, because another launch may take it
		// between this check and the post.
		if (isStartingActivity) {
			return;
		}

		final Activity act = (Activity) hostContext;
		act.runOnUiThread(new Runnable() {
			public void run() {
				if (!isStartingActivity) {
					isStartingActivity = true;
					Context appCxt = act.getApplicationContext();
					Intent intent = new Intent(appCxt, ProfileListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					act.startActivity(intent);
				}
			}
		});
	}


	@JavascriptInterface
	public void openPasswordLogin() {
		if (!this.active) {
			return;
		}

		Context hostContext = this.wr.get();
		if (hostContext == null) {
			return;
		}

		if (isStartingActivity) {
			return;
		}

		final Activity act = (Activity) hostContext;
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.getSelectedContext();
		// The static openPasswordLogin sets the flag itself, and starts nothing once it is set.
		if (cxt != null && cxt.isTimedout()) {
			// Set here because the alert blocks other launches while it is open; the alert's OK
			// button and its Back key are where the flag is cleared.
			isStartingActivity = true;
			alertTimedout(act, cxt);
		} else {
			Intent intent = new Intent(act.getApplicationContext(), PasswordLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			openPasswordLogin(act, intent);
		}
	}

	/**
	 * Opens the password screen from the login home activity, for callers that have no host of
	 * their own. The launch is skipped if another launch holds isStartingActivity.
	 */
	public static void openPasswordLoginFromTrx() {
		final Activity act = AbstractLoginHomeActivity.getLoginHomeActivity();
		final Intent intent = new Intent(act.getApplicationContext(), PasswordLoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		act.runOnUiThread(new Runnable() {
			public void run() {
				if (!isStartingActivity) {
					isStartingActivity = true;
					act.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Builds a timeout alert that names the display user. Its OK button clears the launch flag and
	 * then opens either the WebView login at the SSO servlet (for claim-based endpoints) or the
	 * password screen with the endpoint.
	 */
	static void alertTimedout(final Context context,
			final ClientSecurityContext cxt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isStartingActivity = false;
						// User clicked OK button
						dialog.dismiss();

						if (ClientSecurityContext.isClaimBased(cxt
								.getEndpoint())) {
							Intent intent = new Intent(
									context.getApplicationContext(),
									LaunchWVActivity.class);
							String loginURL = HTTPS + COLON + SEPARATOR
									+ cxt.getEndpoint() + SSOSERVLET;
							intent.putExtra("loginURL", loginURL);
							intent.putExtra("initial", false);
							intent.putExtra("endpoint", cxt.getEndpoint());

							openPasswordLogin(context, intent);
						} else {
							Intent intent = new Intent(
									context.getApplicationContext(),
									PasswordLoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra("endpoint", cxt.getEndpoint());
							openPasswordLogin(context, intent);
						}

					}
				});

		String msg = context.getString(R.string.timedoutAlert, cxt.getDisplayUserName());
		builder.setMessage(msg);

		// The dialog is shown only for endpoints that are not claim-based.
		if (!ClientSecurityContext.isClaimBased(cxt.getEndpoint())) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alertDialog = builder.create();
					alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// Back closes the dialog and clears the launch flag. Every other key
							// is consumed, so the dialog stays open until OK or Back.
							boolean result = false;
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								isStartingActivity = false;
							} else {
								result = true;
							}
							
							return result;
						}
					});
					
					alertDialog.show();
				}
			});
		}
	}

	/**
	 * Starts the intent on the main thread unless another launch holds isStartingActivity, and
	 * leaves the flag set for activityStarted to clear.
	 */
	static void openPasswordLogin(final Context cxt, final Intent intent) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (!isStartingActivity) {
					isStartingActivity = true;
					cxt.startActivity(intent);
				}
			}
		};
		
		runOnMainThread(r);
	}

	/**
	 * The provider's insert returns an id in its last path segment. A value of 0 or more means
	 * created. The provider's failure codes map to the statuses below. Other negative values leave
	 * the empty response's status unchanged. A parse error or any exception gives GENERAL_FAILURE.
	 */
	public static LsResponse createProfile(boolean isInitial, String endpoint,
			String isSecured, String profileName, String locale,
			Context context) {
		ContentValues values = new ContentValues();
		values.put("endpoint", endpoint);
		values.put("profileName", profileName);
		values.put("currentLocale", locale);
		values.put("initial", isInitial);

		LsResponse response = LsResponse.getEmptyResponse();
		try {
			RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
			Uri uri = RemoteConfigAwareProfileProvider.uri();
			Uri insert = provider.insert(uri, values);
			String id = insert.getLastPathSegment();

			int result = Integer.parseInt(id);
			if (result >= 0) {
				// Only a created profile is persisted. It becomes the selected endpoint if none is
				// set yet; selectedEndpoint then holds the endpoint exactly as given, not the
				// lower-case host:port form.
				RemoteConfigAwareProfileProvider.getInstance().persist(context);
				response.setAuthStatus(AuthResponseStatus.PROFILE_CREATED);
				response.setSuccess(true);

				if (CommonsUtil.isEmptyString(selectedEndpoint)) {
					selectedEndpoint = endpoint;
				}
			} else if (result == RemoteConfigAwareProfileProvider.CREATE_PROFILE_FAILED) {
				response.setAuthStatus(AuthResponseStatus.PROFILE_CREATE_FAILED);
			} else if (result == RemoteConfigAwareProfileProvider.HOST_NOT_REACHABLE) {
				response.setAuthStatus(AuthResponseStatus.HOST_NOT_REACHABLE);
			} else if (result == RemoteConfigAwareProfileProvider.NETWORK_FAILURE) {
				response.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
			} else if (result == RemoteConfigAwareProfileProvider.NETWORK_TIMEOUT) {
				response.setAuthStatus(AuthResponseStatus.NETWORK_TIMEOUT);
			}
		} catch (Exception e) {
			response.setAuthStatus(AuthResponseStatus.GENERAL_FAILURE);
			response.setExceptionMessage(e.getMessage());
		}

		return response;
	}

	/**
	 * Refuses, with PROFILE_DELETE_FAILED_SELECTED, to delete the selected profile unless forced.
	 * The comparison uses getUrlString's host:port form and ignores case.
	 */
	public static LsResponse deleteProfile(String endpoint, Context cxt, boolean forceDeleteSelected) {
		LsResponse lsresponse = LsResponse.getEmptyResponse();
		lsresponse.setAuthStatus(AuthResponseStatus.PROFILE_DELETE_FAILED_SELECTED);
		
		String url = getUrlString(endpoint);
		if (url.equalsIgnoreCase(selectedEndpoint) && !forceDeleteSelected) {
			return lsresponse;
		}

		Uri uri = RemoteConfigAwareProfileProvider.uri();
		RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
		// The provider deletes by the host:port key passed in selectionArgs. Exactly one deleted
		// row counts as success; zero rows or several give PROFILE_DELETE_FAILED_INITIAL.
		int count = provider.delete(uri, null, new String[] { url });
		if (count != 1) {
			lsresponse.setAuthStatus(AuthResponseStatus.PROFILE_DELETE_FAILED_INITIAL);
		} else {
			lsresponse.setAuthStatus(AuthResponseStatus.PROFILE_DELETED);
			lsresponse.setSuccess(true);
		}

		// The endpoint's context and connection are dropped only after a successful delete; the
		// provider is persisted either way.
		if (lsresponse.isSuccess()) {
			ClientSecurityCxtRegistry.getInstance().removeContext(endpoint);
			SecConnectionService.removeConnect(endpoint);
		}

		RemoteConfigAwareProfileProvider.getInstance().persist(cxt);
		return lsresponse;
	}
	
	/**
	 * Resolves a context for the endpoint and user, loads the stored profile settings into it, and
	 * logs in with the endpoint's locale. Success is judged from the context's authenticated flag,
	 * not from the response; only then are the display name and LOGGED_IN status stored.
	 */
	public static LsResponse passwordLogin(String userName, String password, String endpoint, Context context) {
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.resolveContext(endpoint, userName);
		populateConfig(cxt, endpoint, context);

		LsResponse response = cxt.passwordLogin(userName, password, LocaleUtil.resolveLocale(endpoint));
		if (cxt.isAuthenticated()) {
			cxt.setDisplayUserName(userName);
			RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
			if (provider != null) {
				provider.updateProfileStatus(endpoint, LsResponse.AuthResponseStatus.LOGGED_IN.toString(), userName, context);
			}
		}
		
		return response;
	}

	/**
	 * Runs the stored callback in the given WebView. With no callback stored, it calls a public
	 * no-argument reload method on the activity through reflection.
	 */
	public static void triggerCallback(final WebView webview, Context act) {
		if (!CommonsUtil.isEmptyString(callback)) {
			webview.loadUrl("javascript:" + callback);
		} else {
			if (act instanceof Activity) {
				reloadWebView((Activity) act);
			}
		}
	}

	public static void triggerAuthStatusEvent(final WebView webView, Context act) {
		JSONObject jobj = getSelectedJSONObj();
		// Backslashes are doubled and single quotes escaped so the JSON survives inside a
		// single-quoted JavaScript string; for example, {"a":"it's"} is sent as {"a":"it\'s"}.
		String jobjString = jobj.toString().replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'");
		final String jsstring = "javascript:triggerAuthStatusEvent('" + jobjString + "')";
		Activity acti = (Activity) act;
		// WebView.loadUrl must run on the UI thread, so the call is posted to the activity.
		acti.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(jsstring);
			}
		});
	}

	/**
	 * Runs the stored callback in ClientAuthenticator's WebView, or in its Cordova view when there
	 * is no WebView. When there is no callback, or the Cordova view is also missing, it falls back
	 * to reloadGap.
	 */
	public static void triggerCallback() {
		ClientAuthenticator auth = ClientAuthenticator.getInstance();
		WebView webview = auth.getWebView();
		if (webview != null && !CommonsUtil.isEmptyString(callback)) {
			webview.loadUrl("javascript:" + callback);
		} else {
			if (webview == null) {
				CordovaWebView cdvWebview = auth.getCordovaWebView();
				if (cdvWebview != null && !CommonsUtil.isEmptyString(callback)) {
					cdvWebview.loadUrl("javascript:" + callback);
					return;
				}
			}

			Activity gap = auth.getActivity();
			// reload the gap
			reloadGap(gap);
		}
	}

	public static void triggerAuthStatusEvent() {
		ClientAuthenticator authCxt = ClientAuthenticator.getInstance();
		final Activity act = authCxt.getActivity();
		final WebView webview = authCxt.getWebView();
		final CordovaWebView cdWebView = authCxt.getCordovaWebView();
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.getSelectedContext();
		// Clears the pending-transaction flag set by updateAuthenStatus before the page is told
		// the new status.
		cxt.setPendingTrxRequest(false);

		JSONObject jobj = getSelectedJSONObj();
		String jobjString = jobj.toString().replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'");
		final String jsstring = "javascript:triggerAuthStatusEvent('" + jobjString + "')";

		LsconnectLog.d("LsconnectTaskHelper", jsstring);

		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Cordova view is used only when there is no plain WebView.
				if (webview == null) {
					cdWebView.loadUrl(jsstring);
				} else {
					webview.loadUrl(jsstring);
				}
			}
		});
	}

	/**
	 * Reloads the WebView, then on the UI thread clears its history and registers a new, disabled
	 * bridge as lsconnect_internal. Pages loaded after the reload therefore cannot start logout or
	 * sign-in screens through it.
	 */
	private static void reloadGap(Activity act) {
		WebView webview = ClientAuthenticator.getInstance().getWebView();
		if (webview != null) {
			webview.reload();
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// remove the history
					webview.clearHistory();
					LsconnectTaskHelper taskHelper = new LsconnectTaskHelper(act);
					//needs to disable
					taskHelper.setDisabled();
					webview.addJavascriptInterface(taskHelper, "lsconnect_internal");
				}
			});
		}
	}

	/**
	 * Builds the same core fields as getSelectedJSONObj, but as a map. It has no lingeringId or
	 * lastAction, and it does not force isAuthenticated to "false" when the session has timed out.
	 */
	static Map<String, String> getCurrentSecurityContext() {
		Map<String, String> info = new HashMap<String, String>();
		
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.getSelectedContext();
		JSONObject profObj = getSelectedProfileFromProvider();

		// The scheme defaults to https and becomes http only when the profile's isSecured is
		// exactly "false".
		info.put(HTTPSCHEME, HTTPS);
		if (profObj != null) {
			String isSecured = CommonsUtil.getJsonAttr("isSecured", profObj);
			if ("false".equals(isSecured)) {
				info.put(HTTPSCHEME, "http");
			}

			String profileName = CommonsUtil.getJsonAttr("profileName", profObj);
			info.put("profileName", profileName);

			String endpoint = CommonsUtil.getJsonAttr("endpoint", profObj);
			info.put("endpoint", endpoint);
		}

		String usrName = "";
		String isAuthed = null;
		String isTimedout = null;
		if (cxt != null) {
			Map<String, String> internalMap = cxt.getAuthInfo();
			isTimedout = internalMap.get(IS_TIMEDOUT);
			isAuthed = internalMap.get(IS_AUTHED);

			usrName = internalMap.get("userName");
		} else {
			if (profObj != null) {
				String status = CommonsUtil.getJsonAttr("status", profObj);
				isAuthed = "false";
				AuthResponseStatus res = AuthResponseStatus.LOGGED_IN;
				if (res.toString().equals(status)) {
					isAuthed = "true";
				}

				isTimedout = "false";
				res = AuthResponseStatus.TIMED_OUT;
				if (res.toString().equals(status)) {
					isTimedout = "true";
				}

				usrName = CommonsUtil.getJsonAttr("userName", profObj);
			}
		}

		info.put("userName", usrName);
		info.put(IS_AUTHED, isAuthed);
		info.put(IS_TIMEDOUT, isTimedout);

		return info;
	}

	/**
	 * Merges the selected profile's stored fields with the selected context's live state into the
	 * JSON returned to pages and auth status events.
	 */
	static JSONObject getSelectedJSONObj() {
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.getSelectedContext();
		JSONObject jobj = new JSONObject();
		JSONObject profObj = getSelectedProfileFromProvider();

		CommonsUtil.setJsonAttr(HTTPSCHEME, HTTPS, jobj);
		if (profObj != null) {
			String isSecured = CommonsUtil.getJsonAttr("isSecured", profObj);
			if ("false".equals(isSecured)) {
				CommonsUtil.setJsonAttr(HTTPSCHEME, "http", jobj);
			}

			String profileName = CommonsUtil.getJsonAttr("profileName", profObj);
			CommonsUtil.setJsonAttr("profileName", profileName, jobj);

			String endpoint = CommonsUtil.getJsonAttr("endpoint", profObj);
			CommonsUtil.setJsonAttr("endpoint", endpoint, jobj);
		}

		String usrName = "";
		String isAuthed = null;
		String isTimedout = null;
		String action = null;
		// A live context supplies the auth flags, lingering id and last action. Without one, the
		// stored status decides; for example, LOGGED_IN gives isAuthenticated "true" and
		// isTimedout "false", and TIMED_OUT gives the reverse.
		if (cxt != null) {
			Map<String, String> internalMap = cxt.getAuthInfo();
			isTimedout = internalMap.get(IS_TIMEDOUT);
			isAuthed = internalMap.get(IS_AUTHED);
			CommonsUtil.setJsonAttr("lingeringId", internalMap.get("lingeringId"), jobj);

			action = cxt.getLastAction();
			usrName = internalMap.get("userName");
		} else {
			if (profObj != null) {
				String status = CommonsUtil.getJsonAttr("status", profObj);
				isAuthed = "false";
				AuthResponseStatus res = AuthResponseStatus.LOGGED_IN;
				if (res.toString().equals(status)) {
					isAuthed = "true";
				}

				isTimedout = "false";
				res = AuthResponseStatus.TIMED_OUT;
				if (res.toString().equals(status)) {
					isTimedout = "true";
				}

				usrName = CommonsUtil.getJsonAttr("userName", profObj);
			}
		}

		// A timed-out session is never reported as authenticated; context flags of true and true
		// become isAuthenticated "false".
		if ("true".equals(isTimedout)) {
			isAuthed = "false";
		}

		// lastAction is always written, as "" when there is no context or the context has no
		// action.
		if (action == null) {
			action = "";
		}

		CommonsUtil.setJsonAttr("lastAction", action, jobj);
		CommonsUtil.setJsonAttr("userName", usrName, jobj);
		CommonsUtil.setJsonAttr(IS_AUTHED, isAuthed, jobj);
		CommonsUtil.setJsonAttr(IS_TIMEDOUT, isTimedout, jobj);

		return jobj;
	}

	public static void selectProfile(String endPoint, Context hostContext) {
		if (CommonsUtil.isEmptyString(endPoint)) {
			// DO NOTHING
		} else { //not empty
			ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
			//set from memory
			ClientSecurityContext cxt = reg.getContext(endPoint);
			// An existing context for the endpoint is selected at once, before the stored
			// selection is checked.
			if (cxt != null) {
				reg.setSelectedContext(cxt);
			}
			//update endpoint from saved config
			String url = getUrlString(endPoint);
			// The provider is updated only when the host:port form differs from the cached
			// selection. A result of 1 updates the cache and, if still no context is selected,
			// tries the endpoint's context again.
			if (!url.equalsIgnoreCase(selectedEndpoint)) { //selected Endpoint will updated here
				RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
				int result = provider.updateSelectedEndpoint(endPoint);
				if (result == 1) {
					selectedEndpoint = url;

					if (reg.getSelectedContext() == null) {
						cxt = reg.getContext(endPoint);
						reg.setSelectedContext(cxt);
					}
				}
			}
		}
	}

	@JavascriptInterface
	public String getDisplaySpec() {
		// Reports the visible display frame and an orientation taken from the display rotation.
		// For example, a 1080 by 2160 frame at ROTATION_0 gives
		// {"width":"1080","height":"2160","orientation":"portrait"}. A host that is not an
		// Activity gives zeros and an empty orientation.
		Context cxt = this.wr.get();
		String result;
		if (cxt instanceof Activity) {
			Window window = ((Activity) cxt).getWindow();
			Rect rect = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);

			Display display = ((Activity) cxt).getWindowManager()
					.getDefaultDisplay();
			int rotation = display.getRotation();
			String orientation = "";
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				orientation = "portrait";
			} else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				orientation = "landscape";
			}
			
			result = String.format(jsonDisplayFormat, rect.width(), rect.height(), orientation);
		} else {
			result = String.format(jsonDisplayFormat, 0, 0, "");
		}
		
		return result;
	}
	
	/**
	 * Description: javascript interface
	 * 
	 * @return String - current profile
	 * */
	@JavascriptInterface
	public String getSelectedProfile() {
		String result = null;
		
		Context hostContext = this.wr.get();
		if (hostContext == null) {
			result = emptyJSONOBJ;
		} else {
			result = emptyJSONOBJ;
			JSONObject jobj = getSelectedJSONObj();
			
			ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
			ClientSecurityContext cxt = reg.getSelectedContext();
			// The JSON has already been built, so this call still reports the last action, and the
			// next call reports "".
			if (cxt != null) {
				cxt.setLastAction(null);//needs to clear NULL ActionStatus
			}
			
			if (jobj != null) {
				result = jobj.toString();
			}
			
			result.replaceAll("\\\\", "\\\\\\\\");
		}

		return result;
	}

	/**
	 * Description: get device info
	 * 
	 * @return String - device info in json format
	 * */
	@JavascriptInterface
	public String getDeviceInfo() {
		// Converts ClientAuthenticator's device map into a JSON object string.
		Map<String, String> deviceInfo = ClientAuthenticator.getInstance().getDeviceInfo();
		JSONObject jobj = new JSONObject(deviceInfo);
		
		return jobj.toString();
	}

	/**
	 * Null when no context is selected; otherwise the selected context's auth info map.
	 */
	public static Map<String, String> getSelectedCxtInfo() {
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.getSelectedContext();
		
		Map<String, String> result = null;
		if (cxt != null) {
			result = cxt.getAuthInfo();
		}
		
		return result;
	}

	/**
	 * Description: get selected profile map from the content provider
	 * 
	 * @return selected profile attributes, or null when no profile is selected
	 * */
	public static Map<String, String> getSelectedProfileInfo(Context cxt) {
		Map<String, String> result = null;
		
		JSONObject jobj = getSelectedProfileFromProvider();
		if (jobj != null) {
			result = new HashMap<String, String>();
			// Copies every key of the selected profile as a string; a value that getString rejects
			// is logged and stored as null.
			Iterator<String> itr = jobj.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = null;
				try {
					value = jobj.getString(key);
				} catch (JSONException e) {
					LsconnectLog.e(TAG, e);
				}
				
				result.put(key, value);
			}

			// Added after the copy, so this scheme replaces any httpScheme entry the profile
			// itself held.
			result.put(HTTPSCHEME, HTTPS);
			try {
				String isSecured = jobj.getString("isSecured");
				if ("false".endsWith(isSecured)) {
					result.put(HTTPSCHEME, "http");
				}
			} catch (JSONException e) {
			}
		}
		
		return result;
	}

	/**
	 * Queries with the selection "selected=true" and takes the first object in the allProfiles
	 * array of the returned JSON, storing its endpoint in selectedEndpoint along the way. No row,
	 * empty text, bad JSON or an empty array each give null.
	 */
	public static JSONObject getSelectedProfileFromProvider() {
		Cursor c = null;
		JSONObject jobj = null;
		
		try {
			RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
			Uri table = RemoteConfigAwareProfileProvider.uri();
			String[] projection = null;
			String selection = "selected=true";
			String[] selectionArgs = null;
			String sortOrder = null;
			c = provider.query(table, projection, selection, selectionArgs, sortOrder);
			if (c.moveToNext()) {
				int index = c.getColumnIndex("jsonRepresentation");
				String res = c.getString(index);
				if (!CommonsUtil.isEmptyString(res)) {
					try {
						JSONObject totalObj = new JSONObject(res);
						JSONArray jarray = totalObj.getJSONArray("allProfiles");
						if (jarray.length() >= 1) {
							jobj = jarray.getJSONObject(0);
							selectedEndpoint = jobj.getString("endpoint");
						}
					} catch (JSONException e) {
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		
		return jobj;
	}

	/**
	 * Description: logging javascript for debug purpose only, will show in
	 * android environment LogCat
	 * */
	@JavascriptInterface
	public void log(String msg){
		// Messages from pages are dropped unless logging is enabled in the app configuration.
		if (AppConfigUtil.isLoggingEnabled()) {
			LsconnectLog.d("JAVASCRIPT", msg);
		}
	}

	/**
	 * Records the helper's profile update time for every message, whatever its content.
	 * LsContentObserver calls handleMessage directly with null.
	 */
	public static class LsContentHandler extends Handler {
		private LsconnectTaskHelper helper = null;
		
		public LsContentHandler(LsconnectTaskHelper ahelper) {
			this.helper = ahelper;
		}

		@Override
		public void handleMessage(Message msg) {
			helper.updateProfileUpdateTimestamp();
		}
	}
	
	/**
	 * Records, in wall-clock milliseconds, when the profile data last changed.
	 */
	void updateProfileUpdateTimestamp() {
		this.profileUpdateTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Copies the endpoint's stored profile into the context; an unknown endpoint or a null context
	 * gives an empty map.
	 */
	private static void populateConfig(ClientSecurityContext cxt, String endpoint, Context context) {
		Map<String, String> profMap = getProfile(endpoint, context);
		cxt.updateProfileMap(profMap);
	}
	
	/**
	 * Looks up the profile by its host:port key, passed in selectionArgs with a null selection,
	 * and converts the first row's JSON with toProfileMap. It returns an empty map, never null,
	 * when the context is null or nothing matches.
	 */
	public static Map<String, String> getProfile(String endpoint,
			Context hostContext) {
		Map<String, String> result = new HashMap<String, String>();

		if (hostContext != null) {
			RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
			Cursor c = null;
			try {
				Uri table = RemoteConfigAwareProfileProvider.uri();
				String[] projection = null;
				String selection = null;
				String[] selectionArgs = new String[] { getUrlString(endpoint) };
				String sortOrder = null;

				c = provider.query(table, projection, selection, selectionArgs, sortOrder);
				if (c.moveToNext()) {
					int index = c.getColumnIndex("jsonRepresentation");
					if (index >= 0) {
						String cVal = c.getString(index);
						result.putAll(RemoteConfigAwareProfileProvider.toProfileMap(cVal));
					}
				}
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
		}
		
		return result;
	}

	private static String getLogoutURL(String endpoint){
		String loginURL = getPropertyFromSSOConfig(endpoint, "loginurl");
		
		String urlStr = null;
		try {
			URL url = CommonsUtil.getUrl(loginURL);
			// URL.getPort() is -1 when no port is given; the host alone then keeps the default.
			String httpHostPort = url.getPort() == -1 ? url.getHost() : String.format("%s:%s", url.getHost(), url.getPort());
			urlStr = HTTPS + COLON + SEPARATOR + httpHostPort + SSOSERVLET
					+ "?_action=LOGOUT";
		} catch (MalformedURLException e) {
			LsconnectLog.e("LsconnectTaskHelper", e);
		}
		
		return urlStr;
	}
	
	/**
	 * Resolves a context for the endpoint, then fetches the remote configuration. Any status other
	 * than 200 leaves the map empty, so the property is null; a null endpoint also gives null.
	 */
	private static String getPropertyFromSSOConfig(String endpoint, String propertyName) {
		String value = null;
		
		if (endpoint != null){
			ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
			reg.resolveContext(endpoint, null);
			LsResponse resp = ClientSecurityContext.fetchRemote(endpoint);
			
			Map<String, String> resultMap = new HashMap<String, String>();
			if (resp.httpStatusCode == 200) {
				resultMap = ClientSecurityContext.toConfig(resp);
			}
			value =  resultMap.get(propertyName);
		}
		return value;
	}
	
	/**
	 * Turns an endpoint into the lower-case host:port key used for provider lookups and
	 * selectedEndpoint. A parsed URL with host Host.Example and port 8443 becomes
	 * host.example:8443; one with no explicit port ends in :-1. A malformed URL is logged and
	 * gives null.
	 */
	public static String getUrlString(String endpoint) {
		String result = null;

		if (endpoint != null) {
			String urlStr = null;
			try {
				URL url = CommonsUtil.getUrl(endpoint);
				urlStr = String.format("%s:%s", url.getHost(), url.getPort());
			} catch (MalformedURLException e) {
				LsconnectLog.e("LsconnectTaskHelper", e);
			}

			if (urlStr != null) {
				result = urlStr.toLowerCase(Locale.ENGLISH);
			}
		}
		
		return result;
	}

	/**
	 * Reads a field named appView declared on the activity's direct superclass through reflection
	 * and returns it only if it is a WebView. If the field is missing or cannot be read, the error
	 * is logged and the result is null.
	 */
	private static WebView extractWebview(Activity act) {
		WebView webview = null;
		Class<?> type = act.getClass();
		Class superclass = type.getSuperclass();
		
		try {
			Field targetField = superclass.getDeclaredField("appView");
			if (targetField != null) {
				targetField.setAccessible(true);
				Object obj = targetField.get(act);
				if (obj instanceof WebView) {
					webview = (WebView)obj;
				}
			}
		} catch (Exception e) {
			LsconnectLog.e(TAG, e);
		}
		
		return webview;
	}

	/**
	 * Invokes a public no-argument reload method on the activity's class. If there is none,
	 * getMethod throws and the error is only logged.
	 */
	private static void reloadWebView(Activity act) {
		Class<?> type = act.getClass();
		try {
			Method reloadMethod = type.getMethod("reload");
			if (reloadMethod != null) {
				reloadMethod.invoke(act);
			}
		} catch (Exception e) {
			LsconnectLog.e(TAG, e);
		}
	}

	/**
	 * Forwards every content change by calling handleMessage directly with a null message instead
	 * of queueing it. Because the super handler is null, onChange runs on whichever thread
	 * delivers the notification.
	 */
	public static class LsContentObserver extends ContentObserver {
		private Handler handler = null;

		public LsContentObserver(Handler handler) {
			super(null);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean temp) {
			handler.handleMessage(null);
		}
	}
}
