/*
 * Reads a JSON document from the app asset www/app-config.properties into one static map, then
 * answers typed reads of single settings with fallbacks. initClientConfig must run before the
 * getters that read the map; until then those getters return their fallback, null or false, and
 * getProxyPort has no entry to unbox. The map is shared process-wide and never cleared, so a
 * second load overwrites matching keys and keeps the others.
 */
package com.branerix.secconnect.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigUtil {
	
	public static final String STYLE_VERSION = "styleVersion";
	
	private static final String TAG = "AppConfigUtil";
	
	public static final String BACKBUTTON_DISABLED = "disableLsconnectBackButton";
	
	public static final String LOGGING_ENABLED = "loggingEnabled";
	
	public static final String PROXY_IP = "proxyIP";
	
	public static final String PROXY_PORT = "proxyPort";
	
    public static final String PROFILE_LIST_BGIMAGE_PATH = "profileListBackgroundImagePath"; 
	
    private static final String DEFAULT_PROFILE_LIST_BGIMAGE_PATH = "lsconnect/auth/imgs/profileListBackgroundImage.png";
    
    public static final String SERVER_CHECK_PATTERN = "serverReachabilityContext";
    
    public static final String DEFAULT_SERVER_CHECK_PATTERN = "sso/SSOServlet?_action=PING";
    
    public static final String DEFAULT_SERVER_POLL_PATTERN = "ssoconfig/SSOCfgInfoServlet";
    
    public static final String SERVER_CHECK_FREQUENCY = "serverReachabilityFrequency";
    
    private static final int DEFAULT_SERVER_CHECK_FREQUENCY = 300;
    
    public static final String SIGNIN_DESTINATION = "signInDestination";
    
    public static final String SIGNOUT_DESTINATION = "signOutDestination";
    
    public static final String DESTINATION_APP = "app";
    
    public static final String DESTINATION_LOGIN = "login";
    
    public static final String DESTINATION_PROFILE = "profile";
    
    public static final String DESTINATION_UNKNOWN = "unknown";
        
    private static final String SEC_CONNECTIONLESS_SCREEN_DISABLED = "secConnectionlessScreenDisabled";
    
    public static final String APP_INFO_PATH = "appInfoContentPath";
        
	/**
	 * Values are Strings, except proxyPort, which is stored as an Integer; each getter casts to
	 * the matching type.
	 */
	private static Map<String, Object> clientConfig = new HashMap<String, Object>();
	
	
	public static void initClientConfig(AssetManager asset) {
		
		StringBuilder str = new StringBuilder();
		try {
            CommonsUtil.loadAsset(str, asset, "www/app-config.properties");
			
			try {
				JSONObject obj = new JSONObject(str.toString());
				
				// Every top-level key is copied. proxyPort is matched ignoring case and read with
				// getInt; all other keys are read as strings. A JSONException, such as one from a
				// non-numeric proxyPort, ends the loop and keeps the keys already copied.
				Iterator<String> iter = obj.keys();
				while (iter.hasNext()) {
					 String key = iter.next();
					 if ("proxyPort".equalsIgnoreCase(key)) {
						 clientConfig.put(key, obj.getInt(key));
					 } else {
						 clientConfig.put(key, obj.getString(key));
					 }
				}
				
			} catch(JSONException e) {
				LsconnectLog.e(TAG, e);
			}
			
		} catch (IOException e) {
			// A missing or unreadable asset is logged and leaves the map as it was.
			LsconnectLog.e(TAG, e);
		}
	}
	
	public static boolean isVersionEquals(String version) {
		
		// A missing styleVersion gives false for any argument, null included.
		String flag = (String) clientConfig.get(STYLE_VERSION);
		if (flag != null && flag.equalsIgnoreCase(version)) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isBackbuttonDisabled() {
		
		return true;
	}
	
	public static boolean isLoggingEnabled() {
		
		String flag = (String) clientConfig.get(LOGGING_ENABLED);
		// Exact, case-sensitive match, so "TRUE" or a missing key gives false.
		return "true".equals(flag);
	}
	
	public static String getProxyIP() {
		
		return (String) clientConfig.get(PROXY_IP);
	}
	
	public static int getProxyPort() {
		
		// Unboxes the Integer that initClientConfig stored, so it needs that entry to be present.
		return (Integer) clientConfig.get(PROXY_PORT);
	}
	
	public static String getProfileListBgImagePath() {
		
		String path = (String)clientConfig.get(PROFILE_LIST_BGIMAGE_PATH);
		// A null or whitespace-only value falls back to the bundled image path.
		if (CommonsUtil.isEmptyString(path)) {
			path = DEFAULT_PROFILE_LIST_BGIMAGE_PATH;
		}
		return path;
	}
	
	public static String getServerReachabilityUrlContext() {
		
		String urlPattern = (String)clientConfig.get(SERVER_CHECK_PATTERN);
		if (CommonsUtil.isEmptyString(urlPattern)) {
			// A missing or blank value falls back to DEFAULT_SERVER_POLL_PATTERN.
			urlPattern = DEFAULT_SERVER_POLL_PATTERN;
		}
		
		return urlPattern;
	}
	
	public static int getServerReachabilityFrequency() {
		
		String freq = (String)clientConfig.get(SERVER_CHECK_FREQUENCY);
		// Worked values: "45" gives 45, and "0" or "-3" gives 300. "abc" is logged and gives 300,
		// because the failed parse never assigns i.
		int i = DEFAULT_SERVER_CHECK_FREQUENCY;
		if (!CommonsUtil.isEmptyString(freq)) {
			try {
				i = Integer.parseInt(freq);
				if (i <=0) {
					i = DEFAULT_SERVER_CHECK_FREQUENCY;
				}
			} catch(NumberFormatException e) {
				LsconnectLog.e(TAG, e);
			}
		} 
		
		return i;
		
	}
	
	
	public static String getSigninDestination() {
		// The match ignores case, so "APP" returns "app" and "Profile" returns "profile". A blank
		// or missing value, or any other text including "login", returns "unknown".
		String value = (String)clientConfig.get(SIGNIN_DESTINATION);
		String s = DESTINATION_UNKNOWN;
		
		if (CommonsUtil.isEmptyString(value)) {
			s = DESTINATION_UNKNOWN;
		} else if (value.equalsIgnoreCase(DESTINATION_APP)) {
			s = DESTINATION_APP;
		} else if (value.equalsIgnoreCase(DESTINATION_PROFILE)) {
			s = DESTINATION_PROFILE;
		}
		
		return s;
	}
	
	public static String getSignoutDestination() {
		String value = (String)clientConfig.get(SIGNOUT_DESTINATION);
		String s = DESTINATION_UNKNOWN;
		
		// Mirrors getSigninDestination, but accepts login in place of app, so "app" here returns
		// "unknown".
		if (CommonsUtil.isEmptyString(value)) {
			s = DESTINATION_UNKNOWN;
		} else if (value.equalsIgnoreCase(DESTINATION_LOGIN)) {
			s = DESTINATION_LOGIN;
		} else if (value.equalsIgnoreCase(DESTINATION_PROFILE)) {
			s = DESTINATION_PROFILE;
		}
		return s;
	}
	
	public static boolean isSecConnectionlessScreenDisabled() {
		String flag = (String) clientConfig.get(SEC_CONNECTIONLESS_SCREEN_DISABLED);
		// Unlike isLoggingEnabled, this match ignores case, so "TRUE" counts as true.
		return "true".equalsIgnoreCase(flag);
	}
	
	/**
     * Get application info content path for application info screen's content;
     */
	public static String getAppInfoPath() {
		
		// Null when the key was not loaded; no default is applied.
		return (String) clientConfig.get(APP_INFO_PATH);
    }
}
