/*
 * Sends HTTP GET and POST requests through a pooled Apache HttpClient and turns each reply into an
 * LsResponse holding the body bytes, the status code and the headers. The webkit CookieManager is
 * the shared cookie store. Each request gets a cookie context built from it, Set-Cookie headers
 * are written back to it, and those hosts are recorded so clean() can expire them. The public
 * calls wrap the internal methods in a CallableConnection run by CommandExecutor, which carries
 * the caller's ContextBean onto the worker thread. After a reply, processTrxConnectionResult may
 * follow an SSO redirect and replay the request, or abort with SessionTimedoutException. Network
 * failures become empty responses that carry a status, and every started request is tracked weakly
 * so cancel() can abort it.
 */
package com.branerix.secconnect.net;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.ClientSecurityContext;
import com.branerix.secconnect.ClientSecurityContext.ContextBean;
import com.branerix.secconnect.ClientSecurityCxtRegistry;
import com.branerix.secconnect.CommandExecutor;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.net.LsResponse.AuthResponseStatus;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.LsconnectLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;

/**
 * HttpConnect class for calling http(s) connection.
 */
public class DefaultHttpConnect implements Lsconnect {

	private static final String TAG = DefaultHttpConnect.class.getName();
	
	public static final String SSOCLIENT_HEADER_NAME = "_ssoClientType";
	public static final String SSOCLIENT_HEADER_VALUE = "DROIDCLIENT";

	public final String USER_AGENT = "Commons-HttpClient";

	private final int DEFAULT_CONN_TIMEOUT = 30 * 1000;
	private final int DEFAULT_SO_TIMEOUT = 30 * 1000;
	private final String endpoint;

	/** Pool enabled ssoclient */
	private final DefaultHttpClient client;

	private final ArrayList<WeakReference<HttpRequestBase>> histrequests = new ArrayList<WeakReference<HttpRequestBase>>();
	// endpoints whose cookies were synced, expired again in clean()
	private Set<String> hosts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private ClientSecurityCxtRegistry registry = null;


	/**
	 * Redirects are switched off, so 302 replies come back to the callers; getInternal and the
	 * logout branch of the form post handle them themselves. Both timeouts are 30 s. The
	 * connection manager is passed in and may be shared with other instances.
	 */
	DefaultHttpConnect(ThreadSafeClientConnManager cm, String endpoint) {
		this.endpoint = endpoint;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DEFAULT_SO_TIMEOUT);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpProtocolParams.setUserAgent(params, USER_AGENT);
		HttpClientParams.setRedirecting(params, false);
		this.client = new DefaultHttpClient(cm, params);
		String proxyIP = AppConfigUtil.getProxyIP();
		// The proxy is set as the client's default route only when a proxy IP is configured; the
		// port comes from the same config.
		if (!CommonsUtil.isEmptyString(proxyIP)) {
			client.getParams().setParameter("http.route.default-proxy",
					new HttpHost(proxyIP, AppConfigUtil.getProxyPort()));
		}
		registry = ClientSecurityCxtRegistry.getInstance();
	}

	/**
	 * Expires the cached cookies of the endpoint and of all hosts whose
	 * cookies were synced.
	 */
	public void clean() {
		// Drops expired entries first, so only live cookies are read back and rewritten below.
		CookieManager cm = CookieManager.getInstance();
		cm.removeExpiredCookie();

		// The endpoint is added every time, so its cookies are expired even if no reply ever set
		// one.
		hosts.add(endpoint);

		// expire the cookies
		String cookieval;

		Iterator<String> iter = hosts.iterator();
		String url;
		while (iter.hasNext()) {
			url = iter.next();
			cookieval = cm.getCookie(url);
			// The cookie string read for the url is written back with an Expires attribute in the
			// past, which makes webkit treat it as expired.
			if (!CommonsUtil.isEmptyString(cookieval)) {
				cm.setCookie(url, cookieval
						+ "; Expires=Thu, 01-Dec-94 16:00:00 GMT");
			}
		}
		// Clearing the set means a later clean() only touches hosts synced after this one, plus
		// the endpoint.
		hosts.clear();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * builds up the HttpContext by fetching the cookie from the android cache.
	 * 
	 * @param url
	 *            used for fetching cookie from the webkit's cache.
	 * @return the context holding the cookie store
	 */
	private BasicHttpContext buildContext(final String url) {
		// Turns webkit's cookie string for the url into HttpClient cookies. For example, "SID=x;
		// lang=en" becomes two cookies on the url's host with path "/", both marked secure when
		// the url is https.
		BasicCookieStore cookieStore = new BasicCookieStore();
		final CookieManager cm = CookieManager.getInstance();

		if (cm.hasCookies()) {
			String host;
			try {
				final URL url1 = CommonsUtil.getUrl(url);
				host = url1.getHost();
			} catch (MalformedURLException e) {
				LsconnectLog.e(TAG, e);
				return new BasicHttpContext();
			}
			final String cookieval = cm.getCookie(url);
			final boolean isHTTPSUrl = URLUtil.isHttpsUrl(url);
			if (cookieval != null) {
				for (final String name_value_pair : cookieval.split(";")) {
					// Parts whose value contains '=' split into more than two pieces and are
					// skipped: "t=a=b" gives three. "a=" gives one piece, because split drops
					// trailing empty strings. Only the name is trimmed, not the value.
					String[] nv = name_value_pair.split("=");

					/*
					 * Need to check nv.length because split("=") may result in
					 * an array of only 1 element when there was no '=', an
					 * ArrayIndexOutOfBoundsException would be thrown when
					 * calling nv[1]!
					 */
					if (nv.length == 2
							&& !CommonsUtil.isEmptyString(nv[0])) {
						BasicClientCookie cookie = new BasicClientCookie(
								nv[0].trim(), nv[1]);
						cookie.setDomain(host);
						cookie.setPath("/");
						if (isHTTPSUrl)
							cookie.setSecure(true);
						cookieStore.addCookie(cookie);
					}
				}

			}
		}

		BasicHttpContext lc = new BasicHttpContext();
		lc.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		return lc;
	}

	/**
	 * Synchronized like cancel(), so the list is not changed while cancel() walks and clears it.
	 * Weak references let finished requests be collected without removing them here.
	 */
	private synchronized void addToHistList(final HttpRequestBase req) {
		final WeakReference<HttpRequestBase> ref = new WeakReference<HttpRequestBase>(
				req);
		try {
			histrequests.add(ref);
		} catch (ConcurrentModificationException e) {
			histrequests.add(ref);
		}
	}

	/**
	 * A quick probe: parameters set on the request override the client's 30 s defaults for this
	 * call only (3 s to connect, 5 s to read). Otherwise it takes the same path as get().
	 */
	public LsResponse checkReachability(String urlStr){
		final HttpGet hget = new HttpGet(urlStr);
		HttpParams httpParam = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParam, 3000);
		HttpConnectionParams.setSoTimeout(httpParam, 5000);
		hget.setParams(httpParam);
		return getInternalAsync(urlStr, hget);
	}
	
	@Override
	public LsResponse get(final String url) {
		final HttpGet hget = new HttpGet(url);
		return getInternalAsync(url, hget);
	}

	/**
	 * Repeats while the status is 400 or above, or -1. With retries = 3 and every reply failing,
	 * get runs for the first call and then once with counter 1, 2 and 3, stopping at 3 >= 3: four
	 * calls in all. Even retries = 0 makes one retry, because the check comes after the second
	 * call.
	 */
	@Override
	public LsResponse get(final String url, int retries) {
		LsResponse resp = get(url);
		int counter = 1;
		while (resp.httpStatusCode >= 400 || resp.httpStatusCode == -1) {
			resp = get(url);
			if (counter >= retries) {
				break;
			}
			counter++;
		}
		return resp;
	}

	/**
	 * Carries the caller's ContextBean to the executing thread. processTrxConnectionResult and the
	 * 302 check in getInternal read the bean through ClientSecurityContext, so they must see the
	 * bean of the thread that started the call.
	 */
	protected static abstract class CallableConnection implements Callable<LsResponse> {
		protected ContextBean bean = null;
		protected String url = null;
		protected Map<String, String> formParams = null;
		protected DefaultHttpConnect conn;
		
		public CallableConnection(final ContextBean bean, final String url, 
				final Map<String, String> map, final DefaultHttpConnect conn) {
			this.bean = bean;
			this.url = url;
			this.formParams = map;
			this.conn = conn;
		}
		
		@Override
		public LsResponse call() throws Exception {
			LsResponse resp;
			
			// The bean is installed before callInternal and removed in finally, so the executing
			// thread does not keep it for a later task, even when the call throws.
			ClientSecurityContext.setCxtBean(bean);
			try {
				resp = callInternal();
			} finally {
				ClientSecurityContext.removeCxtBean();
			}
			
			return resp;
		}

		public abstract LsResponse callInternal() throws Exception;
	}
	
	/**
	 * Runs inline only when the bean asks for the same thread. processTrxConnectionResult sets
	 * that flag when it replays a request. A null bean still goes through CommandExecutor, with
	 * null installed as its bean.
	 */
	protected LsResponse getInternalAsync(final String url, final HttpGet hget) {
		LsResponse resp;
		ContextBean bean = ClientSecurityContext.getCxtBean();
		if (bean != null && bean.useSameThread) {
			resp = getInternal(url, hget);
		} else {
			CallableConnection cc = new CallableConnection(bean, url, null , this) {

				@Override
				public LsResponse callInternal() throws Exception {
					return conn.getInternal(url, hget);
				} 
			};
			
			resp = CommandExecutor.getInstance().submitConnection(cc);
		}
		
		
		return resp;
	}
	
	/**
	 * Makes an http get connection call.
	 * 
	 * @param url
	 * @param hget
	 *            the request to execute, created from the url when null
	 * @return the response, or an empty response carrying the failure status
	 */
	protected LsResponse getInternal(final String url, HttpGet hget) {
		LsconnectLog.d(TAG, "(GET)" + url);
		LsResponse resp;
		try {
			if (hget == null) {
				hget = new HttpGet(url);
			}
			// adding device spec
			String clientDeviceSpec = ClientAuthenticator.getInstance().getDeviceInfoAsString();

			// Every request carries the device description from ClientAuthenticator in this
			// header.
			hget.setHeader("_clientDeviceSpec", clientDeviceSpec);
			// Recorded before execution, so cancel() can abort the request while it is still in
			// flight.
			addToHistList(hget);

			final HttpResponse response = client.execute(hget, buildContext(url));

			final HttpEntity entity = response.getEntity();
			byte[] contents = null;
			if (entity != null) {
				contents = toBytes(entity);
			}
			// Cookies are synced before the transaction check below, so a replayed request sees
			// cookies set by this reply.
			final Map<String, List<String>> headers = toMap(response);
			syncCookies(headers, url);

			final StatusLine line = response.getStatusLine();
			final LsResponse lsresp = new LsResponse(contents,
					line.getStatusCode(), headers);
			resp = processTrxConnectionResult(lsresp, hget);
			// Only transaction requests follow a 302 here. The first Location value is fetched
			// with a fresh GET through the same method, so each further 302 leads to another call.
			// The header key must match "Location" exactly, because toMap keys are case-sensitive.
			if (resp.httpStatusCode == 302) {
				ContextBean bean = ClientSecurityContext.getCxtBean();
				if (bean != null && bean.isTrxRequest) {
					List<String> urls = resp.headers.get("Location");
					if (urls != null && urls.size() > 0) {
						String rurl = urls.get(0);
						resp = getInternal(rurl, new HttpGet(rurl));
					}
				}
			}
		} catch (final ConnectTimeoutException e) {
			resp = LsResponse.getEmptyResponse();
			resp.setExceptionMessage(e.getMessage());
			resp.setAuthStatus(AuthResponseStatus.NETWORK_TIMEOUT);
		} catch (final HttpHostConnectException e) {
			resp = LsResponse.getEmptyResponse();
			resp.setExceptionMessage(e.getMessage());
			resp.setAuthStatus(AuthResponseStatus.HOST_NOT_REACHABLE);
		} catch (final UnknownHostException e) {
			resp = LsResponse.getEmptyResponse();
			resp.setExceptionMessage(e.getMessage());
			resp.setAuthStatus(AuthResponseStatus.HOST_NOT_REACHABLE);
			//hostname can't be resolved, no retries
			resp.setRetryable(false);
		} catch (InterruptedIOException e) {
			resp = LsResponse.getEmptyResponse();
			resp.setExceptionMessage(e.getMessage());
			resp.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
		} catch (IOException e) {
			resp = LsResponse.getEmptyResponse();
			resp.setExceptionMessage(e.getMessage());
			resp.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
		} catch (Throwable e) {
			Log.e(TAG,"IOException",e);
			if(e instanceof SessionTimedoutException){
				throw (SessionTimedoutException)e;
			}
			resp = LsResponse.getEmptyResponse();
			resp.setExceptionMessage(e.getMessage());
			resp.setAuthStatus(AuthResponseStatus.GENERAL_FAILURE);
		}
		return resp;
	}
	
	/**
	 * The request is executed on the executor, but the transaction check runs afterwards on the
	 * caller's thread with the caller's bean. executeRequestInternal itself never checks
	 * transactions, so a replayed request cannot trigger another redirect from inside it.
	 */
	public LsResponse executeRequest(final HttpRequestBase req) {
		final ContextBean bean = ClientSecurityContext.getCxtBean();
		CallableConnection cc = new CallableConnection(bean, null, null, this) {
			@Override
			public LsResponse callInternal() throws Exception {
				return conn.executeRequestInternal(req);
			} 
		};
		LsResponse resp = CommandExecutor.getInstance().submitConnection(cc);
		return processTrxConnectionResult(resp, req);
	}

	@Override
	public LsResponse post(final String url, final String content,
			final Map<String, String> reqheaders) {
		final ContextBean bean = ClientSecurityContext.getCxtBean();
		CallableConnection cc = new CallableConnection(bean, url, null , this) {
			
			@Override
			public LsResponse callInternal() throws Exception {
				return conn.postInternal(url, content, reqheaders);
			} 
		};
		return CommandExecutor.getInstance().submitConnection(cc);
	}
	
	protected LsResponse postInternal(final String url, final String content,
			final Map<String, String> reqheaders) {
		LsconnectLog.d(TAG, "(POST Url)" + url);
		LsResponse lsresp;
		try {
			final HttpPost httppost = new HttpPost(url);
			// add device spec
			String clientDeviceSpec = ClientAuthenticator
					.getInstance().getDeviceInfoAsString();

			httppost.setHeader("_clientDeviceSpec",
					clientDeviceSpec);

			String name;
			// The caller's headers are set after the device-spec header, so a caller entry with
			// the same name replaces it. reqheaders must not be null.
			for (Iterator<String> iter = reqheaders.keySet().iterator(); iter
					.hasNext();) {
				name = iter.next();
				httppost.setHeader(name, reqheaders.get(name));

			}

			addToHistList(httppost);

			// attach the content to the post request
			httppost.setEntity(new StringEntity(content));
			final HttpResponse resp = client.execute(httppost,
					buildContext(url));
			final Map<String, List<String>> headers = toMap(resp);
			syncCookies(headers, url);

			// process the response and bring back the message

			final HttpEntity dataentity = resp.getEntity();
			byte[] contents = null;
			if (dataentity != null) {
				contents = toBytes(dataentity);
			}

			final LsResponse lsresp1 = new LsResponse(contents, resp
					.getStatusLine().getStatusCode(), headers);
			lsresp = processTrxConnectionResult(lsresp1, httppost);
		} catch (final ConnectTimeoutException e) {
			Log.e(TAG, "ConnectTimeoutException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_TIMEOUT);
		} catch (final HttpHostConnectException e) {
			Log.e(TAG, "HttpHostConnectException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.HOST_NOT_REACHABLE);
		} catch (InterruptedIOException e) {
			Log.e(TAG, "InterruptedIOException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
		} catch (Throwable e) {
			Log.e(TAG, "Throwable", e);
			if(e instanceof SessionTimedoutException){
				throw (SessionTimedoutException)e;
			}
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.GENERAL_FAILURE);
		}
		return lsresp;
	}

	@Override
	public LsResponse post(final String url, final Map<String, String> formParams) {
		final ContextBean bean = ClientSecurityContext.getCxtBean();
		CallableConnection cc = new CallableConnection(bean, url, formParams , this) {
			
			@Override
			public LsResponse callInternal() throws Exception {
				return conn.postInternal(url, formParams);
			} 
		};
		return CommandExecutor.getInstance().submitConnection(cc);
	}

	/**
	 * Form post for the SSO flow. The SSO_STATUS reply header may rewrite the headers before
	 * cookies are synced, so what callers and the cookie cache see can differ from what the server
	 * sent.
	 */
	protected LsResponse postInternal(final String url, final Map<String, String> formParams) {

		LsconnectLog.d(TAG, "(POST Url)" + url);
		LsResponse lsresp;
		try {
			final HttpPost httppost = new HttpPost(url);

			String clientDeviceSpec = ClientAuthenticator.getInstance().getDeviceInfoAsString();
			httppost.setHeader("_clientDeviceSpec", clientDeviceSpec);
			addToHistList(httppost);

			final List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			for (String key : formParams.keySet()) {
				String v = formParams.get(key);
				formparams.add(new BasicNameValuePair(key, v));
			}

			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					formparams, HTTP.UTF_8);

			httppost.setEntity(entity);

			HttpResponse resp = client.execute(httppost, buildContext(url));

			final Map<String, List<String>> headers = toMap(resp);

			// process the response and bring back the message

			final List<String> status = headers.get("SSO_STATUS");
			
			String responseString = "";
			byte[] contents = null;

			// Acts only when SSO_STATUS appears exactly once. The value is lower-cased with a
			// fixed locale, so the comparisons below ignore case whatever the device's locale is.
			if (status != null && status.size() == 1) {
				final String str = status.get(0);
				if (!CommonsUtil.isEmptyString(str)) {
					final String statusKey = str.toLowerCase(Locale.ENGLISH);
					// For example, a body "_session=abc&x=1" yields the cookie "C.LWSN=abc;
					// Path=/" and SSO_STATUS "LoginSuccessful", and the syncCookies call below
					// then stores that cookie under the url's endpoint. Because contents is filled
					// here, the body is not read a second time later.
					if (statusKey.equals("getxfersession")) {
						// the body carries the transferred session key, which
						// is turned into a session cookie
						HttpEntity entityContents = resp.getEntity();

						if (entityContents != null) {
							if (entity != null) {
								contents = toBytes(entityContents);
							}
							responseString = new String(contents);
						}
						Map<String, String> map = getQueryMap(responseString);
						String session = map.get("_session");
						
						// The synthetic Set-Cookie list replaces any Set-Cookie headers the server
						// sent with this reply.
						final List<String> cookie = Arrays.asList(new String[]{"C.LWSN="+session+"; Path=/"});
						final List<String> statusNew = Arrays.asList(new String[]{"LoginSuccessful"});
						headers.put("SSO_STATUS", statusNew);
						headers.put("Set-Cookie", cookie);
					} else if (statusKey.equals("logoutsuccessful")) {

						// follow the logout redirect
						if (resp.getStatusLine().getStatusCode() == 302) {
							// getFirstHeader matches header names regardless of case, so
							// "location" here finds a "Location" header.
							final org.apache.http.Header header = resp
									.getFirstHeader("location");
							if (header != null) {
								String redirectlocation = header.getValue();
								LsconnectLog.d(TAG, "(POST Url - redirect again)"
										+ redirectlocation);
								// The same POST is sent again using the cookies of the redirect
								// location, once the first reply has released its connection. Its
								// headers replace the first reply's headers completely.
								if (resp.getEntity() != null) {
									// Consuming the first body releases its pooled connection
									// before the same client runs the second request.
									resp.getEntity().consumeContent();
								}
								// The same HttpPost object, still aimed at the original url, is
								// executed again; only its cookie context comes from the redirect
								// location.
								resp = client.execute(httppost,
										buildContext(redirectlocation));
								headers.clear();
								headers.putAll(toMap(resp));
							}
						}
					}
				}
			}
			// Cookies are always stored under the original url's endpoint, even after the logout
			// re-post.
			syncCookies(headers, url);
			HttpEntity dataentity = resp.getEntity();
			// Skipped when the getxfersession branch already read the body, because an entity
			// stream can be read only once.
			if (dataentity != null && contents == null) {
				contents = toBytes(dataentity);
			}
			final LsResponse lsresp1 = new LsResponse(contents, resp
					.getStatusLine().getStatusCode(), headers);
			lsresp = processTrxConnectionResult(lsresp1, httppost);
		} catch (final ConnectTimeoutException e) {
			Log.e(TAG, "ConnectTimeoutException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_TIMEOUT);
		} catch (final HttpHostConnectException e) {
			Log.e(TAG, "HttpHostConnectException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.HOST_NOT_REACHABLE);
		} catch (final InterruptedIOException e) {
			Log.e(TAG, "InterruptedIOException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
		} catch (final IOException e) {
			Log.e(TAG, "IOException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
		} catch (Throwable e) {
			Log.e(TAG, "Throwable", e);
			if(e instanceof SessionTimedoutException){
				throw (SessionTimedoutException)e;
			}
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.GENERAL_FAILURE);
		}
		return lsresp;
	}

	/**
	 * Acts only for transaction requests that still have processTrx set, and only on the first
	 * SSO_REDIRECTURL value. When no context is selected, one is resolved from the endpoint of the
	 * selected context info.
	 */
	private LsResponse processTrxConnectionResult(final LsResponse resp, final HttpRequestBase reqBase) {
		ContextBean bean = ClientSecurityContext.getCxtBean();
		if (bean != null && bean.isTrxRequest && bean.processTrx) {
			List<String> params = resp.headers.get("SSO_REDIRECTURL");
			if (params == null || params.size() == 0) {
				return resp;
			}
			ClientSecurityContext currentCxt = registry.getSelectedContext();
			if (currentCxt == null) {
				String endpoint = LsconnectTaskHelper.getSelectedCxtInfo().get("endpoint");
				currentCxt = registry.resolveContext(endpoint, null);
			}
			String rurl = params.get(0);
			if (rurl != null) {
				//check for trx timeout
				if (rurl.indexOf("_action=TIMEOUTASSERT") > 0) {
					currentCxt.setPendingTrxRequest(true);
					currentCxt.setTimedout(true);
					RemoteConfigAwareProfileProvider provider = RemoteConfigAwareProfileProvider.getInstance();
					provider.updateProfileStatus(currentCxt.getEndpoint(), AuthResponseStatus.TIMED_OUT.toString());
					currentCxt.storeRequest(reqBase,bean.callback);
					LsconnectTaskHelper.openPasswordLoginFromTrx();
					throw new SessionTimedoutException();
				} else {
					// Setting useSameThread and clearing processTrx on the shared bean stops this
					// check from running again for the replay, and makes later GETs for this bean
					// run inline. The original request is replayed directly only if following the
					// redirect left the context authenticated and not timed out; otherwise the
					// first response is returned.
					currentCxt.resetRedirect();
					bean.useSameThread = true;
					bean.processTrx = false;
					currentCxt.urlRedirect(rurl);
					if (currentCxt.isAuthenticated() && !currentCxt.isTimedout()) {
						return executeRequestInternal(reqBase);
					}
				}
			}
		}
		return resp;
	}
	
	/**
	 * Executes an already built request without the device-spec header or history tracking. Both
	 * the cookie context and the cookie sync are keyed by the request's host name, not its full
	 * url.
	 */
	private LsResponse executeRequestInternal(final HttpRequestBase reqBase) {
		LsResponse lsresp;
		try {
			String host = reqBase.getURI().getHost();

			HttpResponse resp = client.execute(reqBase, buildContext(reqBase
					.getURI().getHost()));
			final Map<String, List<String>> headers = toMap(resp);
			syncCookies(headers, host);

			// process the response and bring back the message

			final HttpEntity dataentity = resp.getEntity();
			byte[] contents = null;
			if (dataentity != null) {
				contents = toBytes(dataentity);
			}
			lsresp = new LsResponse(contents, resp.getStatusLine()
					.getStatusCode(), headers);

		} catch (final ConnectTimeoutException e) {
			Log.e(TAG, "ConnectTimeoutException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_TIMEOUT);
		} catch (final HttpHostConnectException e) {
			Log.e(TAG, "HttpHostConnectException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.HOST_NOT_REACHABLE);
		} catch (final InterruptedIOException e) {
			Log.e(TAG, "InterruptedIOException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
		} catch (final IOException e) {
			Log.e(TAG, "IOException", e);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(e.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.NETWORK_FAILURE);
		} catch (Throwable t) {
			Log.e(TAG, "IOException", t);
			lsresp = LsResponse.getEmptyResponse();
			lsresp.setExceptionMessage(t.getMessage());
			lsresp.setAuthStatus(AuthResponseStatus.GENERAL_FAILURE);
		}
		return lsresp;
	}
	
	/**
	 * Stores the cookies of the response in the webkit cookie cache.
	 * 
	 * @param headers
	 *            the response headers
	 * @param url
	 *            the requested url
	 * @throws MalformedURLException
	 */
	private void syncCookies(final Map<String, List<String>> headers,
			final String url) throws MalformedURLException {
		// Each Set-Cookie value is stored under the url's endpoint, and the endpoint is added to
		// hosts for clean(). A malformed url throws MalformedURLException, an IOException, so
		// callers report it as NETWORK_FAILURE.
		final String ep = CommonsUtil.getEndpoint(url);
		final CookieManager cm = CookieManager.getInstance();

		final List<String> cookies = headers.get("Set-Cookie");
		if (cookies != null) {
			for (String v : cookies) {
				cm.setCookie(ep, v);
			}
			CookieSyncManager.getInstance().sync();
			hosts.add(ep);
		}
	}

	/**
	 * Groups repeated header names into one list in arrival order, such as two Set-Cookie headers.
	 * Lookups are case-sensitive, unlike HttpClient's own header lookup.
	 */
	private Map<String, List<String>> toMap(HttpResponse resp) {
		Header[] headers = resp.getAllHeaders();
		List<String> values;
		Map<String, List<String>> map = new HashMap<String, List<String>>();

		for (Header h : headers) {
			values = map.get(h.getName());
			if (values == null) {
				values = new ArrayList<String>();
				map.put(h.getName(), values);
			}
			values.add(h.getValue());
		}
		return map;
	}

	/**
	 * Returns null when the body is empty at the first read. Otherwise it copies in 1024-byte
	 * chunks until read returns -1: a 2500-byte body is read as 1024, 1024 and 452 bytes. Closing
	 * the buffered stream also closes the entity stream.
	 */
	private byte[] toBytes(HttpEntity entity) throws IllegalStateException,
			IOException {
		byte[] bytes = new byte[1024];
		Arrays.fill(bytes, (byte) 0);
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			is = entity.getContent();
			bis = new BufferedInputStream(is, 8 * 1024);
			int len = bis.read(bytes);
			if (len < 0)
				return null;

			ByteArrayOutputStream dataHolder = new ByteArrayOutputStream();
			while (len > 0) {
				dataHolder.write(bytes, 0, len);
				Arrays.fill(bytes, (byte) 0);
				len = bis.read(bytes);
			}
			return dataHolder.toByteArray();
		} finally {
			if (bis != null)
				bis.close();
		}

	}

	@Override
	public synchronized void cancel() {
		// Requests already collected by the garbage collector give null and are skipped. Aborting
		// makes any blocked execute call fail, which the internal methods report as a network
		// failure.
		for (final WeakReference<HttpRequestBase> wr : histrequests) {
			HttpRequestBase req = wr.get();
			if (req != null) {
				req.abort();
			}
		}
		// Clearing means cancel() affects only requests started before it.
		histrequests.clear();
	}

	/**
	 * Splits a query string into names and values, keeping any '=' inside a value. "a=1&b" gives
	 * {a=1, b=""}, and an empty query gives the single entry "" -> "". With repeated names, the
	 * last one wins.
	 */
	private Map<String, String> getQueryMap(String query) {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		
		for (String param : params) {
			// Each pair is expected in the form name=value; a missing value is taken as empty.
			String[] pair = param.split("=", 2);
			map.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		return map;
	}
}
