/*
 * Declares HTTP GET and POST operations that report their outcome through a
 * ClientConnectorCallback, not a return value.
 */
package com.branerix.secconnect;

import java.util.Map;

public interface LSConnector {
	void httpGet(String url, ClientConnectorCallback callback);
	void httpPost(String url, String body, Map<String, String> headers, ClientConnectorCallback callback);
	void httpPost(String url, Map<String, String> params, ClientConnectorCallback callback);
}
