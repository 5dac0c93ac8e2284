package com.branerix.secconnect;

/**
 * Instances of this class represents a security context that is simplified into
 * authentication status, current http scheme, user name, endpoint,profile name.
 * 
 * {@link ClientAuthenticator#getCurrentStatus()} gets current selected status for reference.
 * Some fields might be null.
 */
public class ClientSecurityContextStatus {

    public final boolean isAuthenticated;

    public final String httpScheme;
    
    public final String endpoint;
    
    public final String profileName;
    
    public final String userName;
    
    /**
     * The first argument is the authenticated flag; any of the string fields may be null.
     */
    ClientSecurityContextStatus(boolean b, String httpScheme, String endpoint,
            String profileName, String userName) {
        this.isAuthenticated = b;
        this.httpScheme = httpScheme;
        this.endpoint = endpoint;
        this.profileName = profileName;
        this.userName = userName;
    }

}
