/*
 * Shows an in-app information page. onCreate builds a title-less layout and a done button, then
 * populateWebview loads an HTML asset whose path comes from AppConfigUtil and renders it in a
 * WebView with JavaScript enabled. onDone, wired to the button, closes the screen.
 */
package com.branerix.secconnect.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.branerix.secconnect.LsButton;
import com.branerix.secconnect.R;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.CommonsUtil;

import java.io.IOException;

public class AppInfoActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appinfo);
        LsButton b = (LsButton) findViewById(R.id.appInfoBackButton);
        b.init("lsconnect/auth/imgs/btn_done.png");
        populateWebview();
    }

    public void onDone(View v) {
        this.finish(); 
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void populateWebview() {
        WebView wv = (WebView) findViewById(R.id.appInfoWebview);
        wv.setFocusable(true);
        wv.setClickable(true);
        wv.requestFocusFromTouch();
        wv.setInitialScale(0);
        wv.setVerticalScrollBarEnabled(false);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // These two file-URL access settings only exist from API level 16 (Jelly Bean), so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setAllowFileAccessFromFileURLs(true);
        }

        String path = AppConfigUtil.getAppInfoPath();
        // With no configured path nothing is loaded and the WebView stays blank.
        if (!CommonsUtil.isEmptyString(path)) {
            StringBuilder contents = new StringBuilder();
            try {
                CommonsUtil.loadAsset(contents, getAssets(), path);
            } catch (IOException e) {
                // SUPPRESS CHECKSTYLE EmptyBlock
            }
            // Relative references in the page resolve against the www folder of the assets; the
            // page is whatever text loadAsset appended to contents.
            wv.loadDataWithBaseURL("file:///android_asset/www/", contents.toString(), "text/html", "utf-8", null);
        }
    }
}
