/*
 * Checks that requests made through the signed-in connector carry the session, covering GET, form
 * POST and POST with a raw body. It also checks that a request meeting a timed-out session is
 * held, opens password login, and is sent once after the user signs back in. Every reply goes
 * through the single callback field into replies. The server's /app/data reply echoes the user,
 * method, parameters and body as text, which the assertions match.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.ClientConnectorCallback;
import com.branerix.secconnect.LSConnector;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.stubs.SsoServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SignedInRequestTest extends AppTestBase {

    /**
     * Synchronized because the callback may add replies from another thread while the test reads
     * the list.
     */
    private final List<String> replies = Collections.synchronizedList(new ArrayList<String>());

    /** Kept here: the library holds the callback of a stored request only weakly. */
    private final ClientConnectorCallback callback = new ClientConnectorCallback() {
        @Override
        public void onResponse(LsResponse res) {
            replies.add(new String(res.responseContents));
        }
    };

    @Test
    public void requestsCarryTheSession() throws Exception {
        SsoServer server = server();
        signIn(server);
        LSConnector connector = ClientAuthenticator.getInstance().getLSConnector();
        String url = server.baseUrl() + "/app/data";
        connector.httpGet(url, callback);
        connector.httpPost(url, Collections.singletonMap("q", "1"), callback);
        connector.httpPost(url, "hello", Collections.singletonMap("Content-Type", "text/plain"), callback);
        // The count is checked straight after the calls with no wait, so all three replies must
        // have arrived by then.
        assertEquals(3, replies.size());
        assertTrue(replies.get(0), replies.get(0).startsWith("user=" + USER + "\nmethod=GET"));
        // The form parameters come back echoed as params={q=1}.
        assertTrue(replies.get(1), replies.get(1).contains("method=POST") && replies.get(1).contains("params={q=1}"));
        assertTrue(replies.get(2), replies.get(2).contains("body=hello\ncontentType=text/plain"));
    }

    @Test
    public void requestMeetingATimedOutSessionIsReplayedAfterSignIn() throws Exception {
        SsoServer server = server(false, false, IDLE);
        signIn(server);
        sleepPastIdle();
        ClientAuthenticator.getInstance().getLSConnector().httpGet(server.baseUrl() + "/app/data", callback);
        // Nothing reaches the callback while the session is timed out; the request is held rather
        // than answered.
        assertTrue(replies.isEmpty());

        PasswordLoginActivity login = openNext(PasswordLoginActivity.class);
        // The held request opens password login with the user's name already filled in.
        assertEquals(USER, text(login, R.id.userNameInput));
        signInOn(login, PASSWORD);
        await(() -> !replies.isEmpty());
        assertTrue(replies.get(0), replies.get(0).startsWith("user=" + USER + "\nmethod=GET"));
        // Exactly one reply: the request was sent once after sign-in and not also answered on its
        // first attempt.
        assertEquals(1, replies.size());
    }
}
