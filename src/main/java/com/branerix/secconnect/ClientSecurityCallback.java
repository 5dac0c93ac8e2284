package com.branerix.secconnect;

/**
 * The client delegate callback interface that sends notification to client
 * about authentication.
 * 
 * @see ClientAuthenticator
 */
public interface ClientSecurityCallback {
    /**
     * Notifies client that authentication is completed.
     * <p>
     * The client app code may invoke connector for http operation.
     */
    public void wasAuthenticated();
}
