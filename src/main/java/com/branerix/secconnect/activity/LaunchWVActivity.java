/*
 * Shows a sign-in page in a WebView that slides up from the bottom of the screen, and turns a
 * finished web sign-in into an authenticated security context. The intent extras are read in
 * onCreate and resolved against the security context and the selected profile, then kept in fields
 * that the WebView callbacks read later. When navigation reaches a completion URL on the login
 * host, a background command posts a session-transfer request and parses the query-string reply.
 * It builds a success response with status and cookie headers for the context, updates the profile
 * status, and finishes the activity through a short animation before running a runnable that
 * notifies the waiting client. The back key, the profile button and a logout URL give the other
 * exits.
 */
package com.branerix.secconnect.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.ClientSecurityCallback;
import com.branerix.secconnect.ClientSecurityContext;
import com.branerix.secconnect.ClientSecurityCxtRegistry;
import com.branerix.secconnect.CommandExecutor;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.R;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.net.Lsconnect;
import com.branerix.secconnect.net.SecConnectionService;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.GraphicsUtil;
import com.branerix.secconnect.util.LsconnectLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LaunchWVActivity extends Activity {
	private static final String TAG = LaunchWVActivity.class.getName();

	/**
	 * Set from the "initial" extra; when true, onChangeProfile only slides the view down and
	 * finishes, without opening the profile list or logging out.
	 */
	protected boolean initial = false;
	/**
	 * Filled from the security context, then replaced by a non-empty "profileName" extra, then
	 * taken from the selected profile info only if still empty; shown in the profile button label.
	 */
	protected String profileName = null;
	/**
	 * Key into ClientSecurityCxtRegistry; every context lookup, post and profile status update in
	 * this class uses it, so initLogin must set it before the WebView callbacks run.
	 */
	protected String endpoint = null;
	/**
	 * Visible display frame of the window, filled by determinePositions.
	 */
	protected Rect rect = null;

	protected String userName = null;
	/**
	 * Chooses the timed-out label for the profile button, and makes onChangeProfile log out
	 * instead of opening the profile list.
	 */
	protected boolean timedout = false;
	protected String srcActivity = null;

	private WebView urlWebView;
	/**
	 * Vertical offsets in pixels for the slide animations: startY is the visible frame height, so
	 * the view starts just below the visible area and slides to endY, which is 0.
	 */
	protected int startY;
	protected int endY;
	/**
	 * Duration in milliseconds shared by every animation here.
	 */
	private static final int transitionDuration = 300;
	/**
	 * Starts as the "loginURL" extra; the completion host check and both session-transfer posts
	 * use it, and the shouldOverrideUrlLoading path may replace it with the "loginurl" value from
	 * remote config.
	 */
	protected String loginURL = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launchwv);

		String url = getIntent().getStringExtra("loginURL");
		loginURL = url;

		initial = getIntent().getBooleanExtra("initial", false);
		srcActivity = getIntent().getStringExtra("srcActivity");
		initLogin();

		determinePositions();

		urlWebView = (WebView) findViewById(R.id.browserWebview);
		// Only a non-empty https URL sets up the client, loads the page and starts the slide;
		// otherwise the user sees a toast and the activity stays open with an empty WebView.
		if (url != null && !url.equals("") && url.startsWith("https://")) {

			Button profButton = (Button) findViewById(R.id.profileButton);

			profButton.setText(getString(R.string.changeProfile, profileName));

			// The timed-out label replaces the change-profile label set just above.
			if (timedout) {
				profButton.setText(getString(R.string.timedoutLogout,
						profileName));
			}

			final Activity activity = this;

			urlWebView.setWebViewClient(new WebViewClient() {
				public void onReceivedSslError(WebView view,
						final SslErrorHandler handler, SslError error) {
					// A page whose certificate fails is never loaded.
					handler.cancel();
					// The dialog has only a cancel button, and it finishes the activity, so the
					// page cannot be loaded after a certificate error.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LaunchWVActivity.this);
					builder.setMessage("SSL cert is invalid.Install a valid certificate to proceed.");
					builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}

				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// Read once per navigation, so the runnable and the command below use the
					// endpoint that was current when the completion URL was seen.
					final String endpoint = LaunchWVActivity.this.endpoint;
					boolean ret = false;
					if ((url.endsWith("LOGINCOMPLETE")
							|| url.endsWith("lawson/"))
							&& isSameHost(url, LaunchWVActivity.this.loginURL)) {
						String signinDest = AppConfigUtil.getSigninDestination();
						// When the sign-in destination is "app", the backing activity is finished
						// before the session transfer starts.
						if (signinDest == "app") // close the backing activity first
						{
							Activity backingAct = GraphicsUtil.getBackingActivity();
								if (backingAct != null && !backingAct.isFinishing()) { 
									backingAct.finish(); 
								}
						}

						// Not run here: handlePostLogin posts it to the UI thread after this
						// activity finishes. It marks the context authenticated, and if the
						// context does not handle its triggering request, it notifies the native
						// callback or, for a CI client with destination "app", raises the
						// auth-status event or the callback.
						final Runnable r = new Runnable() {
							@Override
							public void run() {
								ClientSecurityContext cxt = ClientSecurityCxtRegistry
										.getInstance().resolveContext(endpoint,
												null);

								cxt.setAuthenticated(true);
								cxt.setLastAction("sign_in");
								// The authenticator is notified only when handleTriggeringRequest
								// returns false.
								if (!cxt.handleTriggeringRequest(AbstractLoginHomeActivity.getLoginHomeActivity())) {
									ClientAuthenticator authenticator = ClientAuthenticator.getInstance();
									if (authenticator.isNativeClient()) {
										ClientSecurityCallback callback = authenticator.getCallback();
										if (callback != null) {
											callback.wasAuthenticated();
										}
									} else { // CI client
										// for signin CI app, trigger the authstatus event when a request is pending,
										// otherwise simply invoke the callback
										if (signinDest == "app") {
											if (cxt.isPendingTrxRequest())
												LsconnectTaskHelper.triggerAuthStatusEvent();
											else
												LsconnectTaskHelper.triggerCallback();
										}

									}
								} 
							}
						};
						
						// The session transfer goes over the network, so it runs off the UI thread.
						CommandExecutor.getInstance().submit(new CommandExecutor.UserTriggeredCommand() {
							public void execute() {
								Lsconnect conn = SecConnectionService.getLsconnect(endpoint);
								Map<String, String> params = new HashMap();
								params.put("_action", "GET_XFER_SESSION");
								ClientSecurityContext cxt = ClientSecurityCxtRegistry
										.getInstance().resolveContext(endpoint,null);
								// Only a 200 reply is turned into a config map; otherwise
								// resultMap stays empty, "loginurl" is null and loginURL is kept.
								LsResponse lsresp = ClientSecurityContext.fetchRemote(endpoint);
								Map<String, String> resultMap = new HashMap();
								if(lsresp.httpStatusCode == 200) {
									resultMap = ClientSecurityContext.toConfig(lsresp);
								}
								String primLoginURL = resultMap.get("loginurl");
								// A non-empty "loginurl" replaces the field, so the post below and
								// later host checks use the remote value.
								if(primLoginURL != null && !primLoginURL.equals("")){
									LaunchWVActivity.this.loginURL = primLoginURL;
								}
								LsResponse resp = conn.post(loginURL, params);
								// The reply body is read as a query string; for example
								// "_ssoUser=u1&_session=s9" gives userName "u1" and session "s9".
								String contents = new String(resp.responseContents);
								Map<String, String> map = getQueryMap(contents);
								String userName = map.get("_ssoUser");

								resp.setUserName(userName);
								String session = map.get("_session");
								// The response is marked successful and given a status header and
								// a Set-Cookie header carrying the session, and
								// resolveAuthentication reads those headers.
								resp.setSuccess(true);

								List<String> status = Arrays.asList("LoginSuccessful");
								resp.headers.put("SSO_STATUS", status);

								List<String> cookie = Arrays
										.asList("C.LWSN=" + session);
								resp.headers.put("Set-Cookie", cookie);

								cxt.resolveAuthentication(resp);
								// The display name and profile status change only if the context
								// now reports authenticated; the toast and handlePostLogin still
								// run if it does not.
								if (cxt.isAuthenticated()) {
									cxt.setDisplayUserName(userName);
									resp.setAuthStatus(LsResponse.AuthResponseStatus.LOGGED_IN);
									RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider
											.getInstance();
									if (provider != null)
										provider.updateProfileStatus(
												endpoint,
												LsResponse.AuthResponseStatus.LOGGED_IN
														.toString(), userName,
												LaunchWVActivity.this
														.getApplicationContext());
								}
								// execute runs off the UI thread, so the toast is posted to it.
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(),
												"Login Successful", Toast.LENGTH_SHORT).show();
									}
								});
								handlePostLogin(LaunchWVActivity.this, findViewById(R.id.launchWVLayout), r);
							}
						});
						// Returned so the WebView does not load the completion URL itself.
						ret=true;
						

					}

					return ret;
				}

				// A second detection path that runs on every finished page; both URLs are parsed
				// up front, so if either is malformed the exception is caught and nothing happens.
				@Override
				public void onPageFinished(WebView view, String url) {

					java.net.URL urlObj;
					try {

						urlObj = new java.net.URL(url);
						String host1 = urlObj.getHost();
						urlObj = new java.net.URL(loginURL);
						String host2 = urlObj.getHost();

						// While loginURL ends with "_action=LOGOUT", each finished page logs the
						// context out; on success the display name is cleared and the profile is
						// marked LOGGED_OUT.
						if (loginURL.endsWith("_action=LOGOUT")) {
							ClientSecurityContext cxt = ClientSecurityCxtRegistry
									.getInstance().resolveContext(endpoint,null);

							LsResponse resp = cxt.logout();
							if (resp.isSuccess()) {
								cxt.setDisplayUserName(null);
								RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider
										.getInstance();
								if (provider != null)
									provider.updateProfileStatus(
											endpoint,
											LsResponse.AuthResponseStatus.LOGGED_OUT
													.toString(), null,
											LaunchWVActivity.this
													.getApplicationContext());
							}

						} else if (url.endsWith("LOGINCOMPLETE")
								&& host1.equalsIgnoreCase(host2)) {
							// This branch needs a URL ending in "LOGINCOMPLETE" on the login host;
							// it posts straight to loginURL and does not read remote config first.
							String signinDest = AppConfigUtil.getSigninDestination();
							if (signinDest == "app") // close the backing activity first
							{
								Activity backingAct = GraphicsUtil.getBackingActivity();
									if (backingAct != null && !backingAct.isFinishing()) { 
										backingAct.finish(); 
									}
							}
							
							final Runnable r = new Runnable() {
								@Override
								public void run() {
									ClientSecurityContext cxt = ClientSecurityCxtRegistry
											.getInstance().resolveContext(endpoint,null);

									cxt.setAuthenticated(true);
									cxt.setLastAction("sign_in");
									if (!cxt.handleTriggeringRequest(AbstractLoginHomeActivity.getLoginHomeActivity())) {
										ClientAuthenticator authenticator = ClientAuthenticator.getInstance();
										if (authenticator.isNativeClient()) {
											ClientSecurityCallback callback = authenticator.getCallback();
											if (callback != null) {
												callback.wasAuthenticated();
											}
										} else { // CI client
											// for signin CI app, trigger the authstatus event when a request is pending,
											// otherwise simply invoke the callback
											if (signinDest == "app") {
												if (cxt.isPendingTrxRequest())
													LsconnectTaskHelper.triggerAuthStatusEvent();
												else
													LsconnectTaskHelper.triggerCallback();
											}

										}
									} 
								}
							};
							
							// The session transfer goes over the network, so it runs off the UI thread.
							CommandExecutor.getInstance().submit(new CommandExecutor.UserTriggeredCommand() {
								public void execute() {
									Lsconnect conn = SecConnectionService
											.getLsconnect(endpoint);
									Map<String, String> params = new HashMap();
									params.put("_action", "GET_XFER_SESSION");

									LsResponse resp = conn.post(loginURL, params);
									String contents = new String(resp.responseContents);
									Map<String, String> map = getQueryMap(contents);
									String userName = map.get("_ssoUser");
									resp.setUserName(userName);
									String session = map.get("_session");
									resp.setSuccess(true);

									List<String> status = Arrays
											.asList("LoginSuccessful");
									resp.headers.put("SSO_STATUS", status);

									List<String> cookie = Arrays.asList("C.LWSN="
											+ session);
									resp.headers.put("Set-Cookie", cookie);

									ClientSecurityContext cxt = ClientSecurityCxtRegistry
											.getInstance().resolveContext(endpoint,null);

									// As in the other path, the headers set above are what
									// resolveAuthentication reads.
									cxt.resolveAuthentication(resp);
									if (cxt.isAuthenticated()) {
										cxt.setDisplayUserName(userName);
										resp.setAuthStatus(LsResponse.AuthResponseStatus.LOGGED_IN);
										RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider
												.getInstance();
										if (provider != null)
											provider.updateProfileStatus(
													endpoint,
													LsResponse.AuthResponseStatus.LOGGED_IN
															.toString(), userName,
													getApplicationContext());
									}
							
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getApplicationContext(),
													"Login Successful", Toast.LENGTH_SHORT)
													.show();
										}
									});
							
									// The activity finishes after the zero-length animation, and
									// then r runs on the UI thread.
									handlePostLogin(LaunchWVActivity.this, findViewById(R.id.launchWVLayout), r);
								}
							});
						}

					} catch (MalformedURLException e) {
					}

				}

			});

			urlWebView.getSettings().setBuiltInZoomControls(true);
			// JavaScript is turned on for the sign-in page, and password saving is turned off.
			urlWebView.getSettings().setJavaScriptEnabled(true);
			urlWebView.getSettings().setSavePassword(false);
			
			// The profile for this endpoint is selected before the page starts loading.
			LsconnectTaskHelper.selectProfile(endpoint, getApplicationContext()); // make the CI profile as selected 
			
			urlWebView.loadUrl(url);

			animateSlidingUp(this, findViewById(R.id.launchWVLayout));

		} else {
			Toast.makeText(getApplicationContext(), "Invalid URL: " + url,
					Toast.LENGTH_LONG).show();
			LsconnectLog.d(TAG, "Invalid URL:" + url);
		}

	}

	private void determinePositions() {
		Window window = getWindow();
		rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		// For example, a visible frame 1776 pixels tall gives startY 1776, so the slide-up runs
		// from 1776 to 0.
		startY = rect.height();
		endY = 0;
	}

	private String getLoginUrl(String endpoint) {
		String url = null;
		if (endpoint != null) {
			URL ssoUrl;
			try {
				ssoUrl = CommonsUtil.getUrl(endpoint);
				url = String.format("%s:%s", ssoUrl.getHost(),
						ssoUrl.getPort());
				url = "https://" + url + "/sso/SSOServlet";
			} catch (MalformedURLException e) {
			}

		}
		return url;
	}

	/**
	 * Override method to trap BACK so the web view go to previous page; other keys get the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back steps through the WebView history first. At its start, the login home activity is
		// brought forward with CLEAR_TOP, which removes the activities above it, including this
		// one, and it receives an ACTION_FINISH extra. The key is always consumed.
		if (urlWebView.canGoBack()) {
			urlWebView.goBack();
		} else {

			Class<?> homeActivity = AbstractLoginHomeActivity
					.getLoginHomeActivity().getClass();

			Intent intent = new Intent(getApplicationContext(), homeActivity);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("INTENT_ACTION", "ACTION_FINISH");
			startActivity(intent);
		}

		return true;
	}

	/**
	 * Precedence is: context values first, then a non-empty "profileName" extra, then selected
	 * profile info only for fields still empty. For example, with no "endpoint" extra and profile
	 * info {endpoint: E, status: TIMED_OUT}, endpoint becomes E and timedout becomes true.
	 */
	private void initLogin() {
		ClientSecurityContext secCxt = null;
		String endpoint = getIntent().getStringExtra("endpoint");
		if (!CommonsUtil.isEmptyString(endpoint)) {
			secCxt = ClientSecurityCxtRegistry.getInstance()
					.resolveContext(endpoint, null);
			secCxt.setEndpoint(endpoint);
			timedout = secCxt.isTimedout();
			userName = secCxt.getDisplayUserName();
			profileName = secCxt.getProfileName();
			this.endpoint = endpoint;

		}

		String initProfName = getIntent().getStringExtra("profileName");

		if (!CommonsUtil.isEmptyString(initProfName)) {
			profileName = initProfName;
			if (secCxt != null) {
				secCxt.setProfileName(profileName);
			}
		}

		Map<String,String> profileInfo = LsconnectTaskHelper
				.getSelectedProfileInfo(this);

		// When no profile is selected, the selected context's info is used instead.
		if(profileInfo == null){
			profileInfo = LsconnectTaskHelper
					.getSelectedCxtInfo();
		}

		if (profileInfo != null) {
			if (secCxt == null) {
				// timedout comes from profile info only when no context was resolved, because a
				// resolved context already supplied it.
				timedout = "true".equals(profileInfo.get("isTimedout"))|| "TIMED_OUT".equals(profileInfo.get("status"));
			}
			if (CommonsUtil.isEmptyString(this.endpoint))
				this.endpoint = profileInfo.get("endpoint");
			if (CommonsUtil.isEmptyString(userName)) {
				userName = profileInfo.get("userName");
			}
			if (CommonsUtil.isEmptyString(profileName))
				profileName = profileInfo.get("profileName");
		}

	}

	/**
	 * The zero-distance translate works as a 300 ms delay; when it ends the activity finishes and
	 * r is posted. Everything runs through runOnUiThread because callers call this from a
	 * background command.
	 */
	public void handlePostLogin(final LaunchWVActivity act, final View view, final Runnable r) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TranslateAnimation translate = new TranslateAnimation(0, 0, 0, 0);				
				translate.setFillAfter(true);
				translate.setDuration(transitionDuration);
				translate.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						;// do nothing
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						;// do nothing
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// finish comes first; r is posted rather than called, so it runs after
						// this callback returns.
						act.finish();
						if (r != null)
							act.runOnUiThread(r);
					}

				});
				view.startAnimation(translate);
			}

		});
	}

	private static boolean isSameHost(String url1, String url2) {
		if (url1 == null || url2 == null) {
			return false;
		}
		try {
			String host1 = new URL(url1).getHost();
			String host2 = new URL(url2).getHost();
			return host1 != null && host1.length() > 0
					&& host1.equalsIgnoreCase(host2);
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Values are not URL-decoded. Limit 2 keeps later '=' in the value, so "a=b=c" maps a to
	 * "b=c"; "flag" maps flag to ""; a repeated key keeps its last value; an empty string gives
	 * one entry with "" as both key and value.
	 */
	private Map<String, String> getQueryMap(String query) {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			// a missing value is taken as empty
			String[] pair = param.split("=", 2);
			map.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		return map;
	}

	/**
	 * The button is disabled so a second tap cannot start a second exit, and the context records
	 * "cancel_sign_in". An entry from the profile list, or an initial sign-in, only slides down;
	 * otherwise a timed-out session logs out, and any other session opens the profile list.
	 */
	public void onChangeProfile(View v) {

		((Button) v).setEnabled(false);
		String endpoint = this.endpoint;
		ClientSecurityContext cxt = ClientSecurityCxtRegistry.getInstance()
				.resolveContext(endpoint, null);
		cxt.setLastAction("cancel_sign_in");

		if("ProfileListActivity".equals(srcActivity)){
			animateSlidingDownAndFinish(this, findViewById(R.id.launchWVLayout), null);
		}
		else if (initial) {
			animateSlidingDownAndFinish(this, findViewById(R.id.launchWVLayout), null);
		} else {
			if (timedout) {
				ClientAuthenticator.getInstance().logout(this);
			} else {
				Context appCxt = getApplicationContext();
				Intent intent = new Intent(appCxt, ProfileListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);

				// finish after a short delay
				v.postDelayed(new Runnable() {
					public void run() {
						LaunchWVActivity.this.finish();
					}
				}, 1000L);
			}
		}

	}

	/**
	 * Fades out the given view and hides it.
	 */
	private static void animateLogoDissolving(final Activity act, final View v) {

		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(transitionDuration);
		alpha.setFillAfter(true);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// fillAfter keeps the view transparent until it is set GONE here, and GONE also
				// removes it from layout.
				v.setVisibility(View.GONE);
			}
		});
		
		v.startAnimation(alpha);
	}
	
	private static void animateSlidingUp(final LaunchWVActivity act, final View view) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Slides from startY to endY. Its start calls activityStarted, and its end
				// releases the logout lock and fades the logo 500 ms later if the logo is still
				// showing.
				TranslateAnimation translate = new TranslateAnimation(0, 0, act.startY, act.endY);				
				translate.setFillAfter(true);
				translate.setDuration(transitionDuration);
				translate.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						LsconnectTaskHelper.activityStarted();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						;// do nothing
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						LsconnectTaskHelper.releaseLogoutLock();
						// fade out the logo after a delay
						final View v = act.findViewById(R.id.logoLayout);
				 		if(v.getVisibility() != View.GONE) {
							view.postDelayed(new Runnable() {		
								public void run() {
									// The logo view is looked up again when the delayed runnable
									// runs.
									View v = act.findViewById(R.id.logoLayout);
									animateLogoDissolving(act, v);
								}
							},500);
				 		}
					}

				});
				view.startAnimation(translate);
			}
		});
	}
	
	private static void animateSlidingDownAndFinish(final LaunchWVActivity act, final View view, final Runnable r) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The reverse of the slide-up: from 0 down to startY, then the activity finishes
				// and r, if any, is posted; onChangeProfile passes null.
				TranslateAnimation translate = new TranslateAnimation(0, 0, 0, act.startY);
			
				translate.setFillAfter(true);
				translate.setDuration(transitionDuration);
				translate.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Do nothing
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						;// do nothing
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						act.finish();
						if (r != null)
							act.runOnUiThread(r);
					}

				});
				view.startAnimation(translate);
			}
		});
	}

}
