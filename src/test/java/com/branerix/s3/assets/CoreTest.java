/*
 * Tests the library core: the fields of assertForAuth's status, and how the running home reacts to
 * back on the password screen. It also checks two CommandExecutor rules. A waiting user command
 * overtakes a waiting background one, and connection calls run side by side, also after shutdown
 * and init. Latches order the threads, and await keeps the main looper moving while they work.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.ClientSecurityContextStatus;
import com.branerix.secconnect.CommandExecutor;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.stubs.SsoServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CoreTest extends AppTestBase {

    @Test
    public void assertForAuthReportsTheSchemeAndEndpointInTheirFields() throws Exception {
        SsoServer server = server();
        storeProfile(server, "LOGGED_OUT");
        launch();
        // With the stored LOGGED_OUT profile of a plain-HTTP server, the status names the http
        // scheme and the server's endpoint.
        ClientSecurityContextStatus status = ClientAuthenticator.getInstance().assertForAuth();
        assertEquals("http", status.httpScheme);
        assertEquals(server.endpoint(), status.endpoint);
    }

    @Test
    public void backFromALibraryScreenFinishesTheRunningHome() throws Exception {
        storeProfile(server(), "LOGGED_OUT");
        ActivityController<HomeActivity> home = launch();
        PasswordLoginActivity login = openNext(PasswordLoginActivity.class);
        // Back on the password screen starts the home again; delivering that intent to the running
        // home must make it finish.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent toHome = nextStarted();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        home.newIntent(toHome);
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void waitingUserCommandRunsBeforeAWaitingBackgroundOne() throws Exception {
        CommandExecutor executor = CommandExecutor.getInstance();
        // running tells the test that the first command has started. release keeps that command
        // blocked until both later commands are queued.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        List<String> order = Collections.synchronizedList(new ArrayList<String>());
        executor.submit(new CommandExecutor.UserTriggeredCommand() {
            public void execute() {
                running.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Waiting here ensures both later commands are submitted while the first one still runs,
        // so they have to wait.
        running.await();
        executor.submit(new CommandExecutor.PriorityCommand() {
            public int getPriority() {
                return LOW_PRIORITY_OVERWRITABLE;
            }

            public void execute() {
                order.add("background");
            }
        });
        // This user command is submitted after the background one but must still run first once
        // release lets the blocked command end.
        executor.submit(new CommandExecutor.UserTriggeredCommand() {
            public void execute() {
                order.add("user");
            }
        });
        release.countDown();
        await(() -> order.size() == 2);
        assertEquals(List.of("user", "background"), order);
    }

    @Test
    public void networkCallsRunSideBySideAlsoAfterARestart() throws Exception {
        CommandExecutor executor = CommandExecutor.getInstance();
        // Shutting the executor down and initialising it again checks that concurrent calls still
        // work after a restart.
        executor.shutdown();
        executor.init();
        CountDownLatch firstRunning = new CountDownLatch(1);
        CountDownLatch secondRan = new CountDownLatch(1);
        List<Boolean> firstSawSecond = Collections.synchronizedList(new ArrayList<Boolean>());
        // The first call runs on its own thread, because submitConnection returns only with the
        // call's result.
        new Thread(() -> executor.submitConnection(() -> {
            firstRunning.countDown();
            // Records true only if the second call ran while this one was still blocked. If calls
            // ran one after another, this wait would time out after 10 s and record false.
            firstSawSecond.add(secondRan.await(10, TimeUnit.SECONDS));
            return LsResponse.getEmptyResponse();
        })).start();
        assertTrue(firstRunning.await(10, TimeUnit.SECONDS));
        LsResponse second = executor.submitConnection(() -> {
            secondRan.countDown();
            LsResponse resp = LsResponse.getEmptyResponse();
            resp.setSuccess(true);
            return resp;
        });
        assertTrue(second.isSuccess());
        // The first call records its result after the second has returned, so the test waits for
        // it.
        await(() -> !firstSawSecond.isEmpty());
        assertEquals(List.of(true), firstSawSecond);
    }
}
