package com.branerix.secconnect.net;

import java.util.Map;

/**
 * One client per host and port, shared through the registry, so cancel() reaches every request
 * made through that instance.
 */
public interface Lsconnect {

    /**
     * Sends a GET request to the given url, using the server's HTTP configuration. <p>
     * Supports either HTTP or HTTPS requests according to the HTTP configuration. Does not implement
     * OAuth/OpenID authentication. This implies that this method should not be attempted on protected
     * web resources.<p>
     * Only web resources and services served from the native productline server can be accessed with this method.
     *
     * @param endpoint The HTTP endpoint or address for the request.
     * @return LsResponse
     */
    public LsResponse get(String endpoint);

    /**
     * Sends a GET request to the given url, using the server's HTTP configuration.
     * Supports either HTTP or HTTPS requests according to the HTTP configuration. Does not implement
     * OAuth/OpenID authentication. This implies that this method should not be attempted on protected
     * web resources.<p>
     * Only web resources and services served from native productline server can be accessed with this method.
     *
     * @param endpoint The HTTP endpoint or address for the request.
     * @param timeoutMS the timeout after which the request will time out.
     * @return LsResponse
     */
    public LsResponse get(String endpoint, int timeoutMS);

    /**
     * Send a POST request to the given url, using the server's HTTP configuration. <p>
     * Supports either HTTP or HTTPS requests according to the HTTP configuration. Does not implement
     * OAuth/OpenID authentication. This implies that this method should not be attempted on protected
     * web resources.<p>
     * Only web resources and services served from the native productline server can be accessed with this method.
     *
     * @param endpoint The HTTP endpoint or address for the request.
     * @param params The parameters that will be uploaded to the server.
     * @param headers The headers to be used for the request.
     * @return LsResponse
     */
    public LsResponse post(String endpoint, String params, Map<String, String> headers);

    /**
     * Called for every registered client when the registry cancels all connections.
     */
    void cancel();

    /**
     * Send a POST request to the given url, using the server's HTTP configuration.
     * Supports either HTTP or HTTPS requests according to the HTTP configuration. Does not implement
     * OAuth/OpenID authentication. This implies that this method should not be attempted on protected
     * web resources.<p>
     * Only those web resources and services served from the native productline server can be accessed with this method.
     *
     * @param endpoint The HTTP endpoint or address for the request.
     * @param params The parameters specified as a map that will be uploaded in the request body to the server.
     * @return LsResponse
     */
    public LsResponse post(String endpoint, Map<String, String> params);

}
