/*
 * Drives the profile creation screen through the app's launch flow and checks where saving a
 * profile leads and what gets stored. The first two tests share createFirst. It launches the app,
 * checks that both name inputs accept plain text, and fills in a profile named Work for localhost
 * on the given server's port. It then saves and returns the intent of the next started screen. The
 * tests check which sign-in screen was chosen, its extras and the stored profiles file. The third
 * test checks that an empty host, a non-numeric port and an endpoint already stored are each
 * refused with an alert.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.activity.EndpointCreateActivity;
import com.branerix.secconnect.activity.LaunchWVActivity;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.activity.ProfileListActivity;
import com.branerix.stubs.SsoServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileCreateTest extends AppTestBase {

    private Intent createFirst(SsoServer server) throws Exception {
        launch();
        EndpointCreateActivity create = openNext(EndpointCreateActivity.class);
        // Both the profile name and the server name inputs must be text inputs.
        for (int id : new int[] { R.id.profileNameInput, R.id.serverNameInput }) {
            int inputType = ((EditText) create.findViewById(id)).getInputType();
            // Masking with TYPE_MASK_CLASS keeps only the class bits, so extra text flags in the
            // input type don't fail the check.
            assertEquals(InputType.TYPE_CLASS_TEXT, inputType & InputType.TYPE_MASK_CLASS);
        }
        fill(create, "Work", "localhost", String.valueOf(server.getListeningPort()));
        create.findViewById(R.id.saveProfileButton).performClick();
        // The next screen is fetched through await with a 2000 ms bound instead of being read
        // straight after the click, since saving leads on to it asynchronously.
        return await(() -> shadowOf(app()).getNextStartedActivity(), 2000);
    }

    @Test
    public void firstProfileIsSavedSelectedAndGoesOnToSignIn() throws Exception {
        SsoServer server = server();
        Intent next = createFirst(server);
        assertEquals(PasswordLoginActivity.class.getName(), next.getComponent().getClassName());
        // The server's endpoint string both keys the stored profile and travels to the sign-in
        // screen as the endpoint extra.
        assertEquals(server.endpoint(), next.getStringExtra("endpoint"));
        // initial is true because this is the first profile created.
        assertTrue(next.getBooleanExtra("initial", false));
        String stored;
        // profiles.data in the app's private files holds one JSON object keyed by endpoint, and
        // its values are strings, which is why selected is compared to "true".
        try (InputStream in = app().openFileInput("profiles.data")) {
            stored = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject profile = new JSONObject(stored).getJSONObject(server.endpoint());
        assertEquals("Work", profile.getString("profileName"));
        assertEquals("true", profile.getString("selected"));
    }

    @Test
    public void claimBasedFirstProfileGoesOnToWebSignInWithoutTheUiWaitingOnTheServer() throws Exception {
        SlowServer server = track(new SlowServer(true));
        // slow is set before saving, so the web sign-in screen must still be started within
        // createFirst's 2000 ms bound while the server is delayed.
        server.slow = true;
        Intent next = createFirst(server);
        // A claim-based server leads to the web view sign-in screen instead of password login.
        assertEquals(LaunchWVActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusesEmptyHostBadPortAndDuplicate() throws Exception {
        SsoServer server = server();
        // The stored profile is checked at the end to still be named Work, so the duplicate
        // attempt below must not overwrite it.
        storeProfile(server, "LOGGED_OUT");
        launch();
        nextStarted();
        ClientAuthenticator.getInstance().listProfile();
        ProfileListActivity list = openNext(ProfileListActivity.class);
        await(() -> list.<android.view.View>findViewById(R.id.addProfilelButton)).performClick();
        EndpointCreateActivity create = openNext(EndpointCreateActivity.class);
        // Reaching creation from the list sets fromListProfile, unlike the initial path.
        assertTrue(create.getIntent().getBooleanExtra("fromListProfile", false));

        // An empty host fails with the generic creation error, not the URL error.
        fill(create, "Other", "", "80");
        create.findViewById(R.id.saveProfileButton).performClick();
        assertEquals(string(R.string.PROFILE_CREATE_FAILED), alert());

        // A port of "http" makes the address invalid and gives INVALID_URL.
        fill(create, "Other", "localhost", "http");
        create.findViewById(R.id.saveProfileButton).performClick();
        assertEquals(string(R.string.INVALID_URL), alert());

        // Same host and port as the stored profile, so the endpoint already exists and creation
        // fails even under a new name.
        fill(create, "Again", "localhost", String.valueOf(server.getListeningPort()));
        create.findViewById(R.id.saveProfileButton).performClick();
        assertEquals(string(R.string.PROFILE_CREATE_FAILED), alert());
        assertEquals("Work", profile(server).getString("profileName"));
    }
}
