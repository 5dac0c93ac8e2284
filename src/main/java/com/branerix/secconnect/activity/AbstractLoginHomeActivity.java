package com.branerix.secconnect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.ClientSecurityContextStatus;
import com.branerix.secconnect.util.AppConfigUtil;

import java.lang.ref.WeakReference;

/**
 * Base for the activity that hosts login; subclasses supply onLoginSuccess, which runs on each
 * resume while the current status is authenticated.
 */
public abstract class AbstractLoginHomeActivity extends Activity {
   

    /**
     * Weak so the static slot never keeps a destroyed activity alive; readers must handle a null
     * result.
     */
    private static WeakReference<Activity> loginActivity = null;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // implicitely call the Activity base implementation
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // An intent carrying INTENT_ACTION=ACTION_FINISH closes the activity without registering
        // it or starting authentication.
        if (intent != null && "ACTION_FINISH".equals(intent.getStringExtra("INTENT_ACTION")))
        {
            finish();
        }
        else {
            // Only a live, non-finishing instance is published as the login home.
            loginActivity = new WeakReference<Activity>(this);
            ClientAuthenticator clientAuth = ClientAuthenticator.getInstance();
            clientAuth.initAssertForAuth(getApplication(), null);
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // implicitely call the Activity base implementation
        super.onResume();
        
        Intent intent = getIntent();
        // The same finish request is checked again here, so a resumed instance with that intent
        // closes instead of reporting login success.
        if (intent != null && "ACTION_FINISH".equals(intent.getStringExtra("INTENT_ACTION")))
        {
            finish();
        }
        else {
            ClientAuthenticator clientAuth = ClientAuthenticator.getInstance();
            ClientSecurityContextStatus status = clientAuth.getCurrentStatus();
            if (status.isAuthenticated) {
                onLoginSuccess();
            }
        }
    }

    protected abstract void onLoginSuccess();    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {      
        // The authenticator is paused before the base call, so it is told first, while the
        // activity is still in front.
        ClientAuthenticator.getInstance().onPause();
        // implicitely call the Activity base implementation
        super.onPause();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The authenticator is stopped on every destroy, including instances that finished
        // straight away in onCreate.
        ClientAuthenticator.getInstance().stop();
        // implicitely call the Activity base implementation
        super.onDestroy();
    }

    /**
     * Handles finish and logout requests delivered to the running instance.
     * On logout the configured sign-out destination (profile list or
     * password login) is started.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        // implicitely call the Activity base implementation
        super.onNewIntent(intent);

        // Read as onCreate reads it: the extra INTENT_ACTION holds ACTION_FINISH or ACTION_LOGOUT.
        if("ACTION_FINISH".equals(intent.getStringExtra("INTENT_ACTION"))) {
            finish(); 
        }
        else if ("ACTION_LOGOUT".equals(intent.getStringExtra("INTENT_ACTION"))) {
            String dest = AppConfigUtil.getSignoutDestination();           
            Context appcxt = getApplicationContext();
            // Any destination other than exactly "profile" falls back to password login; a null
            // destination would throw here.
            if (dest.equals("profile")) {
                Intent ent = new Intent(appcxt, ProfileListActivity.class);
                ent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(ent);
            }
            else { //default
                Intent ent = new Intent(appcxt, PasswordLoginActivity.class);
                ent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
                // Password login reached by sign-out is started with the splash turned off.
                ent.putExtra("disableSplash", true);
                startActivity(ent);
            }
        }
    }
    
    public static Activity getLoginHomeActivity() {
       return loginActivity != null ?  loginActivity.get() : null;
    }
    
    public static void setLoginHomeActivity(Activity act) {
        loginActivity = new WeakReference<Activity>(act);
     }
    

}
