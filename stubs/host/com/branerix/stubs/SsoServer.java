/*
 * Runs a NanoHTTPD server on localhost that is already listening once the constructor returns.
 * With TLS, it uses a key pair that keytool generates once per JVM into a temporary PKCS12 store.
 * Each POST or PUT body is parsed, and each parameter is cut to its first value before the path
 * picks a handler. A sign-in stores a Session under a random hex id. Idle time counts from
 * lastUsed, which /app/ requests and a repeat TIMEDOUTLOGIN by the same user refresh. In
 * claim-based mode the identity provider hands out a token that the SSO servlet removes as it
 * exchanges it for a session, so each token works once.
 */
package com.branerix.stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

/**
 * Stand-in for the SSO server that the library signs in to; a sign-in service is not rebuilt
 * here. It serves on loopback what the client calls: the remote config, the SSO servlet's actions
 * (LOGIN, TIMEDOUTLOGIN, PING, LOGOUT, GET_XFER_SESSION), a signed-in resource under /app/, and,
 * in claim-based mode, the WS-Federation forms of its own identity provider. Users, passwords and
 * the idle timeout are given at start; sessions live in the C.LWSN cookie.
 */
public class SsoServer extends NanoHTTPD {

    public static final String SESSION_COOKIE = "C.LWSN";
    public static final String USER_FIELD = "_ssoUser";
    public static final String PASSWORD_FIELD = "_ssoPassword";
    private static final String PASSWORD = "changeit";
    private static final Pattern TOKEN = Pattern.compile("<Token>([^<]+)</Token>");
    private static File keyStore;
    private static File trustStore;

    private final Map<String, String> users;
    private final long idleTimeoutMillis;
    private final boolean tls;
    private final boolean claimBased;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    private static class Session {
        final String user;
        volatile long lastUsed = System.currentTimeMillis();

        Session(String user) {
            this.user = user;
        }
    }

    public SsoServer(int port, Map<String, String> users, long idleTimeoutMillis, boolean tls,
            boolean claimBased) throws IOException {
        super("localhost", port);
        this.users = users;
        this.idleTimeoutMillis = idleTimeoutMillis;
        this.tls = tls;
        this.claimBased = claimBased;
        if (tls) {
            try {
                KeyStore ks = serverKeys();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD.toCharArray());
                makeSecure(makeSSLSocketFactory(ks, kmf), null);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        start(SOCKET_READ_TIMEOUT, false);
    }

    /** host:port, as a profile names this server. */
    public String endpoint() {
        return "localhost:" + getListeningPort();
    }

    public String baseUrl() {
        return (tls ? "https://" : "http://") + endpoint();
    }

    /**
     * A trust store holding the certificate that TLS servers present; made once, with keytool,
     * for CN and SAN localhost. Clients trust it through javax.net.ssl.trustStore.
     */
    public static synchronized File trustStore() throws IOException {
        if (trustStore == null) {
            try {
                KeyStore ks = serverKeys();
                KeyStore ts = KeyStore.getInstance("PKCS12");
                ts.load(null, null);
                ts.setCertificateEntry("sso", ks.getCertificate("sso"));
                File f = new File(keyStore.getParentFile(), "trust.p12");
                try (OutputStream out = new FileOutputStream(f)) {
                    ts.store(out, PASSWORD.toCharArray());
                }
                trustStore = f;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return trustStore;
    }

    private static KeyStore serverKeys() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    private static synchronized File keyStore() throws IOException {
        if (keyStore == null) {
            File dir = java.nio.file.Files.createTempDirectory("sso").toFile();
            File f = new File(dir, "server.p12");
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sso", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", f.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            try {
                if (p.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keyStore = f;
        }
        return keyStore;
    }

    @Override
    public Response serve(IHTTPSession request) {
        Map<String, String> params = new TreeMap<String, String>();
        Map<String, String> files = new HashMap<String, String>();
        try {
            if (request.getMethod() == Method.POST || request.getMethod() == Method.PUT) {
                request.parseBody(files);
            }
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        for (Map.Entry<String, List<String>> e : request.getParameters().entrySet()) {
            params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        String uri = request.getUri();
        if (uri.equals("/ssoconfig/SSOCfgInfoServlet")) {
            return xml(config());
        } else if (uri.equals("/sso/SSOServlet")) {
            return sso(request, params);
        } else if (uri.equals("/idp/signin") && claimBased) {
            return idp(request, params);
        } else if (uri.startsWith("/app/")) {
            return resource(request, params, files.get("postData"));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private String config() {
        StringBuilder sb = new StringBuilder("<ssoConfig>");
        sb.append("<loginUrl>").append(baseUrl()).append("/sso/SSOServlet</loginUrl>");
        sb.append("<userNameField>").append(USER_FIELD).append("</userNameField>");
        sb.append("<passwordNameField>").append(PASSWORD_FIELD).append("</passwordNameField>");
        if (claimBased) {
            sb.append("<idp_service_ssoUrl>").append(baseUrl()).append("/idp/signin</idp_service_ssoUrl>");
            sb.append("<idp_service_ssoProtocol>WS-Federation</idp_service_ssoProtocol>");
            sb.append("<actionField>_idpAction</actionField>");
            sb.append("<actionFieldValue>signin</actionFieldValue>");
        }
        return sb.append("</ssoConfig>").toString();
    }

    private Response sso(IHTTPSession request, Map<String, String> params) {
        String action = params.containsKey("_action") ? params.get("_action") : "";
        String id = request.getCookies().read(SESSION_COOKIE);
        Session session = id == null ? null : sessions.get(id);
        if ("wsignin1.0".equals(params.get("wa")) && params.containsKey("wresult")) {
            Matcher m = TOKEN.matcher(params.get("wresult"));
            String user = m.find() ? tokens.remove(m.group(1)) : null;
            if (user == null) {
                return status("Login", "");
            }
            Response r = signIn(new Session(user), "LoginSuccessful");
            r.setStatus(Response.Status.FOUND);
            r.addHeader("Location", baseUrl() + "/sso/SSOServlet?_action=LOGINCOMPLETE");
            return r;
        }
        switch (action) {
        case "LOGIN":
        case "TIMEDOUTLOGIN":
            String user = params.get(USER_FIELD);
            if (!users.containsKey(user) || !users.get(user).equals(params.get(PASSWORD_FIELD))) {
                return status("Login", "");
            }
            if (action.equals("TIMEDOUTLOGIN") && session != null && session.user.equals(user)) {
                session.lastUsed = System.currentTimeMillis();
                return status("TimedOutLoginSuccessful", "");
            }
            return signIn(new Session(user), action.equals("LOGIN") ? "LoginSuccessful" : "TimedOutLoginSuccessful");
        case "PING":
            String name = session == null ? "" : session.user;
            return xml("<ping><userName>" + name + "</userName><sessionStatus>"
                    + (session != null && !timedOut(session)) + "</sessionStatus></ping>");
        case "LOGOUT":
            if (id != null) {
                sessions.remove(id);
            }
            Response out = status("LogoutSuccessful", "");
            out.addHeader("Set-Cookie", SESSION_COOKIE + "=; Path=/; Expires=Thu, 01-Jan-1970 00:00:00 GMT");
            return out;
        case "GET_XFER_SESSION":
            if (session == null || timedOut(session)) {
                return status("Login", "");
            }
            return status("GetXferSession", USER_FIELD + "=" + session.user + "&_session=" + id);
        case "LOGINCOMPLETE":
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><body>Signed in</body></html>");
        default:
            Response r = newFixedLengthResponse(Response.Status.FOUND, MIME_HTML, "");
            r.addHeader("Location", baseUrl() + (claimBased ? "/idp/signin?wa=wsignin1.0" : "/sso/SSOServlet?_action=LOGIN"));
            return r;
        }
    }

    /** The identity provider: its sign-in form, and on good credentials a form posting a token. */
    private Response idp(IHTTPSession request, Map<String, String> params) {
        StringBuilder page = new StringBuilder("<html><body><form method=\"post\">");
        hidden(page, "wa", "wsignin1.0");
        hidden(page, "wctx", params.containsKey("wctx") ? params.get("wctx") : "");
        String user = params.get(USER_FIELD);
        if (request.getMethod() == Method.POST && users.containsKey(user)
                && "signin".equals(params.get("_idpAction"))
                && users.get(user).equals(params.get(PASSWORD_FIELD))) {
            String token = newId();
            tokens.put(token, user);
            hidden(page, "wresult", "&lt;RequestSecurityTokenResponse>&lt;Token>" + token
                    + "&lt;/Token>&lt;/RequestSecurityTokenResponse>");
        } else {
            page.append("<input type=\"text\" name=\"" + USER_FIELD + "\"/>");
            page.append("<input type=\"password\" name=\"" + PASSWORD_FIELD + "\"/>");
        }
        page.append("</form></body></html>");
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, page.toString());
    }

    private static void hidden(StringBuilder page, String name, String value) {
        page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(value).append("\"/>");
    }

    /** A signed-in resource: echoes the request to a live session. */
    private Response resource(IHTTPSession request, Map<String, String> params, String body) {
        String id = request.getCookies().read(SESSION_COOKIE);
        Session session = id == null ? null : sessions.get(id);
        if (session == null) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Sign in first");
        }
        if (timedOut(session)) {
            Response r = newFixedLengthResponse(Response.Status.FOUND, MIME_PLAINTEXT, "");
            String url = baseUrl() + "/sso/SSOServlet?_action=TIMEOUTASSERT";
            r.addHeader("SSO_REDIRECTURL", url);
            r.addHeader("Location", url);
            return r;
        }
        session.lastUsed = System.currentTimeMillis();
        params.remove("NanoHttpd.QUERY_STRING");
        String text = "user=" + session.user + "\nmethod=" + request.getMethod() + "\nuri=" + request.getUri()
                + "\nparams=" + params + "\nbody=" + (body == null ? "" : body)
                + "\ncontentType=" + request.getHeaders().get("content-type");
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, text);
    }

    private Response signIn(Session session, String status) {
        String id = newId();
        sessions.put(id, session);
        Response r = status(status, "");
        r.addHeader("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
        return r;
    }

    private Response status(String status, String body) {
        Response r = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, body);
        r.addHeader("SSO_STATUS", status);
        return r;
    }

    private Response xml(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    private boolean timedOut(Session session) {
        return System.currentTimeMillis() - session.lastUsed > idleTimeoutMillis;
    }

    private String newId() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }
}
