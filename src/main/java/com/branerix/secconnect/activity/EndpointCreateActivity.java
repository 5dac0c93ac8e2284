/*
 * Screen that creates a server profile from a name, host and port. The form slides up when
 * created. Saving hands validation and profile creation to CommandExecutor, then returns to the UI
 * thread in postSave. For a later profile it records the new endpoint and slides the form away.
 * For the first profile (the "initial" extra) it checks on a worker thread whether the server's
 * remote config names an IdP SSO URL, then starts either the web-view login or the password login.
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
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.ClientSecurityContext;
import com.branerix.secconnect.ClientSecurityCxtRegistry;
import com.branerix.secconnect.CommandExecutor;
import com.branerix.secconnect.LsButton;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.R;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.GraphicsUtil;
import com.branerix.secconnect.util.LocaleUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EndpointCreateActivity extends Activity {
    protected ProgressDialog progressDialog = null;
    /**
     * Duration in milliseconds shared by every slide and fade animation in this class.
     */
    private static final int transitionDuration = 300;
    /**
     * True for the first profile. It hides both cancel buttons and sends postSave into the login
     * branch instead of the slide-away branch.
     */
    protected boolean initial = false;
    /**
     * startY is the visible frame height, so the form starts fully below the screen and slides
     * back there when closing; endY 0 is its resting offset.
     */
    protected int startY;
    protected int endY;
    protected Rect rect = null;
    /**
     * Set in onSaveInternal from LsconnectTaskHelper.getUrlString("host:port"). Read later by
     * postSave, isClaimBased, getUrlFromEndpoint and the login intents.
     */
    protected String endpoint = null;
    protected String profileName = null;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if this is the first profile creation
        initial = getIntent().getBooleanExtra("initial", false);
        // Must run before the drawables below are built, because the body background is sized to
        // rect.
        determinePositions();
        String bodyBackgroundImg = "lsconnect/auth/imgs/bg_white.png";
        String navBarImg = "lsconnect/auth/imgs/nav_bar.png";
        setContentView(R.layout.profile_creation_3_2);
        Drawable d = GraphicsUtil.createBitmapDrawable(this.getAssets(), bodyBackgroundImg, rect.width(), rect.height());
        View v = findViewById(R.id.profileBody);
        v.setBackgroundDrawable(d);
        d = GraphicsUtil.createBitmapDrawable(this.getAssets(), navBarImg, 0, 0);
        v = findViewById(R.id.profileHeader);
        v.setBackgroundDrawable(d);
        d = GraphicsUtil.createBitmapDrawable(getAssets(), "lsconnect/auth/imgs/InforLogoSplashiPhone.png", 0, 0);
        ImageView img = (ImageView) findViewById(R.id.inforLogo);
        img.setImageDrawable(d);
        LsButton b = (LsButton) findViewById(R.id.profileCancelButton);
        b.init("lsconnect/auth/imgs/delete.png");

        // The first profile cannot be cancelled, so both cancel buttons are hidden.
        if (initial) {
            b.setVisibility(View.GONE);
        }

        b = (LsButton) findViewById(R.id.profileCancelButton1);
        b.setLSButtonEffectEnabled(false);
        if (initial) {
            b.setVisibility(View.GONE);
        }

        final EndpointCreateActivity activity = this;
        b = (LsButton) findViewById(R.id.appInfoButton);
        b.init("lsconnect/auth/imgs/info-icon.png", 22, 22);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Context appCxt = activity.getApplicationContext();
                Intent intent = new Intent(appCxt, AppInfoActivity.class);
                activity.startActivity(intent);
            }

        });

        EditText text = (EditText) findViewById(R.id.profileNameInput);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        text = (EditText) findViewById(R.id.serverNameInput);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        text = (EditText) findViewById(R.id.serverPortInput);
        // Pressing Done on the port field saves the same way the save button does. Because the
        // TextView is not an LsButton, onSave leaves the buttons enabled in that case.
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId== EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    onSave (v);
                    return true;
                }
                return false;
            }
        });
        
        // hide the logo layout unless this is the first wake-up and not opened from the profile list
        if ( (!ClientAuthenticator.getInstance().isAppWakenUpFirstTimeAndReset()) || 
                getIntent().getBooleanExtra("fromListProfile", false)){
            // When the logo is hidden here, the slide-up end listener skips the logo fade.
            findViewById(R.id.logoLayout).setVisibility(View.GONE);
        }

        animateSlidingUp(this, findViewById(R.id.createProfileLayout32));
    }

    private void determinePositions() {
        Window window = getWindow();
        rect = new Rect();
        // getWindowVisibleDisplayFrame gives the area not covered by system decorations such as
        // the status bar. Its height becomes the off-screen start offset.
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        startY = rect.height();
        endY = 0;
    }

    /**
     * Shared entry for the save button and the keyboard Done action. Only a button press disables
     * the save button and both cancel buttons; onWindowFocusChanged enables them again. The real
     * work runs through CommandExecutor as a user-triggered command.
     */
    public void onSave(final View v) {
        if (v instanceof LsButton) {
            v.setClickable(false);
            ((LsButton) findViewById(R.id.profileCancelButton)).disable();
            ((LsButton) findViewById(R.id.profileCancelButton1)).disable();
        }

        final EndpointCreateActivity activity = this;
        CommandExecutor.getInstance().submit(new CommandExecutor.UserTriggeredCommand() {
            @Override
            public void execute() {
                activity.onSaveInternal(v);
            }
        });
    }

    protected void onSaveInternal(View v) {
        Editable profileName = ((EditText) findViewById(R.id.profileNameInput)).getText();
        Editable serverName = ((EditText) findViewById(R.id.serverNameInput)).getText();

        Editable portNumber = ((EditText) findViewById(R.id.serverPortInput)).getText();
        String locale = LocaleUtil.resolveLocale(null);

        final String hostUrl = serverName.toString().trim();
        String portStr = portNumber.toString().trim();

        if (CommonsUtil.isEmptyString(hostUrl)) {
            LsconnectTaskHelper.alert(LsResponse.AuthResponseStatus.PROFILE_CREATE_FAILED.toString(), this, false);
        } else {
            if (CommonsUtil.isEmptyString(portStr)) {
                portStr =  "80";
            }
            // A null result means CommonsUtil.getUrl rejected the host and port combination.
            URL url = isValidHttpUrl(hostUrl, portStr);
            if (url == null) {
                LsconnectTaskHelper.alert(LsResponse.AuthResponseStatus.INVALID_URL.toString(), this, false);
            } else {
                endpoint = LsconnectTaskHelper.getUrlString(hostUrl + ":" + portStr);
                this.profileName = profileName.toString();
                final LsResponse resp = LsconnectTaskHelper.createProfile(initial, endpoint, "true", this.profileName,
                        locale, this.getApplicationContext());
                final EndpointCreateActivity activity = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.postSave(resp, activity);
                    }
                });
            }
        }
    }

    /**
     * Returns the parsed URL, or null when CommonsUtil.getUrl throws MalformedURLException, so
     * callers test for null instead of catching.
     */
    private URL isValidHttpUrl(String host, String port) {
        URL url = null;
        try {
            url = CommonsUtil.getUrl(String.format("http://%s:%s", host, port));
        } catch (MalformedURLException ex) {
        }
        return url;
    }

    /**
     * Runs on the UI thread. A failed response shows its auth status as an alert and leaves the
     * form open for correction. For a later profile, success passes the endpoint to the profile
     * provider and slides the form away, which finishes the activity.
     */
    protected void postSave(LsResponse resp, EndpointCreateActivity act) {
        if (!resp.isSuccess()) {
            LsconnectTaskHelper.alert(resp.getAuthStatus().toString(), act, false);
        } else {
            if (!act.initial) {
                RemoteConfigAwareProfileProvider.getInstance().setNewEndpoint(endpoint);
                animateSlidingDownAndFinish(act, act.findViewById(R.id.createProfileLayout32));
            } else {
                // The login to start depends on the remote config, so it is chosen off the UI
                // thread.
                CommandExecutor.getInstance().submit(new CommandExecutor.UserTriggeredCommand() {
                    @Override
                    public void execute() {
                        act.triggerLoginForInitial();
                    }
                });
            }
        }
    }

    /**
     * Runs on the executor thread. Both branches register this activity with
     * GraphicsUtil.setBackingActivity and pass initial, endpoint and profileName. The claim-based
     * branch starts the web-view login for a result, with request code 2 and a URL built from the
     * endpoint. The other branch starts the password login without animation.
     */
    private void triggerLoginForInitial() {
        // determine which activity to start
        if (isClaimBased(endpoint)) {
            String url = getUrlFromEndpoint(endpoint);
            GraphicsUtil.setBackingActivity(this);
            Intent intent = new Intent(this, LaunchWVActivity.class);
            intent.putExtra("loginURL", url);
            intent.putExtra("initial", true);
            intent.putExtra("endpoint", endpoint);
            intent.putExtra("profileName", profileName);
            startActivityForResult(intent, 2);
        } else {
            GraphicsUtil.setBackingActivity(this);
            Intent intent = new Intent(getApplicationContext(), PasswordLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("initial", true);
            intent.putExtra("endpoint", endpoint);
            intent.putExtra("profileName", profileName);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Restores the buttons that onSave disabled whenever the window regains focus, for example on
     * returning from a screen this activity started.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            LsButton b = (LsButton) findViewById(R.id.saveProfileButton);
            b.setClickable(true);
            b = (LsButton) findViewById(R.id.profileCancelButton);
            b.enable();
            b = (LsButton) findViewById(R.id.profileCancelButton1);
            b.enable();
        }
    }

    /**
     * Back does not simply close this screen. It brings the login home activity's class to the
     * front with CLEAR_TOP and ACTION_FINISH, and that activity's onCreate or onNewIntent responds
     * by finishing. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Class<?> homeActivity = AbstractLoginHomeActivity.getLoginHomeActivity().getClass();
            Intent intent = new Intent(getApplicationContext(), homeActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);       
            intent.putExtra("INTENT_ACTION",
                    "ACTION_FINISH");
            startActivity(intent);
            break;

        default:
            consumed = super.onKeyDown(keyCode, event);
            break;
        }
        return consumed;
    }

    /**
     * Disables the pressed view so a second tap cannot start another slide-out.
     */
    public void onCancel(View v) {
        v.setClickable(false);
        animateSlidingDownAndFinish(this, findViewById(R.id.createProfileLayout32));
    }

    /**
     * Fades the logo from opaque to transparent. fillAfter keeps it invisible until the end
     * listener removes it from the layout with GONE.
     */
    private static void animateLogoDissolving(Activity act, final View v) {
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(transitionDuration);
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        v.startAnimation(alpha);
    }

    /**
     * Slides the form from startY up to endY. It calls LsconnectTaskHelper.activityStarted when
     * the slide starts and releaseLogoutLock when it ends. If the logo is still shown at the end,
     * the logo fade starts 500 ms later.
     */
    private static void animateSlidingUp(final EndpointCreateActivity act, final View view) {

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation translate = new TranslateAnimation(0, 0, act.startY, act.endY);
                translate.setDuration(transitionDuration);
                translate.setFillAfter(true);

                translate.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        LsconnectTaskHelper.releaseLogoutLock();
                        View v = act.findViewById(R.id.logoLayout);
                        if (v.getVisibility() != View.GONE) {
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    View view = act.findViewById(R.id.logoLayout);
                                    animateLogoDissolving(act, view);
                                }
                            }, 500);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        LsconnectTaskHelper.activityStarted();
                    }
                });
                view.startAnimation(translate);
            }
        });

    }

    /**
     * Slides the form from rest down to startY. The activity finishes only in the end listener, so
     * the form visibly leaves before the screen closes. runOnUiThread lets any thread call this.
     */
    protected static void animateSlidingDownAndFinish(final EndpointCreateActivity act, final View view) {

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation translate = new TranslateAnimation(0, 0, 0, act.startY);
                translate.setFillAfter(true);
                translate.setDuration(transitionDuration);

                translate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        act.finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                view.startAnimation(translate);
            }
        });

    }

    /**
     * Runs off the UI thread because it fetches remote config. It resolves the security context
     * for the endpoint field, refreshes it with the stored profile map, and fetches the remote
     * config. The result is true only when the HTTP status is 200 and idp_service_ssourl is
     * non-empty. With no context, or any other status, the map stays empty and the result is
     * false.
     */
    public boolean isClaimBased(String url) {
        boolean isClaims = false;
        ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
        ClientSecurityContext cxt = reg.resolveContext(this.endpoint, null);
        if (cxt != null) {
            Map<String, String> map = LsconnectTaskHelper.getProfile(this.endpoint, this);
            cxt.updateProfileMap(map);
            LsResponse resp = ClientSecurityContext.fetchRemote(this.endpoint);
            Map<String, String> resultMap = new HashMap<String, String>();
            if (resp.httpStatusCode == HttpURLConnection.HTTP_OK) {
                resultMap = ClientSecurityContext.toConfig(resp);
            }
            String idpssoUrl = resultMap.get("idp_service_ssourl");
            if ((idpssoUrl != null) && (!idpssoUrl.equals(""))) {
                isClaims = true;
            }
        }
        return isClaims;
    }

    private String getUrlFromEndpoint(String endpoint) {
        String url = null;
        int indCol = endpoint.indexOf(":");
        if (indCol >= 0) {
            String port = endpoint.substring(indCol + 1);
            String host = endpoint.substring(0, indCol);
            if ((port != null) && (!port.equalsIgnoreCase(""))) {
                // A non-numeric port makes parseInt throw NumberFormatException.
                if (Integer.parseInt(port) == 443) {
                    url = "https://" + host + "/sso/SSOServlet";
                } else {
                    // fails if host and port do not form a valid URL
                    isValidHttpUrl(host, port).toString();
                    url =  "https://" + host + ":" + port
                            + "/sso/SSOServlet";
                }
            } else {
                url = "https://" + host
                        + "/sso/SSOServlet";
            }
        }
        return url;
    }

}
