/*
 * Presents a username and password sign-in form for one endpoint's security context, sliding it up
 * from the bottom of the visible window when created and sliding it down before it finishes.
 * onCreate has initLogin work out the endpoint, user name, profile name and timeout state from the
 * intent, the context registry and the selected profile info, then fills the form. onLogin checks
 * the fields and submits onLoginInternal to CommandExecutor, which posts the response back to
 * onPostLogin through runOnUiThread. A successful login slides the screen away and then runs the
 * post-login callbacks. A failed login records the app server status for the endpoint and shows an
 * alert.
 */
package com.branerix.secconnect.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.ClientSecurityCallback;
import com.branerix.secconnect.ClientSecurityContext;
import com.branerix.secconnect.ClientSecurityCxtRegistry;
import com.branerix.secconnect.CommandExecutor;
import com.branerix.secconnect.LsButton;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.R;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.GraphicsUtil;

import java.util.HashMap;
import java.util.Map;

public class PasswordLoginActivity extends Activity {

	protected ProgressDialog progressDialog = null;
	protected ProgressBar progBar = null;
	/**
	 * Filled by determinePositions with the window's visible display frame; its width and height
	 * size the background bitmap.
	 */
	protected Rect rect = null;
	/**
	 * startY is the visible frame height, so the layout is moved one full frame below its resting
	 * offset endY of 0; with a 1200 pixel frame it slides from 1200 up to 0 and later from 0 down
	 * to 1200.
	 */
	protected int startY, endY;
	/**
	 * Taken from the intent; when true, cancelling only slides the screen away, and a successful
	 * login also finishes the backing activity.
	 */
	protected boolean initial = false;
	/**
	 * Set by initLogin; when true the user name field is disabled and the profile button logs out
	 * instead of opening the profile list.
	 */
	protected boolean timedout = false;
	/**
	 * Length in milliseconds of both the slide animations and the logo fade.
	 */
	private static final int transitionDuration = 300;
	/**
	 * Compared only against "ProfileListActivity" to choose how cancel and a successful login
	 * leave the screen.
	 */
	protected String srcActivity = null;
	protected String userName = null;
	protected String profileName = null;
	protected String endpoint = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initial = getIntent().getBooleanExtra("initial", false);
		srcActivity = getIntent().getStringExtra("srcActivity");

		// initLogin must run before the fields are filled, and determinePositions must run before
		// rect is used to size the background.
		initLogin();
		determinePositions();
		
		// set contents and properties
		String bodyBackgroundImg = "lsconnect/auth/imgs/bg_white.png";
		
		setContentView(R.layout.password_login_3_2);

		Drawable d = GraphicsUtil.createBitmapDrawable(this.getAssets(), bodyBackgroundImg, rect.width(), rect.height());
		View v = findViewById(R.id.loginBody);
		v.setBackgroundDrawable(d);

		// put icons at text boxes
		d = GraphicsUtil.createBitmapDrawable(this.getAssets(), "lsconnect/auth/imgs/usr_icon.png", 15, 15);
		((ImageView) findViewById(R.id.userNameView)).setImageDrawable(d);
		d = GraphicsUtil.createBitmapDrawable(this.getAssets(), "lsconnect/auth/imgs/password_icon.png", 13, 15);
		((ImageView) findViewById(R.id.passwordView)).setImageDrawable(d);
		// logo
		d = GraphicsUtil.createBitmapDrawable(this.getAssets(), "lsconnect/auth/imgs/InforLogoSplashiPhone.png", 0, 0);
		((ImageView) findViewById(R.id.inforLogo)).setImageDrawable(d);
		
		progBar = (ProgressBar) findViewById(R.id.loginNetworkSpinner);
		progBar.setVisibility(View.GONE);
		
		EditText textEdit = (EditText) findViewById(R.id.userNameInput);
		textEdit.setText(userName);
		Button profButton = (Button)findViewById(R.id.profileButton);
		// The button label is formatted with the profile name; when the context has timed out it
		// is replaced by the logout label.
		profButton.setText(getString(R.string.changeProfile, profileName));
		if (timedout) {
			textEdit.setEnabled(false);
			profButton.setText(getString(R.string.timedoutLogout, profileName));
		}
		
		EditText passwordText = (EditText)findViewById(R.id.passwordInput);
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    public boolean onEditorAction(TextView v, int actionId,  KeyEvent event) {
		        boolean handled = false;
		        // Pressing done on the password keyboard clears focus and starts the same login as
		        // the login button, and reports the action as handled.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	v.clearFocus();
		        	onLogin(v);
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		boolean disableSplash = getIntent().getBooleanExtra("disableSplash", false);
		// Because of short-circuit evaluation, the authenticator call runs only when disableSplash
		// is false; the logo layout is hidden if any of the three conditions holds, otherwise it
		// fades out after the slide-up.
		if (disableSplash || !ClientAuthenticator.getInstance().isAppWakenUpFirstTimeAndReset() || timedout)
			// hide the layout
			findViewById(R.id.logoLayout).setVisibility(View.GONE);
		
		animateSlidingUp(this, findViewById(R.id.passwordLoginLayout32));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back does not simply close this screen: it starts the login home activity's class
			// with CLEAR_TOP and an ACTION_FINISH extra, and returns true so the default back
			// handling is skipped.
			Class c = AbstractLoginHomeActivity.getLoginHomeActivity().getClass();
			Intent intent = new Intent(this.getApplicationContext(), c);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("INTENT_ACTION", "ACTION_FINISH");
			startActivity(intent);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Each time the window regains focus, the buttons disabled by onLogin or onChangeProfile
		// are enabled again and the spinner is hidden.
		if (hasFocus) {
			((LsButton) findViewById(R.id.loginButton)).enable();
			((Button)findViewById(R.id.profileButton)).setEnabled(true);
			progBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resolves the login state from the ClientSecurityContext of the endpoint passed in the intent,
	 * filling in missing values from the selected profile info.
	 */
	private void initLogin() {
		ClientSecurityContext secCxt = null;
		String endpoint = getIntent().getStringExtra("endpoint");
		if (!CommonsUtil.isEmptyString(endpoint)) {
    		// The resolved context is used without a null check, and its timeout state, display
    		// user name and profile name take priority over the profile info read below.
    		secCxt = ClientSecurityCxtRegistry.getInstance().resolveContext(endpoint, null);
			secCxt.setEndpoint(endpoint);
    		timedout = secCxt.isTimedout();
    		userName = secCxt.getDisplayUserName();
    		profileName = secCxt.getProfileName();
    		this.endpoint = endpoint;
		}
		
		// A profile name in the intent overrides the one from the context and is copied into that
		// context.
		String initProfName = getIntent().getStringExtra("profileName");
		if (!CommonsUtil.isEmptyString(initProfName)) {
			profileName = initProfName;
			if (secCxt != null)
				secCxt.setProfileName(profileName);
		}
		// Falls back to the selected context info; these values only fill fields that are still
		// empty, and timedout is taken from them only when no context was resolved, being true
		// when "isTimedout" is "true" or "status" is "TIMED_OUT".
		Map<String, String> profileInfo = LsconnectTaskHelper.getSelectedProfileInfo(this);
		if (profileInfo == null) {
			profileInfo = LsconnectTaskHelper.getSelectedCxtInfo();
		}
		if (profileInfo != null) {
			if (secCxt == null)
				timedout = "true".equals(profileInfo.get("isTimedout")) || "TIMED_OUT".equals(profileInfo.get("status"));
			if (CommonsUtil.isEmptyString(this.endpoint))
				this.endpoint = profileInfo.get("endpoint");
			if (CommonsUtil.isEmptyString(userName))
				userName = profileInfo.get("userName");
			if (CommonsUtil.isEmptyString(profileName))
				profileName = profileInfo.get("profileName");
		}
	}
	
    /**
     * Disables the tapped button and marks the context's last action as a cancelled sign-in, then
     * either slides this screen away, logs out when timed out, or opens the profile list.
     */
    public void onChangeProfile(View v) {
    	((Button) v).setEnabled(false);
    	String endpoint = this.endpoint;
		ClientSecurityContext cxt = ClientSecurityCxtRegistry.getInstance().resolveContext(endpoint, null);
		cxt.setLastAction("cancel_sign_in");
    	if ("ProfileListActivity".equals(srcActivity))
    		animateSlidingDownAndFinish(this, findViewById(R.id.passwordLoginLayout32), null);
    	else {
	    	if (initial) {
	    		animateSlidingDownAndFinish(this, findViewById(R.id.passwordLoginLayout32), null);
	       	}
	    	else if (timedout) {
	    		ClientAuthenticator.getInstance().logout(this);
	    	}
	    	else {
				Context appCxt = this.getApplicationContext();
					
				// The profile list opens without animation and this screen finishes one second
				// later on the view's handler.
				Intent intent = new Intent(appCxt, ProfileListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				// post a runnable of 1 sec for finish of this activity
				v.postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 1000);
	    	}
    	}
    }
    
    /**
     * The buttons are disabled through runOnUiThread before the credentials are read; with an
     * empty field only an alert is shown, and the buttons stay disabled until the window regains
     * focus.
     */
    public void onLogin(View v) {
    	final PasswordLoginActivity activity = this;
    	
    	runOnUiThread(new Runnable() {
			public void run() {
				((Button)activity.findViewById(R.id.profileButton)).setEnabled(false);
		    	((LsButton)activity.findViewById(R.id.loginButton)).disable();
			}
    	});
    	Editable userName = ((EditText)findViewById(R.id.userNameInput)).getText();
    	Editable password = ((EditText)findViewById(R.id.passwordInput)).getText();

    	if (CommonsUtil.isEmptyString(userName) ||
    		CommonsUtil.isEmptyString(password)) {
    		LsconnectTaskHelper.alert(LsResponse.AuthResponseStatus.EMPTY_CREDENTIAL.toString(), this, false);
    	}
    	else {
	    	progBar.setVisibility(View.VISIBLE);
	    	CommandExecutor.getInstance().submit(new CommandExecutor.UserTriggeredCommand() {
				public void execute() {
	    			activity.onLoginInternal();
				}
	    	});
    	}
    }

    /**
     * Reads the fields again, selects the endpoint's profile before logging in, and trims both the
     * user name and the password before passing them to passwordLogin.
     */
    protected void onLoginInternal() {
		final String endpoint = this.endpoint;
    	Editable userName = ((EditText)findViewById(R.id.userNameInput)).getText();
    	Editable password = ((EditText)findViewById(R.id.passwordInput)).getText();
    	LsconnectTaskHelper.selectProfile(endpoint, this.getApplicationContext());
    	final LsResponse response = LsconnectTaskHelper.passwordLogin(userName.toString().trim(), password.toString().trim(), endpoint, this);
    	
    	// The response is handed to onPostLogin on the UI thread, since it changes views and
    	// starts animations.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			onPostLogin(response, endpoint);
    		}
    	});
    }
    
    protected void onPostLogin(LsResponse response, final String endpoint) {
    	if (response.isSuccess()) {
    		// finish the backing activity when signing in initially, or into the app from the profile list
    		final String signinDest = AppConfigUtil.getSigninDestination();
    		// Since && binds tighter than ||, the backing activity is finished when initial is
    		// true, or when the screen came from the profile list and the sign-in destination is
    		// "app".
    		if (this.initial || "ProfileListActivity".equals(this.srcActivity) && "app".equals(signinDest)) {
    			final Activity backingAct = GraphicsUtil.getBackingActivity();
    			if (backingAct != null && !backingAct.isFinishing()) {
    				backingAct.finish();
    			}
    		}
    		final PasswordLoginActivity activity = this;
    		// Passed to animateSlidingDownAndFinish, so it runs only after the slide-down has
    		// ended and finish has been called.
    		Runnable r = new Runnable() {
    			public void run() {
    				// The post-login steps run only when the authenticator is initialized. If the
    				// context handles the triggering request itself, no further callback fires; its
    				// reply goes to the login home, as this screen is finishing.
    				if (ClientAuthenticator.isInitialized()) {
	    				ClientSecurityContext cxt = ClientSecurityCxtRegistry.getInstance().resolveContext(endpoint, null);
	    				if (!cxt.handleTriggeringRequest(AbstractLoginHomeActivity.getLoginHomeActivity())) {
		    				ClientAuthenticator authenticator = ClientAuthenticator.getInstance();
		    				// Native clients only get wasAuthenticated on the authenticator's
		    				// callback, and only when one is set.
		    				if (authenticator.isNativeClient()) {
		    					ClientSecurityCallback callback = authenticator.getCallback();
		    					if (callback != null)
		    						callback.wasAuthenticated();
		    				}
		    				else if (!"ProfileListActivity".equals(activity.srcActivity) || "app".equals(signinDest)) {
			    				// A pending transaction request gets an auth status event instead
			    				// of the usual callback.
			    				if (cxt.isPendingTrxRequest()) {
			    					LsconnectTaskHelper.triggerAuthStatusEvent();
			    				}
			    				else {
				    				LsconnectTaskHelper.triggerCallback();
		    					}
		    				}
	    				}
    				}
    			}
    		};
    		animateSlidingDownAndFinish(this, findViewById(R.id.passwordLoginLayout32), r);
    	}
    	else {
    		// The server is marked on by default and off when the HTTP status is 400 or above or
    		// -1; a 503 gives APPSERVER_OFF, while a 200 with rejected credentials keeps
    		// APPSERVER_ON.
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("appServerStatus", LsResponse.AuthResponseStatus.APPSERVER_ON.toString());
    		if (response.httpStatusCode >= 400 || response.httpStatusCode == -1) {
    			map.put("appServerStatus", LsResponse.AuthResponseStatus.APPSERVER_OFF.toString());
    		}
	    	// The status is written for this endpoint before the alert for the response's auth
	    	// status is shown.
	    	RemoteConfigAwareProfileProvider.getInstance().syncWriteItem(endpoint, map);
    		LsResponse.AuthResponseStatus status = response.getAuthStatus();
    		LsconnectTaskHelper.alert(status.toString(), this, false);
    	}
    }
    
	/**
	 * Reads the visible display frame from the decor view; runs before setContentView, and startY
	 * depends on the frame height it reads.
	 */
	private void determinePositions() {
		Window window = this.getWindow();
		rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		startY = rect.height();
		endY = 0;
	}

	/**
	 * Fades the view from opaque to transparent; fillAfter keeps it transparent and the end
	 * listener sets it to GONE so it no longer takes up layout space.
	 */
	private static void animateLogoDissolving(Activity act, final View v) {
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(transitionDuration);
		alpha.setFillAfter(true);
		alpha.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
				// nothing to do
			}

			public void onAnimationStart(Animation animation) {
				// nothing to do
			}

		});
		v.startAnimation(alpha);
	}

	/**
	 * Slides the view from startY up to endY; the start listener reports the activity as started,
	 * and the end listener releases the logout lock and fades the logo 500 milliseconds later if
	 * it is still visible.
	 */
	private static void animateSlidingUp(final PasswordLoginActivity act, final View view) {
		act.runOnUiThread(new Runnable() {

			public void run() {
				TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, act.startY, act.endY);
				translate.setFillAfter(true);
				translate.setDuration(transitionDuration);
				translate.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						LsconnectTaskHelper.releaseLogoutLock();
						final View v = act.findViewById(R.id.logoLayout);
						if (v.getVisibility() != View.GONE) {
							view.postDelayed(new Runnable() {

								public void run() {
									// The logo view is looked up again when the delayed runnable
									// fires rather than reusing the one checked earlier.
									View view = act.findViewById(R.id.logoLayout);
									animateLogoDissolving(act, view);
								}
							}, 500);
						}
					}

					public void onAnimationRepeat(Animation animation) {
						// nothing to do
					}

					public void onAnimationStart(Animation animation) {
						LsconnectTaskHelper.activityStarted();
					}

				});
				view.startAnimation(translate);
			}
		});
	}

	private static void animateSlidingDownAndFinish(final PasswordLoginActivity act, final View view, final Runnable r) {
		act.runOnUiThread(new Runnable() {

			public void run() {
				// Slides from its resting place down to startY; fillAfter keeps it off screen
				// until the activity is gone.
				TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, act.startY);
				translate.setFillAfter(true);
				translate.setDuration(transitionDuration);
				translate.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						// finish is called before r; as this listener runs on the UI thread,
						// runOnUiThread runs r at once, while the activity is already finishing.
						act.finish();
						if (r != null) {
							act.runOnUiThread(r);
						}
					}

					public void onAnimationRepeat(Animation animation) {
						// nothing to do
					}

					public void onAnimationStart(Animation animation) {
						// nothing to do
					}

				});
				view.startAnimation(translate);
			}
		});
	}

}
