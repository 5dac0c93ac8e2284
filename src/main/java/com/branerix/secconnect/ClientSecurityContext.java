/*
 * Keeps the sign-in state for one server endpoint and drives its sign-in and sign-out traffic.
 * Static helpers probe a host (a PING, a reachability check, a download of the remote
 * configuration) and turn the replies into LsResponse statuses. An instance holds the profile map,
 * which the remote configuration fills in. Sign-in reads that map to pick the form-based or the
 * WS-Federation flow, and resolveAuthentication reads the SSO_STATUS header of each reply to set
 * the authenticated and timed-out flags. passwordLogin and logout share one in-progress flag, so
 * only one of them runs at a time.
 */
package com.branerix.secconnect;

import android.app.Activity;
import android.util.Xml;

import com.branerix.secconnect.net.DefaultHttpConnect;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.net.LsResponse.AuthResponseStatus;
import com.branerix.secconnect.net.Lsconnect;
import com.branerix.secconnect.net.SecConnectionService;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.provider.RemoteConfigContentHandler;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.LsResponseUtil;
import com.branerix.secconnect.util.LsconnectLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.xml.sax.SAXException;

public class ClientSecurityContext {

	private static final String TAG = "ClientSecurityContext";
	
	public static final String ACTION_BACKBUTTON = "backbutton";
	public static final String ACTION_SIGNIN = "sign_in";
	public static final String ACTION_TIMEDOUT_SIGNIN = "timedout_sign_in";
	public static final String ACTION_CANCEL_SIGNIN = "cancel_sign_in";
	public static final String ACTION_SIGNOUT = "sign_out";
	/**
	 * Host used to pick the connection from SecConnectionService, and reported back on the
	 * responses.
	 */
	private String endpoint = null;
	private String profileName = null;
	/**
	 * Profile settings keyed by name, such as loginurl, usernamefield and idp_service_ssourl. When
	 * loginurl is empty, updateRemoteConfig fills the map from the server's configuration.
	 */
	private Map<String , String> profileMap;
	private String lingeringId;
	private boolean isTimedout = false;
	private boolean isAuthenticated = false;
	private String displayUserName = null;
	/**
	 * Set and cleared under the instance lock by passwordLogin and logout, so a second call made
	 * while one is running gets AUTH_STILL_PROCESSING instead of starting again.
	 */
	private boolean authInprogress = false;
	private String lastAction = null;
	
	/**
	 * Counts nested urlRedirect calls so a redirect loop stops after 99 hops. Only resetRedirect
	 * sets it back to zero.
	 */
	private int redirectCounter = 0;
	private boolean pendingTrxRequest = false;
	private HttpRequestBase reqBase;
	/**
	 * Held weakly, so a stored request does not keep its callback alive. handleTriggeringRequest
	 * drops the request once the callback has been collected.
	 */
	private WeakReference<ClientConnectorCallback> wrCallback = null;
	/**
	 * The realm, context and reply parameters all receive the same URL-encoded loginurl.
	 */
	private static final String WSLOGIN_QUERY_PATH = "?wa=wsignin1.0&wtrealm=%s&wctx=%s&wreply=%s";
	/**
	 * Each thread sees only the bean it set itself. removeCxtBean clears it, so a reused thread
	 * does not pick up a bean left by an earlier task.
	 */
	private static ThreadLocal<ContextBean> cxtBean = new ThreadLocal<ContextBean>();
	public static final String WS_PROTOCOL_NAME = "WS-Federation";
	
	private static final String LOGOUTLOCAL_URL = "logoutlocalurl";
	private static final String LOGGEDOUT_URL="loggedouturl";
	public static final String UTF8_ENCODING="utf-8";
	public static final String EQUAL="=";
	public static final String AMP="&";

	/**
	 * Returns true only when the server's remote configuration has a non-empty idp_service_ssourl.
	 * Before the download, the locally stored profile is merged into the registry's context. Any
	 * status other than 200 leaves the data map empty, so the result is false.
	 */
	public static boolean isClaimBased(String logicServerName){
		ClientSecurityCxtRegistry reg = ClientSecurityCxtRegistry.getInstance();
		ClientSecurityContext cxt = reg.resolveContext(logicServerName, null);
		Map<String , String> profileMap =  LsconnectTaskHelper.getProfile(logicServerName, null);
		cxt.updateProfileMap(profileMap);
		LsResponse lsresponse = ClientSecurityContext.fetchRemote(logicServerName);
		Map<String , String> data = new HashMap<String , String>();
		if(lsresponse.httpStatusCode == 200){
			data = ClientSecurityContext.toConfig(lsresponse);			
		} 

		String wsProtocol = data.get("idp_service_ssourl");
				
		if(wsProtocol!=null&& !wsProtocol.equals("")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Sends a PING to the SSO servlet and maps the XML reply to a status. An exception message or
	 * empty contents give HOST_NOT_REACHABLE. An empty username gives LOGGED_OUT, sessionstatus
	 * "false" gives TIMED_OUT, and anything else gives LOGGED_IN.
	 */
	public static LsResponse checkEndpointAuthStatus(String endpoint, String secureFlag , ClientSecurityContext seccxt){
		LsResponse lsresponse= checkServer(endpoint, "sso/SSOServlet?_action=PING", secureFlag, seccxt);		
		lsresponse.setAuthStatus(AuthResponseStatus.LOGGED_OUT);
		if(!CommonsUtil.isEmptyString(lsresponse.getExceptionMessage())){
			lsresponse.setAuthStatus(AuthResponseStatus.HOST_NOT_REACHABLE);
		}else if(lsresponse.responseContents!=null){
			String response = new String(lsresponse.responseContents);
			Map<String , Object> xmlData = CommonsUtil.parseSimpleXml(response);
			String username = (String) xmlData.get("username");
			lsresponse.setUserName(username);
			if(CommonsUtil.isEmptyString(username)){
				lsresponse.setAuthStatus(AuthResponseStatus.LOGGED_OUT);
			}else if("false".equalsIgnoreCase((String) xmlData.get("sessionstatus"))){
				lsresponse.setAuthStatus(AuthResponseStatus.TIMED_OUT);
			}else{
				lsresponse.setAuthStatus(AuthResponseStatus.LOGGED_IN);
			}
		}else{
			lsresponse.setAuthStatus(AuthResponseStatus.HOST_NOT_REACHABLE);
		}
		return lsresponse;
	}
	
	/**
	 * A status code below 400 counts as the app server being on, so 302 gives APPSERVER_ON, while
	 * 404 or -1 gives APPSERVER_OFF.
	 */
	public static LsResponse checkReachabilityStatus(String endpoint, String secureFlag ){
		LsResponse lsresponse= checkServer(endpoint, AppConfigUtil.getServerReachabilityUrlContext(), secureFlag, null);
		int httpcode = lsresponse.getHttpStatusCode();
		if(httpcode<400 && httpcode!=-1){
			lsresponse.setAppServerStatus(AuthResponseStatus.APPSERVER_ON);
		}else{
			lsresponse.setAppServerStatus(AuthResponseStatus.APPSERVER_OFF);
		}
		return lsresponse;
	}
	
	private static LsResponse checkServer(String endpoint, String urlCxt, String secureFlag , ClientSecurityContext seccxt){
		Lsconnect lsconn = SecConnectionService.getLsconnect(endpoint);
		boolean useHttps = true;
		boolean call2ndTime = false;
		if(!CommonsUtil.isEmptyString(secureFlag)){
			useHttps = "true".equalsIgnoreCase(secureFlag);
		}else{
			call2ndTime = true;
		}
		String host = null;
		if(seccxt!=null){
			String loginUrl = seccxt.getLoginUrl();
			host = LsconnectTaskHelper.getUrlString(loginUrl);
		}
		if(CommonsUtil.isEmptyString(host)){
			host = endpoint;
		}
		String url = String.format("https://%s/%s", host, urlCxt);
		if(!useHttps){
			url = String.format("http://%s/%s", host, urlCxt);
		}
		LsResponse lsresponse = null;
		try{
			// The cast assumes SecConnectionService returns a DefaultHttpConnect. Any exception,
			// including a failed cast, is turned into an empty response that carries the exception
			// text.
			lsresponse = ((DefaultHttpConnect) lsconn).checkReachability(url);
			lsresponse.setSecuredConnection(useHttps);
			if(!CommonsUtil.isEmptyString(lsresponse.getExceptionMessage())){
				if(call2ndTime){
					if(useHttps){
						url = String.format("http://%s/%s" , host, urlCxt);
					}else{
						url = String.format("https://%s/%s" , host, urlCxt);
					}
					lsresponse = ((DefaultHttpConnect) lsconn).checkReachability(url);
					if(CommonsUtil.isEmptyString(lsresponse.getExceptionMessage())){
						lsresponse.setSecuredConnection(!useHttps);
					}
				}
			}
		}catch(Exception e){
			lsresponse = LsResponse.getEmptyResponse();
			lsresponse.setExceptionMessage(e.toString());
		}
       return lsresponse;
	}
	
	/**
	 * Sign-in entry point. It needs a profile map that holds "endpoint" and a non-empty username,
	 * and otherwise returns an empty response at once. Any exception from either login flow
	 * becomes a response with its message. The endpoint is always stamped on the result, and the
	 * in-progress flag is cleared in the outer finally block.
	 */
	public LsResponse passwordLogin(String username, String password, String locale){
		// make sure the profile map has been properly set
		if(profileMap==null || !profileMap.containsKey("endpoint")|| CommonsUtil.isEmptyString(username) ){
			return LsResponse.getEmptyResponse();
		}
		synchronized(this){
			if(authInprogress){
				LsResponse resp = LsResponse.getEmptyResponse();
				resp.setAuthStatus(AuthResponseStatus.AUTH_STILL_PROCESSING);
				return resp;
			}
			authInprogress = true;
		}
		
		// Returns null when the profile already has a loginurl, so a null here means the
		// configuration is in place and login goes on.
		LsResponse resp = updateRemoteConfig();
		// Records the kind of sign-in before the attempt, because the timed-out flag may change
		// during it.
		if(isTimedout()){
			this.lastAction = ACTION_TIMEDOUT_SIGNIN;
		}else{
			this.lastAction = ACTION_SIGNIN;
		}
		if(resp!=null && !resp.isSuccess()){
			authInprogress = false;
			return resp;
		}
		
		String lsname = profileMap.get("endpoint");
		this.displayUserName =  username;
		
		try{
			try{
				String wsproto = profileMap.get("idp_service_ssoprotocol");
				// A profile whose SSO protocol is WS-Federation, in any letter case, takes the
				// three-request identity-provider flow. Every other profile posts straight to the
				// login URL.
				if(WS_PROTOCOL_NAME.equalsIgnoreCase(wsproto)){
					resp = wsloginInternal(resp, username, password, locale);
				}else{
					resp = loginInternal(resp, username, password, locale);
				}
			}catch(Exception e){
				resp = LsResponse.getEmptyResponse();
				resp.setExceptionMessage(e.toString());
			}finally{
				resp.setEndpoint(lsname);
			}
						
			return resp;
		}finally{
			synchronized(this){
				authInprogress = false;
			}
		}
	}
	
	/**
	 * Runs three requests. The first is a GET of the identity provider's sign-in page with the
	 * login URL as realm, context and reply. The second posts that page's form fields together
	 * with the username, password and action field back to the same URL. The third posts the
	 * fields returned by the identity provider to the login URL. The final response decides
	 * LOGGED_IN or INVALID_CREDENTIAL, unless it already carries a status.
	 */
	private LsResponse wsloginInternal(LsResponse resp, String username, String password, String locale){
		LsResponse lsresponse = LsResponse.getEmptyResponse();
		Map<String , String> props  = new HashMap<String , String>();
		props.put("Content-Type", "application/x-www-form-urlencoded");
		
		try{
			String urlstring =URLEncoder.encode(profileMap.get("loginurl"),UTF8_ENCODING);
			String querypath = String.format(WSLOGIN_QUERY_PATH, urlstring,urlstring,urlstring) ;
			String loginurl = String.format("%s%s",profileMap.get("idp_service_ssourl"),querypath) ;
			Lsconnect conn = SecConnectionService.getLsconnect(this.endpoint);
			LsResponse response = conn.get(loginurl);
			
			Map<String,String> data = LsResponseUtil.parseWsLoginFields(response);
			StringBuilder sb = new StringBuilder();
			Set<String> keys = data.keySet();
			int index = 0;
			// Field order follows the iteration order of the parsed map's key set. Only the first
			// pair is written without a leading ampersand.
			for(String key : keys){
				String value = data.get(key);
				if(index==0){
					sb.append(URLEncoder.encode(key)).append(EQUAL).append(URLEncoder.encode(value, UTF8_ENCODING));
				}else{
					sb.append(AMP).append(URLEncoder.encode(key)).append(EQUAL).append(URLEncoder.encode(value, UTF8_ENCODING));
				}
				++index;
			}
			sb.append(AMP).append(URLEncoder.encode(profileMap.get("usernamefield")))
			.append(EQUAL).append(URLEncoder.encode(username, UTF8_ENCODING))
			.append(AMP).append(URLEncoder.encode(profileMap.get("passwordnamefield")))
			.append(EQUAL).append(URLEncoder.encode(password, UTF8_ENCODING))
			.append(AMP).append(URLEncoder.encode(profileMap.get("actionfield")))
			.append(EQUAL);
			String actionvalue = profileMap.get("actionfieldvalue");
			sb.append(URLEncoder.encode(actionvalue));
			String content = sb.toString();
			

			if(AppConfigUtil.isLoggingEnabled()){
				// Masks the password by replacing "=<encoded password>&" with "=****&". This
				// matches because the action field is always appended after the password.
				LsconnectLog.d(TAG, content.replace(EQUAL + URLEncoder.encode(password, UTF8_ENCODING) + AMP, EQUAL + "****" + AMP));
			}
			response = conn.post(loginurl, content, props);
			data = LsResponseUtil.parseWsLoginFields(response); // then create the post field , then send again
			index = 0;
			sb = new StringBuilder();
			keys = data.keySet();
			for(String key : keys){
				String value = data.get(key);
				// The wresult field is unescaped before encoding, so the token is posted with its
				// real angle brackets and quotes.
				if("wresult".equalsIgnoreCase(key)){//convert &lt; and &quot; back to < and "
					value = value.replaceAll("&lt;", "<").replaceAll("&quot;", "\"");
				}
				value = URLEncoder.encode(value, UTF8_ENCODING);
				if(index==0){
					// On this second form only the values are URL-encoded, not the keys.
					sb.append(key).append(EQUAL).append(value);
				}else{
					sb.append(AMP).append(key).append(EQUAL).append(value);
				}
				++index;
			}
			
			content = sb.toString();
			
			if(AppConfigUtil.isLoggingEnabled()){
				LsconnectLog.d(TAG, content);
			}
			lsresponse = conn.post(profileMap.get("loginurl"), content, props);
			
			resolveAuthentication(lsresponse);
			if (isAuthenticated()) {
				lsresponse.setSuccess(true);
				lsresponse.setAuthStatus(LsResponse.AuthResponseStatus.LOGGED_IN);
			} else if(lsresponse.getAuthStatus()==null){
				lsresponse.setSuccess(false);
				lsresponse.setAuthStatus(LsResponse.AuthResponseStatus.INVALID_CREDENTIAL);
			}
		}catch(UnsupportedEncodingException e){
			LsconnectLog.e(TAG, e);
		}
		return lsresponse;
	}
	
	/**
	 * Posts LOGIN or TIMEDOUTLOGIN with the profile's field names. It then fetches every
	 * session-update URL found in the reply before reading SSO_STATUS. The timed-out flag is
	 * cleared first, so only a timeoutassert header can set it again.
	 */
	private LsResponse loginInternal(LsResponse resp, String username, String password, String locale){
		Lsconnect conn = SecConnectionService.getLsconnect(this.endpoint);
		Map<String , String> loginParams = toLoginParam(username, password, locale);
		String loginUrl = profileMap.get("loginurl");
		resp = conn.post(loginUrl, loginParams);
		setTimedout(false);
		resp.setSuccess(false);
		
		List<String> urls = LsResponseUtil.parseSessionUpdateUrls(resp);
		for(String url : urls){
			conn.get(url, 2);
		}
		resolveAuthentication(resp);
		if (isAuthenticated()) {
			resp.setSuccess(true);
			resp.setAuthStatus(LsResponse.AuthResponseStatus.LOGGED_IN);
		} else if(resp.getAuthStatus()==null){
			// A status already set on the response, for example by the connection layer, is kept
			// instead of being replaced with INVALID_CREDENTIAL.
			resp.setAuthStatus(LsResponse.AuthResponseStatus.INVALID_CREDENTIAL);
		}
		return resp;
	}
	
	/**
	 * Returns null when the profile already has a loginurl, and otherwise a response whose success
	 * is true only when status 200 parsed into at least one entry. Those entries are merged into
	 * the profile map, overwriting keys of the same name.
	 */
	public LsResponse updateRemoteConfig(){
		//this can only proceed if no config values present
		if(profileMap!=null && !CommonsUtil.isEmptyString(profileMap.get("loginurl"))){
			return null;
		}
		
		if(profileMap==null){
			profileMap = new HashMap<String , String>();
		}
		String endpoint = getEndpoint();
		LsResponse lsresponse = fetchRemote(endpoint);
		lsresponse.setSuccess(false);
		if(lsresponse.httpStatusCode == 200){
			Map<String , String> data  = toConfig(lsresponse);	
			if(data.size()>0){
				profileMap.putAll(data);
				lsresponse.setSuccess(true);
			}
		} 
		if(!lsresponse.isSuccess()&&lsresponse.getAuthStatus()==null){
			lsresponse.setAuthStatus(AuthResponseStatus.REMOTE_CONFIG_UNAVAILABLE);
		}
		return lsresponse;
	}
	
	/**
	 * The secured flag stored for the endpoint picks the scheme. "true" tries only https and
	 * "false" tries only http. Any other value tries https first, falls back to http, and stores
	 * "true" or "false" for whichever gives a 200 with no exception. If both fail, the flag is
	 * left unchanged.
	 */
	public static LsResponse fetchRemote(String endpoint){
	
		LsResponse lsresponse = null;
		
		final Lsconnect lsconn = SecConnectionService.getLsconnect(endpoint);
		final RemoteConfigAwareProfileProvider pp =
		        RemoteConfigAwareProfileProvider.getInstance();
		String remoteUrl;
		String secureFlag = pp.getSecuredFlag(endpoint);
		if(!"true".equals(secureFlag)){
			if("false".equals(secureFlag)){
				try{
					remoteUrl = String.format("http://%s/ssoconfig/SSOCfgInfoServlet", endpoint);
					lsresponse = lsconn.get(remoteUrl);
				}catch(Exception e){
					lsresponse = LsResponse.getEmptyResponse();
					lsresponse.setExceptionMessage(e.getMessage());
				}
			}else{
				try{
					remoteUrl = String.format("https://%s/ssoconfig/SSOCfgInfoServlet", endpoint);
					lsresponse = lsconn.get(remoteUrl);
					if(lsresponse.getHttpStatusCode() == 200 && CommonsUtil.isEmptyString(lsresponse.getExceptionMessage())){
						pp.updateSecuredFlag(endpoint, "true");	
					}else{
						remoteUrl = String.format("http://%s/ssoconfig/SSOCfgInfoServlet", endpoint);
						lsresponse = lsconn.get(remoteUrl);
						if(lsresponse.getHttpStatusCode() == 200 && CommonsUtil.isEmptyString(lsresponse.getExceptionMessage())){
							pp.updateSecuredFlag(endpoint, "false");	
						}						
					}		
				}catch(Exception e){
					lsresponse = LsResponse.getEmptyResponse();
					lsresponse.setExceptionMessage(e.getMessage());
				}
			}
		} else {
			try{
				remoteUrl = String.format("https://%s/ssoconfig/SSOCfgInfoServlet", endpoint);
				lsresponse = lsconn.get(remoteUrl);
			}catch(Exception e){
				lsresponse = LsResponse.getEmptyResponse();
				lsresponse.setExceptionMessage(e.getMessage());
			}
		}
        
        return lsresponse;
	}
	
	/**
	 * Parses the configuration XML into a flat map through RemoteConfigContentHandler. A status
	 * other than 200 or null contents give an empty map, and parse exceptions are swallowed.
	 */
	public static Map<String, String> toConfig(LsResponse remoteResponse){
		Map<String , String> config = new HashMap<String , String>();
		if(remoteResponse.httpStatusCode == 200 && remoteResponse.responseContents!=null){
			try{
				String contents = new String(remoteResponse.responseContents);
				
				Xml.parse(contents, new RemoteConfigContentHandler(config));
				
			}catch(SAXException e){
			}catch(Exception e){
				
			}
		}
		return config;
	}

	
	public String getLastAction() {
		return lastAction;
	}

	public void setLastAction(String lastAction) {
		this.lastAction = lastAction;
	}

	/**
	 * Returns LOGGED_OUT at once and clears the local session fields here. The remote sign-out
	 * runs later on the command executor, so the caller does not wait for the network.
	 */
	private LsResponse logoutInternal(){
		// Queued at the priority of user commands, so a sign-in submitted after it runs after it
		// and is not undone by it.
		CommandExecutor.getInstance().submit(new CommandExecutor.PriorityCommand(){
			@Override
			public int getPriority() {
				return HIGH_PRIORITY;
			}
			public void execute(){
				_logoutInternal();
			}
		});
		this.lingeringId = null;
		this.isTimedout = false;
		this.pendingTrxRequest = false;
		LsResponse lsresponse = LsResponse.getEmptyResponse();
		lsresponse.setSuccess(true);
		lsresponse.setAuthStatus(AuthResponseStatus.LOGGED_OUT);
		lsresponse.setEndpoint(this.endpoint);
		return lsresponse;
	}
	
	
	/**
	 * Posts _action=LOGOUT to the login URL and then visits each logoutlocalurl in the reply. The
	 * loggedouturl is fetched only if every local logout succeeded. The finally block cleans the
	 * connection and reports a successful LOGGED_OUT even when the remote steps fail.
	 */
	private LsResponse _logoutInternal(){
		this.lingeringId = null;
		int logoutSuccess =HttpStatus.SC_OK;
		LsResponse lsresponse = null;
		Lsconnect lsconn = null;
		try{
			// update the remote config
			lsresponse = updateRemoteConfig();
			if(lsresponse!=null && !lsresponse.isSuccess()){
				// Returning here still runs the finally block, so a missing remote configuration
				// still clears the client state and marks the response LOGGED_OUT. The endpoint
				// set after the finally block is skipped on this path.
				return lsresponse;
			}
			Map<String , String> params = new HashMap<String , String>();
			params.put("_action", "LOGOUT");
			
			String lsname = profileMap.get("endpoint");
			String loginUrl =profileMap.get("loginurl");
			lsconn = SecConnectionService.getLsconnect(lsname);
			lsresponse = lsconn.post(loginUrl, params);
			
			if(lsresponse.responseContents!=null){
				String response = new String(lsresponse.responseContents);
				Map<String , Object> xmlData = CommonsUtil.parseSimpleXml(response);
				Object obj = xmlData.get(LOGOUTLOCAL_URL);
				if(obj!=null){
					// With several logoutlocalurl entries the parsed XML holds a list. There, a
					// code of 400 or more, or -1, counts as failure, while a single URL must
					// answer exactly 200.
					if(obj instanceof List){
						List<String> list = (List)obj;
						for(String url : list){
							int statusCode = lsconn.get(url, 2).httpStatusCode;
							if(statusCode>=400 || statusCode==-1){
								logoutSuccess=HttpStatus.SC_INTERNAL_SERVER_ERROR;
							}
						}
					}else{
						if(lsconn.get((String)obj).httpStatusCode != HttpStatus.SC_OK){
							logoutSuccess = HttpStatus.SC_INTERNAL_SERVER_ERROR;
						}
					}
				}
				String url = (String) xmlData.get(LOGGEDOUT_URL);
				if(logoutSuccess == HttpStatus.SC_OK && !CommonsUtil.isEmptyString(url)){
					lsconn.get(url, 2);
				}
			}
			
			resolveAuthentication(lsresponse);	
			lsresponse.setEndpoint(lsname);
			if(!lsresponse.isSuccess() || lsresponse.getHttpStatusCode()==-1){
				LsconnectLog.d(TAG, String.format("Remote logout failed, reason:(%s). Do client side log out.", lsresponse.getAuthStatus().toString()));
			}
		}catch(Exception e){
			lsresponse = LsResponse.getEmptyResponse();
			lsresponse.setExceptionMessage(e.toString());
		}finally{
			if(lsconn==null){
				lsconn = SecConnectionService.getLsconnect(endpoint);
			}
			((DefaultHttpConnect) lsconn).clean();
			this.isAuthenticated = false;
			this.isTimedout = false;
			lsresponse.setSuccess(true);
			lsresponse.setAuthStatus(AuthResponseStatus.LOGGED_OUT);
			this.lingeringId = null;
			this.pendingTrxRequest = false;
		}
		lsresponse.setEndpoint(endpoint);
		return lsresponse;
	}
	
	/**
	 * Uses the same in-progress gate as passwordLogin. Because logoutInternal only queues the
	 * remote work, the gate opens again before the server-side logout has finished.
	 */
	public LsResponse logout(){
		synchronized(this){
			if(authInprogress){
				LsResponse resp = LsResponse.getEmptyResponse();
				resp.setAuthStatus(AuthResponseStatus.AUTH_STILL_PROCESSING);
				return resp;
			}
			authInprogress = true;
		}
		this.lastAction = ACTION_SIGNOUT;
		LsResponse resp = logoutInternal();
		resp.setUserName(displayUserName);
		synchronized(this){
			authInprogress = false;
		}
		return resp;
	}

	public void resetRedirect(){
		this.redirectCounter = 0;
	}
	
	/**
	 * Follows SSO_REDIRECTURL headers by recursion. A URL with _action=LOGINASSERT after its first
	 * character clears the authenticated flag first. The last response without a redirect header
	 * sets the flag to true if it succeeded. With the counter at 0, the 100th nested call returns
	 * null, and the callers above it return that null.
	 */
	public LsResponse urlRedirect(String redirectUrl){
		//first, determine if it is a loginassert url
		boolean isLoginAssert = false;
		if(redirectUrl!=null && redirectUrl.indexOf("_action=LOGINASSERT")>0){
			isLoginAssert = true;
		}
		if(isLoginAssert){
			this.isAuthenticated = false;
		}
		++redirectCounter;
		if(redirectCounter > 99){
			return null;
		}
		
		
		LsResponse lsresponse=null;
		try{
			Lsconnect lsconn = SecConnectionService.getLsconnect(endpoint);
			lsresponse = lsconn.get(redirectUrl);
			List<String> list = lsresponse.headers.get("SSO_REDIRECTURL");
			if(list!=null && list.size()>0){
				redirectUrl = list.get(0);
				lsresponse = urlRedirect(redirectUrl);
			}else if(lsresponse.isSuccess()){
				this.isAuthenticated = true;
			}
		}catch(Exception e){
			lsresponse = LsResponse.getEmptyResponse();
			lsresponse.setExceptionMessage(e.toString());
		}
		return lsresponse;
	}
	
	
	
	/**
	 * Acts only when the reply has a status other than -1, has headers, and has exactly one
	 * SSO_STATUS value. The value is compared in lower case. A value starting with "timeoutassert"
	 * means authenticated and timed out. "loginsuccessful" or "timedoutloginsuccessful" means
	 * authenticated, and "logoutsuccessful" or "login" means signed out. Any other value, or an
	 * empty one, is only reported to the profile provider.
	 */
	public void resolveAuthentication(LsResponse resp){
		if(resp.getHttpStatusCode()==-1){
			return;
		}
		Map<String , List<String>> headers = resp.headers;
		if(headers==null){
			return;
		}
		List<String> list = headers.get("SSO_STATUS");
		if (list != null && list.size() == 1) {
			final RemoteConfigAwareProfileProvider pp =
			        RemoteConfigAwareProfileProvider.getInstance();

			String headerValue = list.get(0);
			if (!CommonsUtil.isEmptyString(headerValue)) {
				headerValue = headerValue.toLowerCase(Locale.ENGLISH);

				if (headerValue.indexOf("timeoutassert") == 0) {
					this.isAuthenticated = true;
					this.isTimedout = true;
				} else if (headerValue.equals("loginsuccessful") || headerValue.equals("timedoutloginsuccessful")) {
					this.isAuthenticated = true;
					this.isTimedout = false;
				} else if (headerValue.equals("logoutsuccessful")) {
					this.isAuthenticated = false;
					this.isTimedout = false;
				}else if(headerValue.equals("login")){
					this.isAuthenticated = false;
					this.isTimedout = false;
				}else{
					pp.updateProfileAuthStatus(endpoint, true);
				}
			} else {
				// update profile
				pp.updateProfileAuthStatus(endpoint, true);
			}
		}
	}
	
	/**
	 * Uses TIMEDOUTLOGIN instead of LOGIN while the session is marked timed out. The username and
	 * password keys come from the profile's usernamefield and passwordnamefield entries.
	 */
	private Map<String , String> toLoginParam(String username, String password, String locale){
		Map<String , String> params = new HashMap<String , String>();
		params.put("_action", "LOGIN");
		
		if(this.isTimedout()){
			params.put("_action", "TIMEDOUTLOGIN");
		}
		if(!CommonsUtil.isEmptyString(locale)){
			// locale is not passed to the login request
		}		
		params.put(profileMap.get("usernamefield"), username);
		params.put(profileMap.get("passwordnamefield"), password);

		return params;
	}
	
	
	public boolean containsProfileMap(){
		if(profileMap!=null&&profileMap.size()>0){
			return true;
		}else{
			return false; 
		}
	}
	
	public String getLoginUrl(){
		String loginUrl = null;
		if(profileMap!=null){
			loginUrl = profileMap.get("loginurl");
		}
		return loginUrl;
	}
	
	public String getProfileLocale(){
		String currentLocale = null;
		if(profileMap!=null){
			currentLocale = profileMap.get("currentLocale");
		}
		return currentLocale;
	}
	
	/**
	 * Returns a copy of the profile plus the session fields. Those added keys overwrite any
	 * profile entry with the same name.
	 */
	public Map<String , String> getAuthInfo(){
		Map<String , String>  authInfo = new HashMap<String , String> ();
		if(profileMap!=null){
			authInfo.putAll(profileMap);
		}
		authInfo.put("isAuthenticated", this.isAuthenticated?"true":"false");
		authInfo.put("isTimedout", this.isTimedout?"true":"false");
		authInfo.put("lingeringId", this.lingeringId);
		authInfo.put("userName",this.displayUserName );
		authInfo.put("endpoint", this.endpoint);
		authInfo.put("profileName", this.profileName);
		return authInfo;
	}
	
	/**
	 * The first call stores the caller's map itself, so later changes made through either
	 * reference are shared. Later calls merge entries into it.
	 */
	public void updateProfileMap(Map<String ,String> profileMap){
		if(this.profileMap==null){
			this.profileMap= profileMap;
		}else{
			this.profileMap.putAll(profileMap);
		}
	}
	
	public String getLingeringId() {
		return lingeringId;
	}

	public void setLingeringId(String lingeringId) {
		this.lingeringId = lingeringId;
	}

	public boolean isTimedout() {
		return isTimedout;
	}
	public void setTimedout(boolean isTimedout) {
		this.isTimedout = isTimedout;
	}
	
	public void setAuthenticated(boolean isAuthenticated){
		this.isAuthenticated = isAuthenticated;
	}
	public boolean isAuthenticated(){
		return this.isAuthenticated;
	}
	public String getDisplayUserName() {
		return displayUserName;
	}
	public void setDisplayUserName(String displayUserName) {
		this.displayUserName = displayUserName;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
	
	public String getEndpoint() {
		return endpoint;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public boolean isPendingTrxRequest() {
		return pendingTrxRequest;
	}

	public void setPendingTrxRequest(boolean pendingTrxRequest) {
		this.pendingTrxRequest = pendingTrxRequest;
	}
	
	/**
	 * Keeps a request so it can be replayed, for example after the user signs in. Only one request
	 * is held, and a new call replaces the earlier one.
	 */
	public void storeRequest(HttpRequestBase req, ClientConnectorCallback callback){
		this.reqBase = req;
		wrCallback = new WeakReference<ClientConnectorCallback>(callback);
	}
	
	/**
	 * Returns false when no request is stored or its callback has been collected. If the activity
	 * is null or finishing, the stored request is discarded, and the method still returns true
	 * when a request and a live callback were present. Otherwise the request runs on the calling
	 * thread, and its response is handed to the callback on the activity's UI thread through the
	 * command executor.
	 */
	public boolean handleTriggeringRequest(final Activity act){
		boolean handling =true;
		if(reqBase == null || wrCallback == null || wrCallback.get()==null || act==null|| act.isFinishing()==true){
			if(reqBase == null || wrCallback == null || wrCallback.get()==null){
				handling = false;
			}
			this.reqBase = null;
			this.wrCallback = null;
			return handling;
		}
		DefaultHttpConnect connect =(DefaultHttpConnect) SecConnectionService.getLsconnect(endpoint);
		final LsResponse resp = connect.executeRequest(reqBase);
		final ClientConnectorCallback callback = wrCallback.get();
		//this is to avoid multiple time triggering of the same request
		this.wrCallback = null;
		this.reqBase = null;
		CommandExecutor.getInstance().submit(new CommandExecutor.UserTriggeredCommand(){
			public void execute() {
		        // deliver the response on the main thread
		        if (act == null || act.isFinishing() == true) {
		            return;
		        }

		        act.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                callback.onResponse(resp);
		            }
		        });
		    }
		});
		return handling;
	}
	
	public static ContextBean getCxtBean(){
		return cxtBean.get();
	}
	
	public static void setCxtBean(ContextBean cxt){
		cxtBean.set(cxt);
	}
	
	public static void removeCxtBean(){
		cxtBean.remove();
	}
	
	/**
	 * Per-thread request context read through getCxtBean. The constructor unboxes isTrxRequest, so
	 * passing null throws a NullPointerException.
	 */
	public static class ContextBean{
		public final boolean isTrxRequest;
		public final ClientConnectorCallback callback;
		public boolean useSameThread = false;
		public boolean processTrx = true;
		public ContextBean(Boolean isTrxRequest, ClientConnectorCallback callback){
			this.isTrxRequest = isTrxRequest;
			this.callback = callback;
		}
	}
	
}
