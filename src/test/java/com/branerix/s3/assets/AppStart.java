/*
 * Runs the app by hand against a local SsoServer and prints the last screen it reaches. The
 * launcher is built first, then each activity it starts in turn, and each gets a pass of the main
 * looper. The visible texts of the final screen, and of any dialog still showing, are printed
 * before the server stops.
 */
package com.branerix.s3.assets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branerix.stubs.SsoServer;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: the SSO stand-in on -Dsso.port (any free port by default) with the user
 * -Dsso.user / -Dsso.password, then the launcher under Robolectric, and prints the screen that
 * shows. Run: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("sso.user", USER);
        String password = System.getProperty("sso.password", PASSWORD);
        // Port 0 lets the server pick a free port. The idle timeout is 30 × 60 × 1000 = 1,800,000
        // ms, which is thirty minutes. The two false flags leave TLS and claim-based login off, in
        // the order AppTestBase.server passes them.
        SsoServer server = new SsoServer(Integer.getInteger("sso.port", 0),
                Collections.singletonMap(user, password), 30 * 60 * 1000L, false, false);
        System.out.println("SSO stand-in: " + server.baseUrl() + " (user " + user + ")");
        Activity screen = launch().get();
        Thread.sleep(500);
        // The condition holds at once, so await idles the main looper for a single 100 ms step and
        // returns.
        await(() -> true);
        Intent next;
        // Each started intent is built and set up as its own class. When none is left, screen
        // holds the last one, or the launcher if nothing was started.
        while ((next = org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            await(() -> true);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Alert:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        server.stop();
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view prints its hint in parentheses instead. Views that are neither
            // TextView nor ViewGroup print nothing, and the indent stays the same at every depth.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
