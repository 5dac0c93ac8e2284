package com.branerix.secconnect;

import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.LsconnectLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents the registry that consists of "SecurityContext" as
 * values against the lower-cased host and port of its endpoint as key.
 */
public class ClientSecurityCxtRegistry {

    private static final String TAG = "ClientSecurityCxtRegistry";

    private static ClientSecurityCxtRegistry registry = null;

    private Map<String, ClientSecurityContext> contexts = null;

    private ClientSecurityContext selectedContext = null;

    private ClientSecurityCxtRegistry() {
        // Concurrent map so contexts can be read and added from several threads without external
        // locking.
        contexts = new ConcurrentHashMap<String, ClientSecurityContext>();
    }

    /**
     * Gets Client Security Context Registry immplementation class object
     */
    public static ClientSecurityCxtRegistry getInstance() {
        // Same unlocked fast path as the authenticator singleton; only the first creation is
        // locked.
        if (registry != null) {
            return registry; // avoid expense of locking if not necessary
        }
        synchronized (ClientSecurityCxtRegistry.class) {
            if (registry == null) {
                registry = new ClientSecurityCxtRegistry();
            }
        }
        return registry;
    }

    /**
     * Removes registry entity whose key is the host and port of the given
     * endpoint.
     * 
     * @param endpoint
     */
    public void removeContext(String endpoint) {
        try {
            // Empty endpoints are ignored; malformed ones are only logged.
            if (CommonsUtil.isEmptyString(endpoint)) {
                return;
            }
            URL url = CommonsUtil.getUrl(endpoint);
            String key = url.getHost().toLowerCase();
            key = key + ":" + url.getPort();
            contexts.remove(key);
        } catch (MalformedURLException e) {
            LsconnectLog.e(TAG, e);
        }
    }

    /**
     * Returns all contexts for which isAuthenticated is set to be true.
     * Typically users of this class may invoke this method to get all
     * authenitcated contexts.
     * 
     * @return all contexts for which isAuthenticated is set to be true.
     */
    public List<ClientSecurityContext> getAuthenticatedContexts() {
        List<ClientSecurityContext> list = new ArrayList<ClientSecurityContext>();
        Collection<ClientSecurityContext> values = contexts.values();
        for (ClientSecurityContext cxt : values) {
            if (cxt.isAuthenticated()) {
                list.add(cxt);
            }
        }
        return list;
    }

    /**
     * Gives the context registered for the host and port of the endpoint.
     * 
     * @param endpoint
     *            endpoint url.
     * 
     * @return the Context if found or null.
     */
    public ClientSecurityContext getContext(String endpoint) {
        String key = null;
        try {
            URL url = CommonsUtil.getUrl(endpoint);
            key = url.getHost().toLowerCase();
            key = key + ":" + url.getPort();
        } catch (MalformedURLException e) {
            // Unlike removeContext and resolveContext, a malformed endpoint here is an error for
            // the caller.
            throw new IllegalArgumentException(e);
        }

        return contexts.get(key);

    }

    /**
     * Resolves for the appropriate {@link ClientSecurityContext} that is
     * equivalent to the url. If the {@link ClientSecurityContext} does not
     * exist, then it tries to create one.
     * 
     * @param endpoint
     *            Full canonical URL.
     * @param userName
     *            display user name for a newly created context.
     * @return the resolved context, or null if the endpoint is empty or malformed.
     */
    public ClientSecurityContext resolveContext(String endpoint, String userName) {
        ClientSecurityContext cxt = null;

        if (CommonsUtil.isEmptyString(endpoint)) {
            LsconnectLog.d(TAG, "resolveContext:empty endpoint");
            return cxt;
        }

        URL url = null;

        String host = null;
        String resolvedEndpoint = null;

        try {
            url = CommonsUtil.getUrl(endpoint);
            host = url.getHost().toLowerCase();
            resolvedEndpoint = host + ":" + url.getPort();
        } catch (MalformedURLException e) {
            LsconnectLog.e(TAG, e);
            return cxt;
        }

        cxt = contexts.get(resolvedEndpoint);

        if (cxt != null) {
            return cxt;
        }

        cxt = new ClientSecurityContext();
        // The stored endpoint is the host:port key, not the full URL passed in.
        cxt.setEndpoint(resolvedEndpoint);

        // A new context is filled from the profile provider before being registered, so lookups
        // never see a half-built context.
        RemoteConfigAwareProfileProvider.getInstance().populateContext(cxt);

        if (!CommonsUtil.isEmptyString(userName)) {
            cxt.setDisplayUserName(userName);
        }

        // Check and put are not atomic; two threads may both create a context for the same key,
        // and the later one replaces the earlier.
        contexts.put(resolvedEndpoint, cxt);

        return cxt;
    }

    /**
     * @return the selectedContext
     */
    public ClientSecurityContext getSelectedContext() {
        return selectedContext;
    }

    /**
     * @param selectedContext
     *            the selectedContext to set
     */
    public void setSelectedContext(ClientSecurityContext selectedContext) {
        this.selectedContext = selectedContext;
    }

}
