package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.branerix.secconnect.activity.EndpointCreateActivity;
import com.branerix.stubs.SsoServer;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void withoutProfileOpensInitialProfileCreation() throws Exception {
        launch();
        Intent intent = nextStarted();
        assertEquals(EndpointCreateActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("initial", false));
    }

    @Test
    public void storedProfileWithoutServerShowsItsFailure() throws Exception {
        SsoServer server = server();
        storeProfile(server, "LOGGED_OUT");
        server.stop();
        launch();
        assertEquals(string(R.string.HOST_NOT_REACHABLE), alert());
    }
}
