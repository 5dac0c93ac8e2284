/*
 * Keeps server profiles as an in-memory JSON map keyed by endpoint, held by a lazily created
 * singleton. The map is loaded once from an app-private file or, failing that, from a file in the
 * app's external folder, and is saved back only when persist is called. Content-provider-style
 * insert, query, delete and listSimpleFields read and change the map; query wraps profiles in an
 * "allProfiles" array that toProfileMap unpacks. The status methods get auth and reachability
 * results from ClientSecurityContext, merge them into a profile through syncWriteItem, and pass
 * reachability results to a weakly held listener via CommandExecutor. Locked reads and writes of
 * the map come before and after the network checks, which run without the lock.
 */
package com.branerix.secconnect.provider;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.branerix.secconnect.ClientSecurityContext;
import com.branerix.secconnect.ClientSecurityCxtRegistry;
import com.branerix.secconnect.CommandExecutor;
import com.branerix.secconnect.activity.AbstractLoginHomeActivity;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.LsconnectLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigAwareProfileProvider {
	public static final String PROFILE_NAME="profileName";
	public static final String AUTHORITY = "com.lawson.lsconnect.provider";

	/**
	 * Code 1 matches the list URI and code 2 matches a single numeric id. Only insert consults the
	 * matcher, and it accepts only code 1.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Maps each endpoint string to its profile object. An initial insert replaces the whole map.
	 */
	protected JSONObject profileObj=null;
	/**
	 * Supplies the "_id" of each new profile. The constructor seeds it past the highest stored id.
	 */
	private AtomicInteger nextId = null;
	private String newEndpoint = null;
	/**
	 * Held weakly, so the provider does not keep the listener alive. It is volatile so that
	 * register and unregister calls are seen by other threads.
	 */
	private volatile WeakReference<ProfileStatusUpdateListener> statusListener=null;

	static {
		uriMatcher.addURI(AUTHORITY, "profile/json", 1);
		uriMatcher.addURI(AUTHORITY, "profile/json/#", 2);
	}

	private static String TAG = RemoteConfigAwareProfileProvider.class.getName(); 
	/**
	 * Volatile so the double-checked creation in init and getInstance publishes a fully built
	 * instance.
	 */
	private static volatile RemoteConfigAwareProfileProvider instance=null;

	/**
	 * The list URI that insert requires. Insert appends its result id to it.
	 */
	public static Uri uri() {
		return Uri.parse("content://" + AUTHORITY +"/profile/json");
	}
	
	public static final String JSON_CONTENT_COLUMN = "jsonRepresentation";
	public static final String JSON_REMOTE_ERROR_COLUMN = "jsonRemoteError";

	public static final String ENDPOINT_KEY="endpoint";


	public static final String PROFILE_LOCALE="currentLocale";
	public static final String IS_SECURED="isSecured";
	public static final String SELECTED_ENDPOINT="selectedEndpoint";
	/**
	 * The id that insert appends to the returned URI when it adds nothing.
	 */
	public static final int CREATE_PROFILE_FAILED=-1;
	public static final String INITIAL="initial";
	public static final String CONFIG_CREATION_TIME="configCreationTime";
	public static final String SELECTED="selected";
	public static final String CURRENT_LOGINID="currentLoginId";
	public static final String CURRENT_STATUS="status";
	public static final String PORT_NUMBER="portNumber";
	
	public static final int NETWORK_FAILURE=-2;
	public static final int NETWORK_TIMEOUT=-3;
    public static final int HOST_NOT_REACHABLE=-4;
	public static final String DB_NAME="profiles.data";
	public static final String SERVER_INFO_FILE="serverprofile.data";

	/**
	 * The internal DB_NAME file takes precedence, and SERVER_INFO_FILE is used only when there is
	 * no internal file. An IOException on the internal file becomes an IllegalArgumentException,
	 * while an IOException on the external file falls back to an empty map. Malformed JSON in
	 * either file raises IllegalArgumentException from the reader.
	 */
	private RemoteConfigAwareProfileProvider(Context cxt) {
		nextId = new AtomicInteger();
		ContextFileJSONUtil util = new ContextFileJSONUtil(); 
		if (util.doesFileExist(DB_NAME, cxt)) {
			try {
				profileObj = util.read(DB_NAME, cxt);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		} else if (util.doesFileExistOnExternal(SERVER_INFO_FILE, cxt)) {
            try {
                profileObj = util.readFromExternalStorage(SERVER_INFO_FILE, cxt);
            } catch (IOException e) {
                Log.e(TAG, "File related error "+e);
                profileObj = new JSONObject();
            }
        }
        else
            profileObj = new JSONObject();
		// new profiles take ids after those of the stored ones
		for (Iterator<String> keys = profileObj.keys(); keys.hasNext();) {
			JSONObject stored = profileObj.optJSONObject(keys.next());
			// Example: stored ids 0 and 3 give nextId 4. A profile without "_id" counts as 0
			// through optInt, so nextId is at least 1. Values that are not objects are skipped.
			if (stored != null)
				nextId.set(Math.max(nextId.get(), stored.optInt("_id") + 1));
		}
    }

	/**
	 * Persist the profiles data to an internal file.
	 */
	public void persist(Context cxt) {
		// Insert, delete and most updates change only memory, so callers must call this to keep
		// changes. Save failures are logged, not thrown.
		try {
			(new ContextFileJSONUtil()).save(DB_NAME, profileObj, cxt);
		} catch (IOException e) {
			LsconnectLog.e(TAG, e);
		}
	}

	/**
	 * The uri and selection are ignored; the first selection argument is the endpoint. Returns 1
	 * if the profile was removed and 0 if the endpoint is unknown or the status rule keeps it.
	 * Removal is not persisted here.
	 */
	public int delete(Uri uri, String selection, String[] selectionArguments) {
		if(selectionArguments == null)
			throw new IllegalArgumentException("empty selection argu");
		int delete = 0;
		String endpoint = selectionArguments[0];
		synchronized(this) {
			JSONObject obj = CommonsUtil.getJsonObj(endpoint, profileObj);
			if(obj != null) {
				String status = CommonsUtil.getJsonAttr(CURRENT_STATUS, obj);
				String reachability = CommonsUtil.getJsonAttr("appServerStatus", obj);

				if(LsResponse.AuthResponseStatus.APPSERVER_OFF.toString().equals(reachability) || 
						!LsResponse.AuthResponseStatus.LOGGED_IN.toString().equals(status)) { //Delete it only if the server is off or it's not in the logged_in state
					if(profileObj.remove(endpoint) != null)
						delete = 1;
				}
			}
		}
		return delete;
	}

	/**
	 * The appended id is a result flag, not the profile's _id. It is 1 on success and -1 for a URI
	 * other than the list URI, an empty endpoint or profile name, or an endpoint that already
	 * exists.
	 */
	public Uri insert(Uri uri, ContentValues contentValues) {
		//Query the matcher
		int match = uriMatcher.match(uri);
		Uri returnValue = null;
		int resultId = CREATE_PROFILE_FAILED;
		if(match != 1) {
			returnValue = ContentUris.withAppendedId(uri, resultId);
		} else {
			String endpoint = contentValues.getAsString(ENDPOINT_KEY);
			String profileName = contentValues.getAsString(PROFILE_NAME);
			if(!CommonsUtil.isEmptyString(endpoint) && !CommonsUtil.isEmptyString(profileName)) {
				// Unboxed directly, so the INITIAL value must be present.
				boolean initial = contentValues.getAsBoolean(INITIAL);
				// Built before the lock is taken, so a rejected duplicate still uses up an id from
				// nextId and leaves a gap.
				JSONObject newlyCreatedObj = createObject(contentValues, endpoint);
				synchronized(this) {
					if(initial && profileObj.length() > 0){
						// an initial insert starts over with an empty profile list
						profileObj = new JSONObject();
					} 
					JSONObject obj = null;
					try {
						// getJSONObject throws for a missing key, so obj stays null, which marks
						// the endpoint as new.
						obj = profileObj.getJSONObject(endpoint);
					} catch(JSONException e){}
					if(obj == null) {
						try {
							profileObj.put(endpoint, newlyCreatedObj);
							resultId = 1;

							// the first profile becomes the selected one
							if(profileObj.length() == 1){
								newlyCreatedObj.put(SELECTED, "true");
							}
							
						} catch (JSONException e) {
							LsconnectLog.e(TAG, e);
						}
					} else {
						//the endpoint already exists in the profileObj. don't overwrite it
						resultId = CREATE_PROFILE_FAILED;
					}
				}
				returnValue = ContentUris.withAppendedId(uri, resultId);

			} else {
				returnValue = ContentUris.withAppendedId(uri, resultId);
			}
		}
		return returnValue;
	}

	/**
	 * A new profile starts LOGGED_OUT with the next id from nextId. Returns null if a JSON put
	 * fails.
	 */
	private JSONObject createObject(ContentValues contentValues, String endpoint) {
		String profileName = contentValues.getAsString(PROFILE_NAME);
		String locale = contentValues.getAsString(PROFILE_LOCALE);
		JSONObject obj = new JSONObject();
		int _id = nextId.getAndIncrement();
		try {
			obj.put(ENDPOINT_KEY, endpoint);
			obj.put(PROFILE_NAME, profileName);
			obj.put("_id", _id);
			obj.put(CURRENT_STATUS, LsResponse.AuthResponseStatus.LOGGED_OUT);
			obj.put(PROFILE_LOCALE, locale);
		} catch (JSONException e) {
			Log.e(TAG, null, e);
			obj = null;
		}
		return obj;


	}


	/**
	 * Double-checked creation. The first Context wins, and later calls return the same instance
	 * whatever context they pass.
	 */
	public static RemoteConfigAwareProfileProvider init(Context cxt) {
		if(instance != null)
			return instance;
		synchronized(RemoteConfigAwareProfileProvider.class) {
			if(instance == null) {
				instance = new RemoteConfigAwareProfileProvider(cxt);
			}
		}
		return instance;
	}

	/**
	 * If init was never called, creates the instance from the login home activity as its context.
	 * The class lock is re-entrant, so the nested init call does not block.
	 */
	public static RemoteConfigAwareProfileProvider getInstance() {
		if(instance != null)
			return instance;
		synchronized(RemoteConfigAwareProfileProvider.class) {
			if(instance == null) {
				init(AbstractLoginHomeActivity.getLoginHomeActivity());
			}
		}
		return instance;
	}

	/**
	 * Returns null for an empty endpoint or an unknown profile. Reads without the instance lock.
	 */
	public String getLocale(String endpoint) {
		String locale = null;
		if(!CommonsUtil.isEmptyString(endpoint)) {
			JSONObject obj = CommonsUtil.getJsonObj(endpoint, profileObj);
			if(obj != null) {
				locale = CommonsUtil.getJsonAttr(PROFILE_LOCALE, obj);
			}
		}
		return locale;
	}

	/**
	 * Copies the stored state into the context. TIMED_OUT sets both authenticated and timed out,
	 * LOGGED_IN sets authenticated, and any other status leaves the flags unchanged. The profile
	 * name is always copied, even when null, but the display name only when it is non-empty.
	 */
	public void populateContext(ClientSecurityContext cxt) {
		try {
			
			String status=null;
			String displayName = null;
			String profileName=null;
			synchronized(this) {
				// A missing endpoint makes getJSONObject throw. The catch below then leaves the
				// context unchanged.
				JSONObject jobj  =  profileObj.getJSONObject(cxt.getEndpoint());
				if(jobj==null) return;
				status  = CommonsUtil.getJsonAttr(CURRENT_STATUS,jobj);
				displayName = CommonsUtil.getJsonAttr("userName", jobj);
				
				profileName = CommonsUtil.getJsonAttr(PROFILE_NAME, jobj);
			}

			if(LsResponse.AuthResponseStatus.TIMED_OUT.toString().equals(status)) {
				cxt.setAuthenticated(true);
				cxt.setTimedout(true);
			} else if(LsResponse.AuthResponseStatus.LOGGED_IN.toString().equals(status))
				cxt.setAuthenticated(true);
			
			if (!(CommonsUtil.isEmptyString(displayName))) {
				cxt.setDisplayUserName(displayName);
			}
			
			cxt.setProfileName(profileName);
			
		} catch (JSONException e) {
			//do nothing;
		}   
	}
	
	/**
	 * Changes memory only; nothing is persisted.
	 */
	public void updateProfileStatus(String endpoint, String status) {
		if(CommonsUtil.isEmptyString(endpoint) || CommonsUtil.isEmptyString(status))
			return;
		synchronized(this) {
			JSONObject obj = CommonsUtil.getJsonObj(endpoint, profileObj);
			if(obj != null)
				CommonsUtil.setJsonAttr(CURRENT_STATUS, status, obj);
		}
	}

	/**
	 * Also stores userName, then persists while holding the lock. persist re-enters the same lock,
	 * which Java allows.
	 */
	public void updateProfileStatus(String endpoint, String status, String displayName, Context cxt) {
		if(CommonsUtil.isEmptyString(endpoint) || CommonsUtil.isEmptyString(status))
			return;
		synchronized(this) {
			JSONObject obj = CommonsUtil.getJsonObj(endpoint, profileObj);
			if(obj != null){
				CommonsUtil.setJsonAttr(CURRENT_STATUS, status, obj);
				CommonsUtil.setJsonAttr("userName", displayName, obj);
				persist(cxt.getApplicationContext());
			}
		}

	}
	
	public void unregisterProfileStatusListener() {
		statusListener = null;
	}
	
	public void registerProfileStatusListener(ProfileStatusUpdateListener lis){ 
		statusListener = new WeakReference<ProfileStatusUpdateListener>(lis);
	}
	/**
	 * Updates the auth status of all the endpoints
	 */
	public void updateProfileAuthStatus() {
		// Takes a snapshot of the keys, so the lock is not held across the per-endpoint network
		// checks.
		List<String> endpoints = syncListKeys();
		for(String endpoint: endpoints) {
			updateProfileAuthStatus(endpoint, false);
		}
	}
	
	/**
	 * Unless forced, a check made within 5000 ms of the stored authUpdateTime returns an empty
	 * successful response. Example: last check at 10000 and now 13000 gives 3000, which is
	 * skipped; now 16000 gives 6000, which checks again. Otherwise the remote config is refreshed,
	 * the auth status is checked, the context flags are set, and the time, user name and status
	 * are written back.
	 */
	public LsResponse updateProfileAuthStatus(String endpoint, boolean force) {
		LsResponse resp;
		if(CommonsUtil.isEmptyString(endpoint))
			resp = LsResponse.getEmptyResponse();
		else {
			DataMap map = syncReadItem(endpoint);
			if(map.size() == 0)
				resp = LsResponse.getEmptyResponse();
			else {
				long currTime = System.currentTimeMillis();
				// Written as a Long but read back through syncReadItem, so DataMap.getLong parses
				// it from a string.
				Long lastUpdTime = map.getLong("authUpdateTime");

				if(!force && lastUpdTime != null && ((currTime - lastUpdTime) < 5000L)) {
					resp = LsResponse.getEmptyResponse();
					resp.setSuccess(true);
				} else {
					ClientSecurityContext seccxt = ClientSecurityCxtRegistry.getInstance().resolveContext(endpoint, null);
					resp = seccxt.updateRemoteConfig();
					// A failed refresh returns early without writing anything. A null response
					// goes on to the auth check.
					if(resp != null ) {
						if(!resp.isSuccess())
							return resp;
					}
					//If we come this far, then it's a good config file				
					//lets see if we are in logged_in or timed_out or unauthenticated
					
					String isSecured="true";
					String url = seccxt.getLoginUrl();
					if(url!=null) {
						if(!(url.toLowerCase().startsWith("https"))) {
							isSecured="false";
						}
					}else {
						isSecured=syncReadItem(endpoint).getString(IS_SECURED);
					}
					
					resp = ClientSecurityContext.checkEndpointAuthStatus(endpoint, isSecured,seccxt);
					LsResponse.AuthResponseStatus status = resp.getAuthStatus();
					String authStatus = status==null?null:status.toString();

					if(LsResponse.AuthResponseStatus.TIMED_OUT.toString().equals(authStatus)) {
						seccxt.setAuthenticated(true);
						seccxt.setTimedout(true);
					} else if (LsResponse.AuthResponseStatus.LOGGED_IN.toString().equals(authStatus)) {
						seccxt.setAuthenticated(true);
					} else {
						seccxt.setTimedout(false);
						seccxt.setAuthenticated(false);
					}
					Map<String,Object> map1 = new HashMap<String,Object>();
					map1.put("authUpdateTime", System.currentTimeMillis());
					map1.put("userName", resp.getUserName());
					map1.put(CURRENT_STATUS, authStatus);
					// The secured flag is learned only when it is not yet known and the check
					// returned HTTP 200.
					if(CommonsUtil.isEmptyString(isSecured) && resp.httpStatusCode == 200)
					{
						map1.put(IS_SECURED, (resp.isSecuredConnection()==true? "true": "false"));
					}

					syncWriteItem(endpoint, map1);
					
				}
			}
		}
		return resp;
	}

	public synchronized int getSize(){
		return profileObj.length();
	}
	
	/**
	 * Ignores an empty flag and silently ignores an unknown endpoint, because getJSONObject throws
	 * and the exception is swallowed.
	 */
	public void updateSecuredFlag(String endPoint,String isSecured)
	{
		if(profileObj == null || CommonsUtil.isEmptyString(isSecured))
			return;

		try{
			JSONObject jobj  =  profileObj.getJSONObject(endPoint);
			if(jobj!=null)
				jobj.put(IS_SECURED,isSecured);

		}catch (JSONException e) {

		}catch(Exception e){
		}
	}
	
	/**
	 * Returns null when the profile or its IS_SECURED entry is missing.
	 */
	public String getSecuredFlag(String endPoint)
	{
		if(profileObj == null)
			return null;
		String isSecured=null;
		try{
			JSONObject jobj  =  profileObj.getJSONObject(endPoint);
				if(jobj!=null)
					return isSecured = jobj.getString(IS_SECURED);
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return isSecured;
	
	}

	public String getNewEndpoint()
	{
		return newEndpoint;
	}
	
	public void setNewEndpoint(String endpoint)
	{
		newEndpoint = endpoint;
	}
	
	
	/**
	 * Checks one endpoint, stores appServerStatus, and notifies the listener. Unlike the list
	 * version, it does not store reachabilityRetryable and learns the secured flag only on HTTP
	 * 200.
	 */
	public void updateServerReachabilityStatus(final String endpoint) {
		DataMap map = syncReadItem(endpoint);
		if(map.size() == 0)
			return;
		String secured = map.getString(IS_SECURED);
		
		LsResponse resp = ClientSecurityContext.checkReachabilityStatus(endpoint, secured);
		final ProfileStatus stat = new ProfileStatus();
		stat.setEndpoint(endpoint);
		LsResponse.AuthResponseStatus status = resp.getAppServerStatus();
		stat.setServerStatus(status == null? null: status.toString());
		stat.setCanRetry(resp.isRetryable());
		
		Map<String,Object> map1 = new HashMap<String,Object>();
		map1.put("appServerStatus", stat.serverStatus);
		if(CommonsUtil.isEmptyString(secured) && resp.httpStatusCode == 200) {
			map1.put(IS_SECURED, (resp.isSecuredConnection()==true? "true": "false"));
		}
		
		syncWriteItem(endpoint, map1);
		
		triggerStatusListener(stat);
		
	}
	
	/**
	 * Skips endpoints with no stored profile. Each endpoint is read, checked, written and reported
	 * in turn.
	 */
	public void updateServerReachabilityStatus(List<String> endpoints) {
		for(String endpoint: endpoints) {
			DataMap map = syncReadItem(endpoint);
			if(map.size() == 0)
				continue;
			String secured = map.getString(IS_SECURED);
			
			LsResponse resp = ClientSecurityContext.checkReachabilityStatus(endpoint, secured);
			final ProfileStatus stat = new ProfileStatus();
			stat.setEndpoint(endpoint);
			LsResponse.AuthResponseStatus status = resp.getAppServerStatus();
			stat.setServerStatus(status == null? null: status.toString());
			stat.setCanRetry(resp.isRetryable());
			
			Map<String,Object> map1 = new HashMap<String,Object>();
			map1.put("appServerStatus", stat.serverStatus);
			map1.put("reachabilityRetryable", stat.canRetry);
			// Any status from 1 to 399 counts here, so a redirect such as 302 also records the
			// secured flag.
			if(CommonsUtil.isEmptyString(secured) && resp.httpStatusCode<400 && resp.httpStatusCode>0)
			{
				map1.put(IS_SECURED, (resp.isSecuredConnection()==true? "true": "false"));
			}

			syncWriteItem(endpoint, map1);

			triggerStatusListener(stat);
		}
	}
	

	
	/**
	 * Notifies only if the listener is still reachable and is an Activity. Delivery is
	 * asynchronous, as a low-priority overwritable command on CommandExecutor.
	 */
	private void triggerStatusListener(final ProfileStatus stat) {
		if(statusListener != null) {
			final ProfileStatusUpdateListener lis = statusListener.get();
			if(lis != null && (lis instanceof Activity)) {
				CommandExecutor.getInstance().submit(new CommandExecutor.PriorityCommand() {
					
					public int getPriority() {
						return LOW_PRIORITY_OVERWRITABLE;
					}
					
					public void execute() {
						lis.onStatus(stat);
					}
				});
			}
		}
	}
	
	/**
	 * Returns one row per profile, with defaults for missing values: status HOST_NOT_REACHABLE,
	 * selected "false" and server status NO_STATUS. A profile without an integer "_id" throws,
	 * which ends the listing with the rows added so far.
	 */
	public synchronized Cursor listSimpleFields() {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", PROFILE_NAME, ENDPOINT_KEY, CURRENT_STATUS, SELECTED, "appServerStatus"}, 1);
		try {
			Iterator<String> itr = profileObj.keys();
			while(itr.hasNext()) {
				JSONObject obj = profileObj.getJSONObject(itr.next());
				String name = CommonsUtil.getJsonAttr(PROFILE_NAME, obj);
				String url = CommonsUtil.getJsonAttr(ENDPOINT_KEY, obj);
				String currStatus = CommonsUtil.getJsonAttr(CURRENT_STATUS, obj);
				if(CommonsUtil.isEmptyString(currStatus)) {
					currStatus = LsResponse.AuthResponseStatus.HOST_NOT_REACHABLE.toString();
				}
				String selected = CommonsUtil.getJsonAttr(SELECTED, obj);
				if(CommonsUtil.isEmptyString(selected)) {
					selected = "false";
				}
				String serverStatus = CommonsUtil.getJsonAttr("appServerStatus", obj);
				if(CommonsUtil.isEmptyString(serverStatus)) {
					serverStatus = LsResponse.AuthResponseStatus.NO_STATUS.toString();
				}
				cursor.addRow(new Object[]{obj.getInt("_id"), name, url, currStatus, selected, serverStatus});

			}
		} catch (JSONException e1) {
			LsconnectLog.e(TAG, e1);
		}

		return cursor;

	}

	/**
	 * This is supposed to return a single row containing a json representation of one or more json objects 
	 * stored in an array named allProfiles.
	 */
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// There are three modes. With no args, all profiles are returned. With the literal
		// selection "selected=true", in any case, the first profile flagged selected is returned.
		// With args, the profile of selectionArgs[0] is returned. The result is always one row
		// holding {"allProfiles":[...]}.
		boolean onlySelected = false;
		if("selected=true".equalsIgnoreCase(selection)) {
			onlySelected = true;
		}
		final int cursorSize = 1;
		JSONObject selectedItem = null;
		JSONArray profiles = new JSONArray();
		if(selectionArgs == null) {
			try {
				Iterator<?> itr = profileObj.keys();
				while(itr.hasNext()) {						
					JSONObject obj = profileObj.getJSONObject(itr.next().toString());
					if(onlySelected) {
						try{
							String flag = obj.getString(SELECTED);
							if("true".equalsIgnoreCase(flag)){
								selectedItem = obj;
								break;
							}
						} catch (JSONException e) {
							// Profiles without a SELECTED entry are skipped when searching for the
							// selected one.
							continue;
						}
					}else {
						profiles.put(obj);
					}
				}
			} catch (JSONException e) {}
		} else {
			String endpoint = selectionArgs[0];
			try {
				JSONObject obj = profileObj.getJSONObject(endpoint);
				profiles.put(obj);
			} catch (JSONException e) {}
		}

		MatrixCursor cursor = new MatrixCursor(new String[] {JSON_CONTENT_COLUMN}, cursorSize);
		if(onlySelected) {
			profiles = new JSONArray();
			// a single profile counts as the selected one
			if(selectedItem == null && profileObj != null && profileObj.length() == 1){
				Iterator<?> itr = profileObj.keys();
				try {
					selectedItem  = profileObj.getJSONObject(itr.next().toString());
					// Writes the flag into the stored profile, so the lone profile stays selected
					// in memory.
					selectedItem.put(SELECTED, "true");
				} catch (JSONException e) {
				}
			}
			profiles.put(selectedItem);
		}
		String jstr = toJSONStrInternal(profiles);

		cursor.addRow(new Object[]{jstr});
		return cursor;
	}

	/**
	 * Matches the endpoint case-insensitively, sets every other profile to "false", and returns 1
	 * only if a match was found. Example: with A and B, selecting "b" marks B "true" and A
	 * "false". The map can be reused because each write copies its values into the profile.
	 */
	public int updateSelectedEndpoint(String selectedEndpoint) {
		int success = 0;
		if(!CommonsUtil.isEmptyString(selectedEndpoint)) {
			List<String> endpoints = syncListKeys();
			Map<String,Object> map = new HashMap<String,Object>();
			for(String endpoint: endpoints) {
				if(CommonsUtil.equalsIgnoreCase(endpoint, selectedEndpoint)) {
					map.put(SELECTED, "true");
					success = 1;

				} else {
					map.put(SELECTED, "false");
				}
				syncWriteItem(endpoint, map);
			}
		}
		return success;
	}

	/**
	 * Merges the given keys into an existing profile and overwrites any matching ones. An unknown
	 * endpoint is logged and nothing is written.
	 */
	public void syncWriteItem(String endpoint, Map<String, Object> map) {
		try {
			synchronized(this) {
				JSONObject jobj  =  profileObj.getJSONObject(endpoint);
				if(jobj != null) {
					Set<String> keys = map.keySet();
					for(String key : keys) {
						Object value = map.get(key);
						jobj.put(key, value);
					}
				}
			}
		} catch(JSONException e) {
			LsconnectLog.e(TAG, e);
		}
	}

	/**
	 * Copies the profile's non-null attributes as read by getJsonAttr. An unknown endpoint gives
	 * an empty map, which callers treat as "no such profile".
	 */
	private DataMap syncReadItem(String endpoint) {
		DataMap map = new DataMap();
		try {
			synchronized(this) {
				JSONObject jobj  =  profileObj.getJSONObject(endpoint);
				if(jobj != null) {
					Iterator<String> keys = jobj.keys();
					while(keys.hasNext()) {
						String name = keys.next();
						String value = CommonsUtil.getJsonAttr(name, jobj);
						if(value != null)
							map.put(name, value);
					}
				}
			}
		} catch(JSONException e) {
			LsconnectLog.e(TAG, e);
		}
		return map;
	}
	
	/**
	 * Only the names call runs under the lock. The list itself is built afterwards from that
	 * snapshot.
	 */
	private List<String> syncListKeys() {
		JSONArray namesArray;
		synchronized(this) {
			namesArray = profileObj.names();
		}
		List<String> endpoints = new ArrayList<String>();
		if(namesArray != null) {
			int size = namesArray.length();
			for(int i=0;i<size;i++) {
				try {
					endpoints.add((String) namesArray.get(i));
				} catch (JSONException e) {
					LsconnectLog.e(TAG, e);
				}
			}
		}
		return endpoints;
	}
	
	/**
	 * Produces the {"allProfiles":[...]} shape that query returns and toProfileMap reads.
	 */
	private String toJSONStrInternal(JSONArray arr) {
		JSONObject rootObj = new JSONObject();
		try {
			rootObj.put("allProfiles", arr);
		} catch (JSONException e) {
			LsconnectLog.e(TAG, e);
		}
		return rootObj.toString();
	}
	
	/**
	 * The inverse of query's output, but it reads only the first array element and turns each
	 * value into a string. Input without that shape throws IllegalArgumentException.
	 */
	public static Map<String,String> toProfileMap(String str) {
		Map<String,String> profile = new HashMap<String,String>();
		JSONObject jObj;
		try {
			jObj = new JSONObject(str).getJSONArray("allProfiles").getJSONObject(0);
		} catch (JSONException e1) {
			throw new IllegalArgumentException(e1);
		}
		Iterator<String> itr = jObj.keys();
		while(itr.hasNext()) {
			String key = itr.next();
			try {
				String value = jObj.getString(key);
				profile.put(key, value);
			} catch (JSONException e) {
				//continue
				continue;
			}
		}
		return profile;
	}
	
	private class ContextFileJSONUtil {
		/** 
		 * if the file exists this method returns <code>true</code> else returns <code>false</code>
		 */
		public boolean doesFileExist(String fileName, Context cxt) {
			boolean exists = false;
			if(!CommonsUtil.isEmptyString(fileName)) {
                try {
                    // Existence is tested by opening the private file and closing it again; any
                    // IOException means the file is absent.
                    cxt.openFileInput(fileName).close();
                    exists = true;
                } catch (IOException e) {
                    //do nothing;
                }
            }
			return exists;
		}

        public boolean doesFileExistOnExternal(String fileName, Context context) {
            boolean isExternalAvailable =  false;
            if(!CommonsUtil.isEmptyString(fileName) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Read from the app's own folder on external storage, which other apps can't write.
                File file = new File(context.getExternalFilesDir(null), fileName);
                if (file.exists()) {
                    isExternalAvailable = true;
                    Log.i(TAG, SERVER_INFO_FILE + " file exists on " + context.getExternalFilesDir(null));
                }
            }
            return isExternalAvailable;
        }

		/**
		 * The JSON is turned into a string under the provider lock, so it cannot change mid-write,
		 * and the file write happens outside the lock. MODE_PRIVATE replaces any previous
		 * contents.
		 */
		public void save(String fileName, JSONObject json, Context cxt) throws IOException {
			if(!CommonsUtil.isEmptyString(fileName)) {
				String valueStr = null;
				OutputStreamWriter writer = null;
				synchronized(RemoteConfigAwareProfileProvider.this) {
					valueStr = json.toString();
				}
				try {
					writer = new OutputStreamWriter(cxt.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
					writer.write(valueStr);
					writer.flush();
				} finally {
					if (writer != null) {
						writer.close();
					}
				}
			} else {
				throw new IllegalArgumentException("Empty file name");
			}
		}

		/**
		 * if the file does not exist this method returns null else returns the JSONObject. This method is not
		 * responsible for type of the JSONObject returned
		 */
		public JSONObject read(String fileName, Context cxt) throws IOException {
			if(!CommonsUtil.isEmptyString(fileName)) {
				if(!doesFileExist(fileName, cxt)) {
					return null;
				}
				InputStreamReader reader = null;
				try {
					reader = new InputStreamReader(cxt.openFileInput(fileName), "UTF-8");
					// Reads 1024-char chunks until read returns -1.
					char[] buffer = new char[1024];
					int count = reader.read(buffer);
					StringBuilder builder = new StringBuilder();
					while (count > 0) {
						builder.append(buffer, 0, count);
						count = reader.read(buffer);
					}
					JSONObject fileAsJsonObject = null;
					try {
						// Malformed content is raised as IllegalArgumentException, not returned as
						// null.
						fileAsJsonObject = new JSONObject(builder.toString());
					} catch (JSONException e) {
						throw new IllegalArgumentException(e);
					}
					return fileAsJsonObject;
				} finally {
					if (reader != null)
						reader.close();
				}
			} else {
				throw new IllegalArgumentException("Empty file name");
			}
		}

        /**
         * Reads the file from external storage and returns it as a JSONObject. This method is not
         * responsible for type of the JSONObject returned
         */
        public JSONObject readFromExternalStorage(String fileName, Context context) throws IOException {
            if(!CommonsUtil.isEmptyString(fileName)) {
                InputStreamReader reader = null;
                try {
                    // Opens the file in the app's own external files folder, the same place
                    // doesFileExistOnExternal checked.
                    File file = new File(context.getExternalFilesDir(null), fileName);
                    reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                    char[] buffer = new char[1024];
                    int count = reader.read(buffer);
                    StringBuilder builder = new StringBuilder();
                    while (count > 0) {
                        builder.append(buffer, 0, count);
                        count = reader.read(buffer);
                    }
                    JSONObject fileAsJsonObject = null;
                    try {
                        fileAsJsonObject = new JSONObject(builder.toString());
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                    return fileAsJsonObject;
                } finally {
                    if (reader != null)
                        reader.close();
                }
            } else {
                throw new IllegalArgumentException("Empty file name");
            }
        }
	}
	
	public interface ProfileStatusUpdateListener{
		public void onStatus(ProfileStatus stat);
	}
	
	private 
	static class DataMap extends HashMap<String, Object> {
		private static final long serialVersionUID = -8876728158550669575L;
		/**
		 * Long values pass through, and strings are parsed, so "12345" becomes 12345L. A
		 * non-numeric string throws NumberFormatException, and any other type gives null.
		 */
		public Long getLong(String name) {
			Object val = this.get(name);
			if(val != null && val instanceof Long) {
				val = (Long) val;
			} else if(val instanceof String) {
				// syncReadItem reads every value back as a string
				val = Long.valueOf((String) val);
			} else {
				val = null;
			}
			return (Long) val;
		}
		
		/**
		 * Any value that is not a String gives null.
		 */
		public String getString(String name) {
			Object val = this.get(name);
			if(val != null && val instanceof String) {
				val = (String) val;
			} else {
				val = null;
			}
			return (String) val;
		} 
		
	}

	
	
	/**
	 * Carries one endpoint's reachability result to the listener. Nothing here sets authStatus,
	 * and canRetry defaults to true.
	 */
	public static class ProfileStatus {
		private String endpoint;
		private String authStatus;
		private String serverStatus;
		private boolean canRetry = true;
		public String getEndpoint() {
			return endpoint;
		}
		public void setEndpoint(String endpoint) {
			this.endpoint = endpoint;
		}
		public String getAuthStatus() {
			return authStatus;
		}
		public void setAuthStatus(String authStatus) {
			this.authStatus = authStatus;
		}
		public String getServerStatus() {
			return serverStatus;
		}
		public void setServerStatus(String serverStatus) {
			this.serverStatus = serverStatus;
		}
		public boolean isCanRetry() {
			return canRetry;
		}
		public void setCanRetry(boolean canRetry) {
			this.canRetry = canRetry;
		}
		
	}
}
