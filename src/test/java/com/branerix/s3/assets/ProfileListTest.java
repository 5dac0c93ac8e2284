/*
 * Checks the profile list screen: each row's name, endpoint, sign-in switch and server status
 * icon, the periodic reachability refresh, status updates after scrolling, selection by tapping,
 * and deleting in edit mode. openList builds the common setup. Work is signed in and selected,
 * Home is created and marked off, and optional spare profiles point at localhost ports from 1
 * upward. It leaves the two servers in the work and home fields for the tests to query afterwards.
 * statusIcon and loginSwitch pick out the parts of a row that the assertions read. The switch's
 * progress is 1 for a signed-in profile and 0 for a signed-out one, and the icon's tag is
 * Boolean.TRUE or FALSE.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.branerix.secconnect.ClientAuthenticator;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.activity.PasswordLoginActivity;
import com.branerix.secconnect.activity.ProfileListActivity;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider.ProfileStatus;
import com.branerix.stubs.SsoServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ProfileListTest extends AppTestBase {

    /**
     * Set by openList; tests that call it read these servers afterwards through profile(...) and
     * endpoint().
     */
    private SsoServer work;
    private SsoServer home;

    /**
     * Only the Work and Home rows, with no spare profiles.
     */
    private ActivityController<ProfileListActivity> openList() throws Exception {
        return openList(0);
    }

    /**
     * "Work" signed in and selected, "Home" added after it with its server marked off, then the
     * given number of profiles whose servers don't answer.
     */
    private ActivityController<ProfileListActivity> openList(int unanswered) throws Exception {
        work = server();
        home = server();
        signIn(work);
        LsconnectTaskHelper.createProfile(false, home.endpoint(), "true", "Home", null, app());
        // Home's server is running but its status is written as off straight into the provider, so
        // its row starts with a FALSE icon; the refresh test relies on this to see it turn TRUE.
        RemoteConfigAwareProfileProvider.getInstance().syncWriteItem(home.endpoint(),
                Collections.<String, Object>singletonMap("appServerStatus", "APPSERVER_OFF"));
        // Ports 1 through unanswered; with 14 this gives 16 profiles in all, enough rows for the
        // list to scroll.
        for (int port = 1; port <= unanswered; port++) {
            LsconnectTaskHelper.createProfile(false, "localhost:" + port, "true", "Spare " + port, null, app());
        }
        ClientAuthenticator.getInstance().listProfile();
        return openNextScreen(ProfileListActivity.class);
    }

    private static Object statusIcon(ViewGroup row) {
        // The icon's tag, not its image, carries the reachability shown, as Boolean.TRUE or
        // Boolean.FALSE.
        return ((ImageView) row.findViewById(R.id.netStatusView)).getTag();
    }

    private static SeekBar loginSwitch(ViewGroup row) {
        return row.findViewById(R.id.loginSwitch);
    }

    @Test
    public void rowsShowEachProfileWithItsStateAndServerStatus() throws Exception {
        List<ViewGroup> rows = rows(openList().get());
        // Work comes first and Home second, in the order they were created.
        assertEquals(2, rows.size());
        assertEquals("Work", text(rows.get(0), R.id.profileNameText));
        assertEquals(work.endpoint(), text(rows.get(0), R.id.profileDetailText));
        assertEquals(1, loginSwitch(rows.get(0)).getProgress());
        assertEquals(Boolean.TRUE, statusIcon(rows.get(0)));
        assertEquals("Home", text(rows.get(1), R.id.profileNameText));
        assertEquals(0, loginSwitch(rows.get(1)).getProgress());
        assertEquals(Boolean.FALSE, statusIcon(rows.get(1)));
    }

    @Test
    public void serverStatusOfTheRowsShownIsRefreshedWhileTheListShows() throws Exception {
        ActivityController<ProfileListActivity> list = openList();
        List<ViewGroup> rows = rows(list.get());
        int seconds = com.branerix.secconnect.util.AppConfigUtil.getServerReachabilityFrequency();
        // The period is pinned at 300 seconds, so idling the main looper for that long must bring
        // a refresh round.
        assertEquals(300, seconds);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Home's server answers, so its FALSE icon turns TRUE and APPSERVER_ON is written back to
        // the stored profile.
        await(() -> Boolean.TRUE.equals(statusIcon(rows.get(1))));
        assertEquals("APPSERVER_ON", profile(home).getString("appServerStatus"));

        // After pause no refresh may run: Home's server is stopped and a full period plus one
        // second passes, yet the stored status stays APPSERVER_ON.
        list.pause();
        home.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds + 1));
        // Gives a refresh running off the main thread, if one had started, time to write before
        // the check.
        Thread.sleep(500);
        assertEquals("APPSERVER_ON", profile(home).getString("appServerStatus"));
    }

    @Test
    public void serverStatusReachesTheRowsShownOnceScrolled() throws Exception {
        ProfileListActivity list = openList(14).get();
        ListView view = list.getListView();
        await(() -> view.getChildCount() > 0);
        // Selecting the last of the 16 rows scrolls the list, which the next await confirms by the
        // first visible position passing 2.
        view.setSelection(view.getCount() - 1);
        await(() -> view.getFirstVisiblePosition() > 2);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++) {
            shown.add(text(view.getChildAt(i), R.id.profileDetailText));
        }
        // getVisibleEndpoints must equal the detail texts of the rows now on screen, in the same
        // order.
        assertEquals(shown, list.getVisibleEndpoints());

        ViewGroup row = (ViewGroup) view.getChildAt(1);
        ProfileStatus off = new ProfileStatus();
        off.setEndpoint(text(row, R.id.profileDetailText));
        off.setServerStatus("APPSERVER_OFF");
        // A status sent straight to onStatus for the second visible row must reach that row's icon
        // even though the list has scrolled, so updates find rows by their endpoint.
        list.onStatus(off);
        assertEquals(Boolean.FALSE, statusIcon(row));
    }

    @Test
    public void signedOutPasswordScreensProfileButtonOpensTheList() throws Exception {
        storeProfile(server(), "LOGGED_OUT");
        launch();
        // A stored signed-out profile makes the launch open password login.
        PasswordLoginActivity login = openNext(PasswordLoginActivity.class);
        login.findViewById(R.id.profileButton).performClick();
        openNext(ProfileListActivity.class);
        // Opening the list from the password screen also finishes that screen.
        await(login::isFinishing);
    }

    @Test
    public void tappingASignedInRowSelectsIt() throws Exception {
        ProfileListActivity list = openList().get();
        // Moves the selection to Home first, so that tapping Work has something to change.
        LsconnectTaskHelper.selectProfile(home.endpoint(), app());
        List<ViewGroup> rows = rows(list);
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        // Work's row is passed for position 1, the same position the edit test uses for the first
        // row.
        list.getListView().performItemClick(rows.get(0), 1, 0);
        await(list::isFinishing);
        assertEquals("true", profile(work).getString("selected"));
        // Selecting one profile clears the selected flag of the other.
        assertEquals("false", profile(home).getString("selected"));
    }

    @Test
    public void editWithNothingToDeleteLeavesTheRowsTappable() throws Exception {
        signIn(server());
        ClientAuthenticator.getInstance().listProfile();
        ProfileListActivity list = openNext(ProfileListActivity.class);
        List<ViewGroup> rows = rows(list);
        // A single signed-in profile has nothing to delete, so the button must still read edit
        // after the click.
        list.findViewById(R.id.editProfilelButton).performClick();
        assertEquals(string(R.string.edit), text(list, R.id.editProfilelButton));
        list.getListView().performItemClick(rows.get(0), 1, 0);
        await(list::isFinishing);
    }

    @Test
    public void switchSignsOutAndInAndEditDeletesASignedOutProfile() throws Exception {
        ProfileListActivity list = openList().get();
        List<ViewGroup> rows = rows(list);
        SeekBar workSwitch = loginSwitch(rows.get(0));
        // The listener is called directly with fromUser true, as a drag to 0 would; this signs
        // Work out and shows an alert naming it.
        shadowOf(workSwitch).getOnSeekBarChangeListener().onProgressChanged(workSwitch, 0, true);
        assertEquals(string(R.string.profileLoggedOut, "Work"), alert());
        assertEquals("LOGGED_OUT", profile(work).getString("status"));

        // Moving back to 1 does not sign in at once but opens password login for Work's endpoint.
        shadowOf(workSwitch).getOnSeekBarChangeListener().onProgressChanged(workSwitch, 1, true);
        Intent signIn = nextStarted();
        assertEquals(PasswordLoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(work.endpoint(), signIn.getStringExtra("endpoint"));

        list.findViewById(R.id.editProfilelButton).performClick();
        // Edit mode shows in the button's text changing to done.
        assertEquals(string(R.string.done), text(list, R.id.editProfilelButton));
        // Clicking the view with id 199 in Home's signed-out row removes Home; Work's remaining
        // row is checked at the end to have no such view.
        rows.get(1).findViewById(199).performClick();
        // Removal completes asynchronously, first from the provider and then from profiles.data.
        await(() -> profile(home) == null);
        try (InputStream in = app().openFileInput("profiles.data")) {
            assertFalse(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(home.endpoint()));
        }
        // With nothing deletable left, the screen leaves edit mode by itself.
        await(() -> string(R.string.edit).equals(text(list, R.id.editProfilelButton)));
        assertEquals(1, rows(list).size());
        assertNull(rows(list).get(0).findViewById(199));
        assertTrue(profile(work) != null);
    }
}
