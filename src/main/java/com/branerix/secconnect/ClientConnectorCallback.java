package com.branerix.secconnect;

import com.branerix.secconnect.net.LsResponse;

/**
 * The callback delegate interface that is used to process the connection response.
 * 
 * @see ClientConnector
 */
public interface ClientConnectorCallback {
	
	/**
	 * Gets invoked with the response of a connection operation.
	 * 
	 * @param res represents connection response
	 */
	public void onResponse(LsResponse res);

}
