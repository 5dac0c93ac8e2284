package org.apache.cordova;

/**
 * Stand-in for Cordova's web view, the host of hybrid apps. Cordova is not served here; the
 * library only hands it a "javascript:" url to load.
 */
public interface CordovaWebView {

    /**
     * Cordova's real CordovaWebView declares many more methods than this one.
     */
    void loadUrl(String url);
}
