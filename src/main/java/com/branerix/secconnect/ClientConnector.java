package com.branerix.secconnect;

import com.branerix.secconnect.net.DefaultHttpConnect;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.net.SessionTimedoutException;

import java.util.Map;

/**
 * Instances of this class can be used to make simple HTTP GET or POST request
 * to exactly one connection. A timed out session ends the request without
 * invoking the callback.
 */
public class ClientConnector implements LSConnector {

	private DefaultHttpConnect httpconnect;

	ClientConnector() {

	}

	/**
	 * Connects to the URI using HTTP GET method and processes response.
	 * 
	 * @param uri
	 * @param callback
	 */
	@Override
	public void httpGet(String uri, ClientConnectorCallback callback) {
		// Stores per-request context with the callback so timeout handling elsewhere can reach the
		// caller; removed in finally so it never outlives the request.
		ClientSecurityContext.setCxtBean(new ClientSecurityContext.ContextBean(true, callback));
		try {
			LsResponse resp = httpconnect.get(uri);
			callback.onResponse(resp);
		} catch (SessionTimedoutException e) {
			// do nothing here
		} finally {
			ClientSecurityContext.removeCxtBean();
		}
	}

	/**
	 * Connects to the URI using HTTP POST method and processes response.
	 * 
	 * @param uri
	 * @param postData
	 * @param headers
	 * @param callback
	 */
	@Override
	public void httpPost(String uri, String postData,
			Map<String, String> headers, ClientConnectorCallback callback) {
		ClientSecurityContext.setCxtBean(new ClientSecurityContext.ContextBean(true, callback));
		try {
			LsResponse resp = httpconnect.post(uri, postData, headers);
			callback.onResponse(resp);
		} catch (SessionTimedoutException e) {
			// do nothing here
		} finally {
			ClientSecurityContext.removeCxtBean();
		}
	}

	/**
	 * Connects to the URI using HTTP POST method with form parameters and
	 * processes response.
	 *  
	 * @param uri
	 * @param formParams
	 * @param callback
	 */
	@Override
	public void httpPost(String uri, Map<String, String> formParams,
			ClientConnectorCallback callback) {
		ClientSecurityContext.setCxtBean(new ClientSecurityContext.ContextBean(true, callback));
		try {
			LsResponse resp = httpconnect.post(uri, formParams);
			callback.onResponse(resp);
		} catch (SessionTimedoutException e) {
			// do nothing here
		} finally {
			ClientSecurityContext.removeCxtBean();
		}
	}

	/**
	 * Must be set before any request; a connector without a connection throws NullPointerException
	 * on the first call.
	 */
	void setHttpConnect(DefaultHttpConnect conn) {
		this.httpconnect = conn;
	}

}
