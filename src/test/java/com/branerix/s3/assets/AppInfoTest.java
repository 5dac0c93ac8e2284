/*
 * Checks the app-info screen. With no stored profile, the launcher opens the endpoint-create
 * screen. Its info button opens a page that is loaded as data into a web view, and the back button
 * finishes the info screen.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.branerix.secconnect.activity.AppInfoActivity;
import com.branerix.secconnect.activity.EndpointCreateActivity;

import org.junit.Test;

public class AppInfoTest extends AppTestBase {

    @Test
    public void infoButtonShowsTheConfiguredPageAndDoneCloses() throws Exception {
        launch();
        openNext(EndpointCreateActivity.class).findViewById(R.id.appInfoButton).performClick();
        AppInfoActivity info = openNext(AppInfoActivity.class);
        WebView page = info.findViewById(R.id.appInfoWebview);
        // The page arrives through loadDataWithBaseURL, so its HTML is read from the shadow's
        // record of the last such load.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>SecConnect</h1>"));
        info.findViewById(R.id.appInfoBackButton).performClick();
        assertTrue(info.isFinishing());
    }
}
