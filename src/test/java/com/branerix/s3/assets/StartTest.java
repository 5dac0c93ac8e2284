/*
 * Checks what launching shows first. With nothing stored it opens initial profile creation, and
 * with a stored profile whose server is down it shows the reachability error. The last test writes
 * the same profile file first to shared external storage, which the launch ignores, and then to
 * the app's own external files folder, which the next launch reads.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.branerix.secconnect.activity.EndpointCreateActivity;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.stubs.SsoServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void withoutProfileOpensInitialProfileCreation() throws Exception {
        launch();
        Intent intent = nextStarted();
        assertEquals(EndpointCreateActivity.class.getName(), intent.getComponent().getClassName());
        // initial marks creation as the first profile, as opposed to one added from the list.
        assertTrue(intent.getBooleanExtra("initial", false));
    }

    @Test
    public void storedProfileWithoutServerShowsItsFailure() throws Exception {
        SsoServer server = server();
        storeProfile(server, "LOGGED_OUT");
        // Stopped after storing, so the launch finds the profile but cannot reach its server.
        server.stop();
        launch();
        assertEquals(string(R.string.HOST_NOT_REACHABLE), alert());
    }

    @Test
    public void preProvisionedProfileIsReadFromTheAppsOwnFolderOnly() throws Exception {
        SsoServer server = server();
        // External storage is mounted so the shared file really exists, making its being ignored a
        // real check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File shared = new File(Environment.getExternalStorageDirectory(), RemoteConfigAwareProfileProvider.SERVER_INFO_FILE);
        Files.writeString(shared.toPath(), profiles(server, "LOGGED_OUT"));
        launch();
        // The shared file is ignored, so the app still behaves as if no profile exists.
        assertEquals(EndpointCreateActivity.class.getName(), nextStarted().getComponent().getClassName());

        File own = new File(app().getExternalFilesDir(null), RemoteConfigAwareProfileProvider.SERVER_INFO_FILE);
        Files.writeString(own.toPath(), profiles(server, "LOGGED_OUT"));
        relaunch();
        Intent next = nextStarted();
        // The file in the app's own folder is read on relaunch and leads to password login for its
        // endpoint.
        assertEquals(PasswordLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.endpoint(), next.getStringExtra("endpoint"));
    }
}
