/*
 * Localizes UI text. resolveString maps response-status names to Android string resources,
 * resolveLocale picks a locale for an endpoint, and loadPage fills %{key}% placeholders in an HTML
 * asset from a JSON property file under lsconnect/i18n. Substituted pages are cached in a static
 * map keyed "locale-path", and initCache warms that cache for the device locale. Later loadPage
 * calls for the same key append the cached copy without reading any assets.
 */
package com.branerix.secconnect.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.branerix.secconnect.R;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleUtil {
	
	/**
	 * Keyed by locale, a hyphen, then the asset path; entries are never removed.
	 */
	private static final Map<String, StringBuilder> htmlCache = new HashMap<String, StringBuilder>();
	
	private static final String APP_DEFAULT_PROP_FILE = "en.properties";
	
	private final static String PROPERTY_PATH = "lsconnect/i18n";
	
	private static boolean initiated = false;
	
	public static String resolveString(Context act, String key) {
		
		if (CommonsUtil.isEmptyString(key)) {
			return "";
		}
		
		// Status names map to resource strings, and NO_STATUS shares the GENERAL_FAILURE text. Any
		// other key is returned unchanged as display text.
		if (key.equals(LsResponse.AuthResponseStatus.INVALID_URL.toString())) {
			key = act.getString(R.string.INVALID_URL);
		} else if (key.equals(LsResponse.AuthResponseStatus.GENERAL_FAILURE.toString())) {
			key = act.getString(R.string.GENERAL_FAILURE);
		} else if (key.equals(LsResponse.AuthResponseStatus.NETWORK_FAILURE.toString())) {
			key = act.getString(R.string.NETWORK_FAILURE);
		} else if (key.equals(LsResponse.AuthResponseStatus.NETWORK_TIMEOUT.toString())) {
			key = act.getString(R.string.NETWORK_TIMEOUT);
		} else if (key.equals(LsResponse.AuthResponseStatus.HOST_NOT_REACHABLE.toString())) {
			key = act.getString(R.string.HOST_NOT_REACHABLE);
		} else if (key.equals(LsResponse.AuthResponseStatus.AUTH_STILL_PROCESSING.toString())) {
			key = act.getString(R.string.AUTH_STILL_PROCESSING);
		} else if (key.equals(LsResponse.AuthResponseStatus.INVALID_CREDENTIAL.toString())) {
			key = act.getString(R.string.INVALID_CREDENTIAL);
		} else if (key.equals(LsResponse.AuthResponseStatus.PROFILE_CREATE_FAILED.toString())) {
			key = act.getString(R.string.PROFILE_CREATE_FAILED);
		} else if (key.equals(LsResponse.AuthResponseStatus.NO_STATUS.toString())) {
			key = act.getString(R.string.GENERAL_FAILURE);
		} else if (key.equals(LsResponse.AuthResponseStatus.REMOTE_CONFIG_UNAVAILABLE.toString())) {
			key = act.getString(R.string.REMOTE_CONFIG_UNAVAILABLE);
		} else if (key.equals(LsResponse.AuthResponseStatus.EMPTY_CREDENTIAL.toString())) {
			key = act.getString(R.string.EMPTY_CREDENTIAL);
		}
		
		return key;
	}
	
	public static void initCache(AssetManager mgr) {
		
		if (!initiated) {
			String filePaths[] = {
					"lsconnect/auth/profileList.html" 
			};
			
			StringBuilder str = new StringBuilder();
			// The device default locale, which resolveLocale also uses for an empty endpoint.
			String locale = Locale.getDefault().toString();
			for (String path: filePaths) {
				try {
					// loadPage appends into the reused builder and caches the page itself, so the
					// copy put here stores the same text again. The builder is then emptied for
					// the next path, and an IOException skips that page.
					LocaleUtil.loadPage(str, mgr, path, locale);
					LocaleUtil.htmlCache.put(locale + "-"+ path, new StringBuilder(str));
					str.delete(0, str.length());
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Resolve language according to endpoint.
	 * @param endpoint the configured app endpoint.
	 * @return resolved locale.
	 */
	public static String resolveLocale(String endpoint) {
		String locale = null;
		if (CommonsUtil.isEmptyString(endpoint)) {
			locale = Locale.getDefault().toString();
		} else {
			// get locale information from server
			final RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
			// With an endpoint, the provider's locale for it is used, and a blank answer falls
			// back to the device default.
			locale = provider.getLocale(endpoint);
			
			// still empty locale, use default locale
			if (CommonsUtil.isEmptyString(locale)) {
				locale = Locale.getDefault().toString();
			}
		}
		
		return locale;
	}
 		
	public static void loadPage(StringBuilder container, AssetManager mgr, String filePath, String locale) throws IOException {
		
		// A cache hit appends the stored text and skips every asset read.
		StringBuilder str = htmlCache.get(locale + "-" + filePath);
		if (str != null) {
			container.append(str.toString());
			return;
		} 
		
		str = new StringBuilder();
		
		//Load the file first
		CommonsUtil.loadAsset(str, mgr, filePath);
		
		String[] names = mgr.list(PROPERTY_PATH);
		// With no property files or no locale, container gets the raw page.
		if (names == null || names.length == 0) {
			container.append(str);
			return;
		}
		
		if (CommonsUtil.isEmptyString(locale)) {
			container.append(str);
			return;
		}
		
		String targetMatch = null;
		String similarMatch = null;
		String match = locale + ".properties";
		
		for (String name : names) {
			

			// An exact file name, matched ignoring case, ends the search at once.
			if (name.equalsIgnoreCase(match)) {
				targetMatch = name;
				break;
			} 
			
			
			//Match with zh.properties if no zh_CN.properties or zh_CH.properties found
			boolean prefixMatches = true;
			int len = locale.length();
			// Compares characters up to the file name's '.'. With locale "zh_CN", "zh.properties"
			// matches on 'z' and 'h', then stops at '.', while "zh_TW.properties" fails at 'T'.
			// The comparison is case-sensitive, and the last match in listing order wins.
			for (int i = 0; i < len && prefixMatches; i++) {
				char c = name.charAt(i);
				if (c == '.') {
					break;
				}
				
				if (c == locale.charAt(i)) {
					prefixMatches = true;
				} else {
					prefixMatches = false;
				}
			}
			
			if (prefixMatches) {
				similarMatch = name;
			}
			
		}
		
		if (CommonsUtil.isEmptyString(targetMatch)) {
			targetMatch = similarMatch;
		}
		// With no match at all, en.properties is used.
		if (CommonsUtil.isEmptyString(targetMatch)) {
			targetMatch = APP_DEFAULT_PROP_FILE;
		}
					
		StringBuilder builder = new StringBuilder();

		int size = str.length();
		char[] stack = new char[] {0,0,0,0};
		int stackSize = 0;
		
		//Load the localized attribute values
		StringBuilder propBuilder = new StringBuilder();
		// The property file is parsed as a JSON object, not as key=value lines.
		CommonsUtil.loadAsset(propBuilder, mgr, PROPERTY_PATH + "/" + targetMatch);
		
		JSONObject attrsObj;
		try {
			attrsObj = new JSONObject(propBuilder.toString());
		} catch (JSONException e) {
			// Invalid property JSON gives container the raw page.
			container.append(str);
			return;
		}
		propBuilder.delete(0, propBuilder.length());
		
		int start = container.length();
		for (int i = 0; i < size; i++) {
			char c = str.charAt(i);
			
			// Example with {"greet":"Hello"}: "Hi %{greet}% 5%" becomes "Hi Hello 5%". The '{'
			// after '%' is skipped by i++, and a '%' not followed by '{' is copied as it is.
			if ('%' == c && stackSize == 0) {
				if (i + 1 < size && str.charAt(i + 1) == '{') {
					stack[0] = '%';
					stack[1] = '{';
					stackSize = 2;
					i++;
				} else {
					container.append(c);
					continue;
				}				
				
			} else if ((stackSize == 2) && c != '}') {
				builder.append(c);
			} else if ((stackSize == 2) && c == '}') {
				if (i + 1 < size && str.charAt(i + 1) == '%') {
					try {
						// A key with a blank value prints the key itself. A missing key throws and
						// prints nothing. Either way, i++ skips the closing '%'.
						String s = attrsObj.getString(builder.toString());
						
						if (CommonsUtil.isEmptyString(s)) {
							s = builder.toString();
						}
						builder.delete(0, builder.length());
						
						container.append(s);
						i++;
					} catch (JSONException e) {
						builder.delete(0, builder.length());
						i++;
					}
				} else {
					// A '}' not followed by '%' emits the raw text, from the opening marker on.
					container.append(stack, 0, stackSize);
					if (builder.length() > 0) {
						container.append(builder);
						builder.delete(0, builder.length());
					}
					container.append(c);
				}
				stackSize = 0;
			} else {
				container.append(c);
			}
		}
		
		// The text of a placeholder still open at the end is kept, without its "%{" marker.
		if (builder.length() > 0) {
			container.append(builder);
		}
		
		// Caches a copy of the page text alone, so the caller's own text stays out of the cache.
		htmlCache.put(locale + "-" + filePath, new StringBuilder(container.substring(start)));
	}
	
}
