/*
 * Declares ten string constants and nothing else; as interface fields they are implicitly public
 * static final, so any class can refer to them directly or inherit them by implementing the
 * interface.
 */
package com.branerix.secconnect.provider;

public interface ConfigColumnDef {
	
	public static final String USER_NAME = "userName";
	public static final String HTTPSCHEME = "httpScheme";
	public static final String ENDPOINT = "endpoint";
	public static final String IS_SECURED = "isSecured";
	public static final String PROFILE_NAME = "profileName";
	public static final String PROFILE_SELECTED = "selected";
	public static final String PROFILE_STATUS = "status";
	public static final String REACHABILITY_RETRYABLE = "reachabilityRetryable"; 
	public static final String APPSERVER_STATUS = "appServerStatus";
	public static final String AUTH_UPDATE_TIME = "authUpdateTime";

}
