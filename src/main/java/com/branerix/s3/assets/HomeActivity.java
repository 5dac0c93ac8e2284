package com.branerix.s3.assets;

import android.widget.TextView;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.activity.AbstractLoginHomeActivity;

/**
 * The app's launcher and login home: shows who is signed in.
 */
public class HomeActivity extends AbstractLoginHomeActivity {

    /**
     * Runs once sign-in succeeds, and replaces the content with one text view greeting the
     * signed-in user.
     */
    @Override
    protected void onLoginSuccess() {
        TextView view = new TextView(this);
        view.setText(getString(R.string.hello, ClientAuthenticator.getInstance().getCurrentStatus().userName));
        setContentView(view);
    }
}
