/*
 * Keeps one process-wide registry that hands out one Lsconnect per host and port, all sharing a
 * single pooled Apache HttpClient connection manager. getInstance creates the registry lazily, and
 * its constructor runs init. init builds the pool with http and https schemes and starts a
 * background task that prunes stale pooled connections every ten seconds. getHttpConnect and
 * removeHttpConnect derive the same host:port key from an endpoint. shutdownInternal stops the
 * task, drops the map and shuts the pool down.
 */
package com.branerix.secconnect.net;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.LsconnectLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class LsconnectRegistry {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built registry
     * to other threads.
     */
    private static volatile LsconnectRegistry registry        = null;
    private Map<String, Lsconnect> connectionMap = null;
    private ThreadSafeClientConnManager cm = null;

    private ScheduledExecutorService executor = null;

    /**
     * Calls cancel on every cached connect; the entries stay in the map, so later lookups return
     * the same objects.
     */
    void cancelAllConnectsInternal() {
        Collection<Lsconnect> list = connectionMap.values();
        for (Lsconnect conn : list) {
            conn.cancel();
        }
    }

    /**
     * Frees pooled connections whose keep-alive has expired and those idle over 30 seconds; with
     * the 10-second schedule, an idle connection closes roughly 30 to 40 seconds after its last
     * use.
     */
    void cleanUpConnectionsInternal() {
        if (this.cm != null) {
            this.cm.closeExpiredConnections();
            this.cm.closeIdleConnections(30, TimeUnit.SECONDS);
        }
    }

    void shutdownInternal() {
        // The executor is stopped before the pool it cleans is shut down; a cleanup that is
        // already running may still finish.
        executor.shutdown();
        executor = null;
        if (connectionMap != null) {
            connectionMap.clear();
            connectionMap = null;
        }
        if (cm != null) {
            cm.shutdown();
            cm = null;
        }
    }

    static LsconnectRegistry getInstance() {
        if (registry != null) {
            return registry;
        }
        // The second check under the class lock keeps two racing callers from each building a
        // registry.
        synchronized (LsconnectRegistry.class) {
            if (registry == null) {
                registry = new LsconnectRegistry();
            }
        }
        return registry;
    }

    LsconnectRegistry() {
        this.init();
    }

    void init() {
        // Shuts down any earlier pool, so its sockets are released when init runs again.
        if (this.cm != null) {
            this.cm.shutdown();
            this.cm = null;
        }
        connectionMap = new ConcurrentHashMap<String, Lsconnect>();
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.element-charset", "UTF-8");
        params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // If the TLS factory cannot be built, the error is only logged and no https scheme is
        // registered, leaving the pool with http alone.
        try{
            SSLSocketFactory sslFac = new DefaultSSLSocketFactory(null);
            Scheme httpsScheme = new Scheme("https", sslFac, 443);
            schemeRegistry.register(httpsScheme);
        }catch(Exception e) {LsconnectLog.e("LsconnectRegistry", e);}

        // A caller waits at most 5000 ms for a free pooled connection; the pool holds at most 8
        // connections per route and 40 in total.
        ConnManagerParams.setTimeout(params, 5000);
        ConnPerRoute route = new ConnPerRouteBean(8);
        ConnManagerParams.setMaxConnectionsPerRoute(params, route);
        ConnManagerParams.setMaxTotalConnections(params, 40);
        this.cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        initCleanup();
    }

    // Periodically closes expired and idle pooled connections.
    private void initCleanup() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // Runs first after 10 seconds, then every 10 seconds, through the static registry field.
        // Any Throwable is caught and logged, because an escaping exception would stop all later
        // runs of a fixed-rate task.
        executor.scheduleAtFixedRate(new Runnable(){
            @Override public void run() {
                try{
                    registry.cleanUpConnectionsInternal();
                }catch(Throwable t) { LsconnectLog.e("LsconnectionService", t); }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Drops the cached connect for the endpoint's key without cancelling it; a malformed endpoint
     * surfaces as an IllegalArgumentException.
     */
    void removeHttpConnect(String endpoint){
        String key = null;
        try{
            URL url = CommonsUtil.getUrl(endpoint);
            key = url.getHost().toLowerCase() + ":" + url.getPort();
        }catch(MalformedURLException e) { throw new IllegalArgumentException(e); }
        Lsconnect connect = connectionMap.get(key);
        if (connect != null) { connectionMap.remove(key); }
    }

    Lsconnect getHttpConnect(String endpoint) {
        String key = null;
        try{
            URL url = CommonsUtil.getUrl(endpoint);
            // Example: host Api.Host with port 8443 gives "api.host:8443". URL.getPort() returns
            // -1 when no port is written, so the same host without a port gives "api.host:-1",
            // which is a separate entry.
            key = url.getHost().toLowerCase() + ":" + url.getPort();
        } catch(MalformedURLException e) { throw new IllegalArgumentException(e); }
        // Recreates the map after shutdownInternal has nulled it; the check is repeated under the
        // lock so that only one map is made.
        if (connectionMap == null) {
            synchronized(this) {
                if (connectionMap == null) connectionMap = new ConcurrentHashMap<String, Lsconnect>();
            }
        }
        Lsconnect lsconnect = connectionMap.get(key);
        // On a miss, a DefaultHttpConnect is built over the shared pool and cached under the key.
        if (lsconnect == null) {
            lsconnect = new DefaultHttpConnect(cm, key);
            connectionMap.put(key, lsconnect);
        }
        return lsconnect;
    }

    public static class DefaultServiceConnection implements ServiceConnection {
        private boolean isBound = false;
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            this.isBound = true;
            ClientAuthenticator authenticator = ClientAuthenticator.getInstance();
            if (authenticator.isNativeClient()) {}
        }
        @Override public void onServiceDisconnected(ComponentName className) { this.isBound = false; }
        public void unBound() { this.isBound = false; }
        public boolean isBound() { return this.isBound; }
    }

    /**
     * Builds https sockets from its own TLSv1.2 context instead of the parent's, while reusing the
     * parent's hostname verifier.
     */
    private static class DefaultSSLSocketFactory  extends SSLSocketFactory {
        SSLContext          sslContext = null;
        public DefaultSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslContext.init(null, null, null);
        }

        @Override public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, then checks the server certificate
            // against host; on a mismatch, verify throws and no socket is returned.
            SSLSocket s = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, s);
            return s;
        }

        @Override public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
