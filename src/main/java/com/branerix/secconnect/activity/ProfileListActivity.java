/*
 * Shows the stored profiles as a scrolling list under one header row, which holds add and edit
 * buttons; the rows come from a cursor supplied by RemoteConfigAwareProfileProvider. Each row
 * shows a name, an endpoint, a network-status icon and a two-state login slider. Moving the slider
 * logs a profile in, through a web view or a password screen depending on remote config, or logs
 * it out; tapping a row selects the profile and slides the list away before finishing. Edit mode
 * swaps the sliders of rows that are not logged in for delete buttons, and the adapter and scroll
 * listener keep recycled rows in step with it. Every row view and its slider carry a tag map whose
 * "endpoint" entry all handlers read; reachability is polled between onResume and onPause, and
 * results arrive through onStatus.
 */
package com.branerix.secconnect.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;

import com.branerix.secconnect.ClientSecurityContext;
import com.branerix.secconnect.ClientSecurityCxtRegistry;
import com.branerix.secconnect.CommandExecutor;
import com.branerix.secconnect.LsButton;
import com.branerix.secconnect.LsconnectTaskHelper;
import com.branerix.secconnect.R;
import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.provider.RemoteConfigAwareProfileProvider;
import com.branerix.secconnect.util.AppConfigUtil;
import com.branerix.secconnect.util.CommonsUtil;
import com.branerix.secconnect.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileListActivity extends ListActivity implements
        RemoteConfigAwareProfileProvider.ProfileStatusUpdateListener {
    
    
    
    /**
     * Set by startDialog and cleared by stopDialog; a null value means no dialog is showing, which
     * lets startDialog avoid opening a second one.
     */
    protected ProgressDialog progressDialog = null;

    /**
     * Holds the endpoint picked by a row tap or taken from the cursor's "selected" column; once
     * non-empty it decides the highlighted profile in bindViewInternal instead of that column.
     */
    protected String selectedEndpoint = null;

    /**
     * Endpoint of the logged-in profile; while non-empty, only that row can be selected or have
     * its slider moved. It is set from the registry and by the adapter for authenticated or
     * timed-out rows, and cleared after a successful logout.
     */
    protected String currentAuthenticatedEndpoint = null;

    /**
     * One listener instance is shared by the sliders of all rows; bindViewInternal attaches it on
     * every bind.
     */
    protected LoginSwitchListener switchListener = null;

    /**
     * True while delete buttons stand in for the sliders of rows that are not logged in; row taps,
     * the slider listener, the scroll listener and row binding all branch on it.
     */
    protected volatile boolean editMode = false;

    /**
     * Header button whose label and click listener are swapped between Edit and Done as edit mode
     * is entered and left.
     */
    protected Button editButton = null;

    /**
     * True only until the first onResume, so that first resume skips re-querying the cursor that
     * onCreate has just built.
     */
    private boolean initialResumed = true;
      
    /**
     * Asset paths for the status icon: green when the app server counts as on, red otherwise.
     */
    public final String NET_GREEN_PNG = "lsconnect/auth/imgs/netstatus_green.png";
    public final String NET_RED_PNG = "lsconnect/auth/imgs/netstatus_red.png";
    
    /**
     * Background asset for the delete buttons made by createDeleteButton.
     */
    public final String BTN_RED_PNG = "lsconnect/auth/imgs/btn_red.png";
    public final String BTN_BLACK_PNG = "lsconnect/auth/imgs/btn_black.png";

    
    /**
     * Passed as both width and height when the status icons are built.
     */
    public final int NET_PNG_SIZE = 25;

    /**
     * Request code for the web-view login started from the slider.
     */
    public static final int LOGOUT_REQUEST = 2;
    
    protected final int headerNum = 2;

    public static final String NAME = "ProfileListActivity";

    
    /**
     * Height of the visible display frame, measured in determinePositions; the slide-up starts
     * this far down, and the slide-down ends there.
     */
    protected int startY;

    protected int endY;

    /**
     * Duration in milliseconds of both slide animations.
     */
    private static final int transitionDuration = 300;

    protected static final int BUTTON_START_X = -38;

    protected static final int BUTTON_END_X = 7;
    
    /**
     * Delete buttons currently placed in rows; onEditProfile checks its size to learn whether any
     * row could be deleted.
     */
    protected Set<Button> deleteButtons = new HashSet<Button>();
    
    /**
     * Fixed view id given to every delete button, so that a row's button can be found with
     * findViewById and a second one is never added to the same row.
     */
    private static final int DELETE_BUTTON_ID = 199;

    /**
     * Owned by this activity: refresh closes and replaces it, and onDestroy closes it.
     */
    protected Cursor cursor;

    /**
     * Tied to the main looper so reachabilityCheck runs on the UI thread; onPause removes the
     * pending callback.
     */
    private final Handler reachabilityHandler = new Handler(Looper.getMainLooper());

    /**
     * While the list shows, the server status of the rows on screen is checked every
     * serverReachabilityFrequency seconds, off the UI thread; onStatus shows each result.
     */
    private final Runnable reachabilityCheck = new Runnable() {
        public void run() {
            // The visible endpoints are read here, on the main thread, because row views are
            // touched; only the provider call moves to the worker thread.
            final List<String> endpoints = getVisibleEndpoints();
            new Thread(new Runnable() {
                public void run() {
                    RemoteConfigAwareProfileProvider.getInstance().updateServerReachabilityStatus(endpoints);
                }
            }).start();
            // Reposting itself keeps the cycle going; the frequency is in seconds, so 30 becomes
            // 30000 ms. The next run is scheduled whether or not the last worker thread has
            // finished.
            reachabilityHandler.postDelayed(this, AppConfigUtil.getServerReachabilityFrequency() * 1000L);
        }
    };
    
 
    public void onCreate(Bundle savedInstanceState) {

        // The loading dialog opens before anything else and stays until the slide-up animation
        // ends.
        startDialog();

        super.onCreate(savedInstanceState);

        // Must run before animateSlidingUp, which reads startY.
        determinePositions();

        
        ListView listView = getListView();
        listView.setFocusableInTouchMode(false);
        listView.setFocusable(false);

        // The background is applied only when the asset loads; a null drawable leaves the list's
        // default background.
        Drawable d = GraphicsUtil.createBitmapDrawable(getAssets(),
                AppConfigUtil.getProfileListBgImagePath(), 0, 0);
        if (d != null) {
            listView.setBackgroundDrawable(d);
        }

        LayoutInflater inflater = getLayoutInflater();

        // The header becomes list position 0, which is why several loops over visible rows start
        // at position 1.
        ViewGroup header1 = (ViewGroup) inflater.inflate(R.layout.list_header1, listView, false);
        listView.addHeaderView(header1);
        Button button = (Button) header1.findViewById(R.id.addProfilelButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clickability is dropped at once so a double tap cannot open two create screens;
                // onWindowFocusChanged restores it.
                v.setClickable(false);
                onCreateProfile(v);
            }
        });

        Button add1button = (Button) header1.findViewById(R.id.addProfilelButton1);
        add1button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setClickable(false);
                onCreateProfile(v);
            }
        });

        editButton = (Button) header1.findViewById(R.id.editProfilelButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setClickable(false);
                // onEditProfile either switches this button to Done or makes it clickable again
                // itself.
                onEditProfile(v);
            }
        });

        // The cursor's profileName and endpoint columns fill the two text views; bindViewInternal
        // reads its other columns.
        cursor = RemoteConfigAwareProfileProvider.getInstance()
                .listSimpleFields();

        ListAdapter adapter = new ProfileListAdapter(this, R.layout.list_item,
                cursor, new String[] { "profileName",
                        "endpoint" }, new int[] {
                        R.id.profileNameText, R.id.profileDetailText }, this);

        setListAdapter(adapter);
        // Sets the logged-in endpoint from the registry before the rows bind.
        updateCurrentEndpoint();

        final ProfileListActivity act = this;
        switchListener = new LoginSwitchListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // As rows scroll in, often on recycled views, each visible row is checked again, so
            // its delete button matches the current edit mode and login state.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView listView, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                String endpoint = null;
                ClientSecurityCxtRegistry reg = null;
                ClientSecurityContext secCxt = null;

                // child 0 is the header while it is on screen
                int start = 0;
                if (firstVisibleItem == 0) {
                    start = 1;
                }

                // The loop runs over the child indices of the visible rows, so rows past the
                // visible range are never touched.
                int last = visibleItemCount - 1;

                for (int i = start; i <= last; i++) {

                    ViewGroup layout = (ViewGroup) listView.getChildAt(i);
                    if (layout == null)
                        continue;
                    Map<String, String> modelMap = (Map<String, String>) layout
                            .getTag();
                    if (modelMap == null) {
                        continue;
                    }

                    endpoint = modelMap
                            .get("endpoint");
                    if (CommonsUtil.isEmptyString(endpoint)) {
                        continue;
                    }

                    reg = ClientSecurityCxtRegistry.getInstance();
                    secCxt = reg.resolveContext(endpoint, null);
                    // In edit mode, a row that is not logged in gets a delete button, or has its
                    // existing one pointed at this endpoint; otherwise any delete button is
                    // removed and the slider is shown again.
                    if (act.editMode && !secCxt.isAuthenticated()) {
                        SeekBar loginSwitch = (SeekBar) layout.findViewById(R.id.loginSwitch);
                        act.showDeleteButton(layout, loginSwitch, endpoint);
                    } else if (secCxt.isAuthenticated() || !act.editMode) {
                    
                        act.removeDeleteButton(layout);
                    }

                }

            }

        });
        animateSlidingUp(this, listView);
    }

    /**
     * Only the first authenticated context is used. An empty list leaves the field as it was
     * instead of clearing it.
     */
    private void updateCurrentEndpoint() {
        List<ClientSecurityContext> list = ClientSecurityCxtRegistry
                .getInstance().getAuthenticatedContexts();
        if (list.size() > 0) {
            currentAuthenticatedEndpoint = list.get(0)
                    .getEndpoint();
        }
    }

    /**
     * Saves provider state and stops the reachability timer, so no polling runs while the list is
     * hidden.
     */
    public void onPause() {

        RemoteConfigAwareProfileProvider.getInstance().persist(
                getApplicationContext());
        reachabilityHandler.removeCallbacks(reachabilityCheck);

        super.onPause();
    }

    /**
     * After unregistering, onStatus gets no more callbacks for this activity; the cursor is closed
     * last.
     */
    public void onDestroy() {
        RemoteConfigAwareProfileProvider.getInstance()
                .unregisterProfileStatusListener();
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    /**
     * On every resume after the first, the list is re-queried and a newly created endpoint gets
     * one reachability check off the UI thread. The listener is registered and the timer started
     * on each resume, matching the removal of the timer in onPause.
     */
    public void onResume() {

        super.onResume();

        if (!initialResumed) {
            refresh();
            final RemoteConfigAwareProfileProvider p = RemoteConfigAwareProfileProvider
                    .getInstance();
            final String endpoint = p.getNewEndpoint();
            if (!CommonsUtil.isEmptyString(endpoint)) {
                Thread updateProfileAliveStatus = new Thread(new Runnable() {
                    public void run() {
                        p.updateServerReachabilityStatus(endpoint);
                        // Clearing the endpoint after the check means the same new profile is
                        // checked only once.
                        p.setNewEndpoint(null);
                    }

                });
                updateProfileAliveStatus.start();
            }
        } else {
            initialResumed = false;
        }
        updateCurrentEndpoint();
        
        RemoteConfigAwareProfileProvider.getInstance().registerProfileStatusListener(this);
        reachabilityHandler.postDelayed(reachabilityCheck,
                AppConfigUtil.getServerReachabilityFrequency() * 1000L);
    }

    /**
     * Returns the endpoints of the visible profile rows, top to bottom, skipping the header and
     * rows without a tag or endpoint. It returns an empty list when there is no list view or the
     * activity is finishing. For example, if positions 3 to 7 are visible, children 0 to 4 are
     * read.
     */
    public List<String> getVisibleEndpoints() {
        List<String> list = new ArrayList<String>();
        ListView listView = getListView();
        if (listView == null || isFinishing()) {
            return list;
        }
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        
        if(first == 0){
            first = 1;
        }
        for (int i = first; i <= last; i++) {
            // children are numbered from the first visible position
            ViewGroup layout = (ViewGroup) listView.getChildAt(i - listView.getFirstVisiblePosition());
            Map<String, String> modelMap = (Map<String, String>) layout
                    .getTag();
            if (modelMap != null) {
                String endpoint = modelMap
                        .get("endpoint");
                if (!CommonsUtil.isEmptyString(endpoint)) {
                    list.add(endpoint);
                }
            }
        }
        return list;
    }

    
    /**
     * The add buttons are disabled on click to block double taps; they are re-enabled when this
     * window gets focus back, for example after the create screen closes, unless editing goes on.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !editMode) {
            LsButton b = (LsButton) findViewById(R.id.addProfilelButton);
            b.enable();
            b.setClickable(true);
            Button b1 = (Button) findViewById(R.id.addProfilelButton1);
            b1.setEnabled(true);
            b1.setClickable(true);
        }
    }

    /**
     * The height of the window's visible frame becomes the slide distance, so the list enters from
     * just below the visible area and leaves to the same place.
     */
    private void determinePositions() {
        Window window = getWindow();
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        startY = rect.height();
        endY = 0;
    }

    /**
     * Taps are ignored in edit mode and on the header, which has no row tag. Selection is allowed
     * only for an authenticated or unknown context, and only when no profile is logged in or the
     * tapped one is the logged-in profile.
     */
    public void onListItemClick(ListView l, View v, int pos, long id) {
        super.onListItemClick(l, v, pos, id);
        if (this.editMode || v.getTag() == null) {
            return;
        }
        
        // The tag is the map set by bindViewInternal for this row.
        String endpoint = (String) ((Map<String, Object>) v.getTag())
                .get("endpoint");
        ClientSecurityContext secCxt = ClientSecurityCxtRegistry.getInstance()
                .resolveContext(endpoint, null);
        // A null context counts as selectable here.
        if ((secCxt == null || secCxt.isAuthenticated() )) {
            // The endpoints are compared ignoring case. For example, with profile A logged in,
            // tapping B does nothing, while tapping A, or any row when nobody is logged in,
            // selects it.
            if (CommonsUtil.isEmptyString(currentAuthenticatedEndpoint)
                    || CommonsUtil.equalsIgnoreCase(endpoint,currentAuthenticatedEndpoint)) {
                onSelectInternal(l, v, pos, id, endpoint);
            }

        }
    }

    
    /**
     * Back does not finish this screen directly. It brings the login home activity forward, clears
     * the activities above it and passes INTENT_ACTION=ACTION_FINISH, and it returns true so the
     * default back handling is skipped. Other keys get the default behavior.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:

            Class<?> homeActivity = AbstractLoginHomeActivity
                    .getLoginHomeActivity().getClass();

            Intent i = new Intent(getApplicationContext(), homeActivity);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
            i.putExtra("INTENT_ACTION", "ACTION_FINISH");

            startActivity(i);
            flag = true;
            break;

        default:
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }


    /**
     * Runs as a user-triggered command: it records the endpoint, calls selectProfile, then slides
     * the list down and finishes. The animation helper posts to the UI thread, so it works
     * whichever thread execute runs on.
     */
    private void onSelectInternal(final ListView l, final View v, final int pos, final long id, final String endpoint) {
        final ProfileListActivity activity = this;
        
        CommandExecutor.getInstance().submit(new CommandExecutor.UserTriggeredCommand() {

            public void execute() {
                activity.selectedEndpoint = endpoint;
                LsconnectTaskHelper.selectProfile(activity.selectedEndpoint,
                        activity);
                animateSlidingDownAndFinish(activity, activity.getListView());
            }
        });
    }

    /**
     * A configuration change leaves edit mode and resets the header buttons. Clearing the set does
     * not remove the button views; rows bound or scrolled while editMode is false drop them.
     */
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (editMode) {
            editMode = false;

            refreshToEditState(editButton);
        }
        deleteButtons.clear();
    }

    /**
     * Slides the list from startY up to endY over transitionDuration. When it starts it reports
     * activityStarted; when it ends it releases the logout lock and closes the loading dialog.
     */
    private static void animateSlidingUp(final ProfileListActivity act, final View view) {

        act.runOnUiThread(new Runnable() {

            public void run() {
                TranslateAnimation translate = new TranslateAnimation(0, 0,
                        act.startY, act.endY);
                translate.setDuration(transitionDuration);

                translate
                        .setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationEnd(Animation animation) {
                                LsconnectTaskHelper.releaseLogoutLock();
                                act.stopDialog();
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                                LsconnectTaskHelper.activityStarted();
                            }
                        });
                view.startAnimation(translate);
            }
        });
    }

    /**
     * Slides the list from its resting place down by startY. setFillAfter keeps it off screen
     * until finish is called when the animation ends.
     */
    private static void animateSlidingDownAndFinish(final ProfileListActivity act, final View view) {
        act.runOnUiThread(new Runnable() {

            public void run() {
                TranslateAnimation translate = new TranslateAnimation(0, 0, 0,
                        act.startY);

                translate.setFillAfter(true);
                translate.setDuration(transitionDuration);
                translate
                        .setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationEnd(Animation animation) {
                                act.finish();
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }
                        });

                view.startAnimation(translate);
            }
        });
    }

    /**
     * Posts to the UI thread, so callers on any thread can open the dialog; the null check keeps
     * it to one dialog at a time.
     */
    private void startDialog() {
        

        runOnUiThread(new Runnable() {

            public void run() {
                if (progressDialog == null) {
                    progressDialog = ProgressDialog
                            .show(ProfileListActivity.this, "", "Loading...",
                                    true);
                }
            }
        });
    }

    /**
     * Does nothing when no dialog is showing; clearing the field lets startDialog open a fresh one
     * later.
     */
    public void stopDialog() {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Re-queries the provider and gives the new cursor to the adapter, so every row binds again
     * from current data. The old cursor is closed first.
     */
    protected void refresh() {
        ProfileListAdapter adapter = (ProfileListAdapter) getListAdapter();
        
        if(cursor!=null){
            cursor.close();
            cursor = null;
        } 
        
        cursor = RemoteConfigAwareProfileProvider.getInstance()
                .listSimpleFields();
        
        adapter.changeCursor(cursor);

        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the login slider, which is set to 0 for logged out and 1 for logged in. Only moves
     * made by the user are acted on; the setProgress calls here and in binding pass fromUser false
     * and are ignored.
     */
    private static class LoginSwitchListener implements
            SeekBar.OnSeekBarChangeListener {

        private final ProfileListActivity act;

        public LoginSwitchListener(ProfileListActivity act) {
            this.act = act;
        }

        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (fromUser) {
                Map<String, Object> map = (Map<String, Object>) seekBar
                        .getTag();
                final String endpoint = (String) map
                        .get("endpoint");
                
                // Only one profile may be logged in. If another profile holds the login, this
                // slider snaps back to 0. In edit mode, the logged-in profile's slider is held at
                // 1, so it cannot log out while deleting.
                if (!CommonsUtil.isEmptyString(act.currentAuthenticatedEndpoint)
                        && !act.currentAuthenticatedEndpoint
                                .equals(endpoint)) {
                    seekBar.setProgress(0);
                    return;
                } else if (act.editMode
                        && act.currentAuthenticatedEndpoint != null
                        && act.currentAuthenticatedEndpoint.equals(endpoint)) {
                    seekBar.setProgress(1);
                    return;
                }

                CommandExecutor executor = CommandExecutor.getInstance();

                // Progress 1 means a login request; any other value means a logout.
                if (progress == 1) {
                    executor.submit(new CommandExecutor.UserTriggeredCommand() {

                        public void execute() {

                            // isClaimBased fetches remote config, so it runs inside the command. A
                            // claim-based endpoint opens the web view at its SSO URL for a result;
                            // otherwise the password screen opens with the endpoint and the source
                            // screen's name.
                            if (isClaimBased(endpoint)) {
                                String loginUrl = getUrlFromEndpoint(endpoint);
                                Intent intent;
                                GraphicsUtil.setBackingActivity(act);
                                intent = new Intent(act.getApplicationContext(), LaunchWVActivity.class);
                                intent.putExtra("loginURL", loginUrl);
                                intent.putExtra("initial", false);
                                intent.putExtra("endpoint", endpoint);

                                act.startActivityForResult(intent, LOGOUT_REQUEST);

                            } else {

                                GraphicsUtil.setBackingActivity(act);
                                Intent intent = new Intent(act.getApplicationContext(),
                                        PasswordLoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("endpoint", endpoint);
                                intent.putExtra("srcActivity", "ProfileListActivity");
                                intent.putExtra("disableSplash", true);
                                act.startActivity(intent);
                            }

                          
                        }
                    });

                } else {

                    // The dialog opens before the command is queued, and it is closed once
                    // logoutProfile returns, whatever the result.
                    act.startDialog();

                    executor.submit(new CommandExecutor.UserTriggeredCommand() {

                        public void execute() {
                            LsResponse resp = LsconnectTaskHelper
                                    .logoutProfile(endpoint, act);
                            act.stopDialog();

                            // Sliders are collected only after a successful logout, so a failed
                            // logout re-enables none.
                            final Set<SeekBar> bars = new HashSet<SeekBar>();

                            if (resp.isSuccess()) {

                                // With no logged-in endpoint, any row can be selected or switched
                                // again.
                                act.currentAuthenticatedEndpoint = null;

                                ListView list = act.getListView();

                                int first = list.getFirstVisiblePosition();
                                int last = list.getLastVisiblePosition();

                                // Children are numbered from the first visible position; rows
                                // without a slider are skipped.
                                for (int i = first; i <= last; i++) {
                                    View v = list.getChildAt(i - first);
                                    if (v == null)
                                        continue;

                                    SeekBar loginSwitch = (SeekBar) v
                                            .findViewById(R.id.loginSwitch);

                                    if (loginSwitch != null) {
                                        bars.add(loginSwitch);
                                    }

                                }
                                ClientSecurityContext cxt = ClientSecurityCxtRegistry
                                        .getInstance().getContext(endpoint);

                                String msg = act.getString(
                                        R.string.profileLoggedOut,
                                        cxt.getProfileName());
                                // Claim-based endpoints get no alert after logout; all others show
                                // the profileLoggedOut message with the profile name.
                                if (ClientSecurityContext.isClaimBased(endpoint)) {
                                
                                }                                
                                
                                else {
                                    LsconnectTaskHelper.alert(msg, act, false);
                                }

                            }

                            if (bars.size() > 0) {
                                // The sliders are re-enabled through the UI thread because this
                                // command's thread is not guaranteed.
                                act.runOnUiThread(new Runnable() {
                                    public void run() {
                                        for (SeekBar bar : bars) {
                                            bar.setEnabled(true);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    /**
     * Builds a delete button with white text, the red background asset and the fixed
     * DELETE_BUTTON_ID.
     */
    private Button createDeleteButton(){
        LsButton b = new LsButton(this);
        b.setText(R.string.delete);
        b.setTextColor(Color.WHITE);
        b.setId(DELETE_BUTTON_ID);
        b.init(BTN_RED_PNG);
        
        return b;
    }
    
    /**
     * Enters edit mode by giving each visible row that is not logged in a delete button. If at
     * least one button was placed, it disables the add buttons and turns Edit into Done; otherwise
     * it leaves edit mode again.
     */
    protected void onEditProfile(View v) {

        this.editMode = true;

        ListView listView = this.getListView();

        final Button editButton = (Button) v;

        int count = listView.getAdapter().getCount();
        if (count == 0) {
            editButton.setClickable(true);
            return;
        }

        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        // The visible row views, header excluded, are gathered first and then checked one by one.
        List<ViewGroup> list = new ArrayList<ViewGroup>();
        View itemView = null;
        
        if(first == 0){
            first =1;
        }
        for (int i = first; i <= last; i++) {
            itemView = listView.getChildAt(i - listView.getFirstVisiblePosition());
            list.add((ViewGroup) itemView);
        }

        for (int i = 0; i < list.size(); i++) {
            ViewGroup layout = list.get(i);
            if (layout == null)
                continue;
            Map<String, String> modelMap = (Map<String, String>) layout
                    .getTag();
            if (modelMap == null) {
                continue;
            }

            String endpoint = modelMap.get("endpoint");
            if (CommonsUtil.isEmptyString(endpoint)) {
                continue;
            }

            ClientSecurityContext cxt = ClientSecurityCxtRegistry.getInstance()
                    .getContext(endpoint);
            // A missing context counts as not logged in, so that profile can be deleted.
            if (cxt == null || !cxt.isAuthenticated()) {
                View loginSwitch = layout.findViewById(R.id.loginSwitch);
                this.showDeleteButton(layout, loginSwitch, endpoint);
            }
        }

        // When only logged-in profiles are visible there is nothing to delete, so edit mode is not
        // entered.
        if (deleteButtons.size() == 0) {
            this.editMode = false;
            editButton.setClickable(true);
            return;
        }

        // Profile creation is blocked while editing; onDoneEditListener and refreshToEditState
        // turn it back on.
        LsButton b = (LsButton) findViewById(R.id.addProfilelButton);
        b.disable();
        Button b1 = (Button) findViewById(R.id.addProfilelButton1);
        b1.setEnabled(false);
        b1.setClickable(false);

        editButton.setText(R.string.done);
        editButton.setClickable(true);

        final ProfileListActivity activity = this;

        // From now on the same button ends edit mode instead of starting it.
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setClickable(false);
                activity.onDoneEditListener(v);
            }
        });

    }

    /**
     * Restores the Edit label and listener and the add buttons, and leaves edit mode. It does not
     * remove delete buttons from rows; binding does that once editMode is false.
     */
    private void refreshToEditState(Button editbutton) {

        editbutton.setText(R.string.edit);
        editbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setClickable(false);
                onEditProfile(v);
            }
        });

        editbutton.setClickable(true);
        
        this.editMode = false;
        LsButton b = (LsButton) findViewById(R.id.addProfilelButton);
        b.enable();
        b.setClickable(true);

        Button b1 = (Button) findViewById(R.id.addProfilelButton1);
        b1.setEnabled(true);
        b1.setClickable(true);
    }

    /**
     * Removes the row's delete button, if any, from its parent and from deleteButtons. It then
     * shows the slider and both login-state views again, even when the row had no delete button.
     */
    private void removeDeleteButton(ViewGroup layout){
        View v = layout.findViewById(DELETE_BUTTON_ID);
        if (v != null) {
            ViewParent parent = v.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v);
            }

            deleteButtons.remove(v);
        }
        View loginSwitch = layout.findViewById(R.id.loginSwitch);
        if(loginSwitch!=null){
            loginSwitch.setVisibility(View.VISIBLE);
        }
        
        v = layout.findViewById(R.id.profileLoggedIn);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        v = layout.findViewById(R.id.profileLoggedOut);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * If the row already has a delete button, only its listener is replaced, because a recycled
     * row may now hold a different profile. A new button takes 90% of the slider's width and two
     * thirds of the row's height: a 200 px slider and a 90 px row give 180 x 60. The slider must
     * be in a RelativeLayout, since its layout params are cast.
     */
    private void showDeleteButton(ViewGroup layout, View loginSwitch,
            String endpoint) {
        View bv = layout.findViewById(DELETE_BUTTON_ID);

        if (bv != null) {
            bv.setOnClickListener(new ProfileOnDeleteListener(endpoint, this));
            return;
        }

        Button b = createDeleteButton();
        b.setOnClickListener(new ProfileOnDeleteListener(endpoint, this));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (loginSwitch.getWidth() * 0.9),
                (int) (layout.getHeight() / 1.5));

        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        int rightMargin = ((RelativeLayout.LayoutParams) loginSwitch
                .getLayoutParams()).rightMargin;
        // Sits 5 px closer to the right edge than the slider; a right margin of 20 becomes 15.
        params.setMargins(0, 0, rightMargin - 5, 0);

        layout.addView(b, params);
        loginSwitch.setVisibility(View.INVISIBLE);
        
        View v = layout.findViewById(R.id.profileLoggedIn);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }
        v = layout.findViewById(R.id.profileLoggedOut);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }

        
        deleteButtons.add(b);
    }

    /**
     * Deletes one profile when clicked. The click disables the button, deleteProfile runs, and a
     * follow-up command leaves edit mode and refreshes the list on the UI thread.
     */
    protected static class ProfileOnDeleteListener implements
            View.OnClickListener {

        private final String endpoint;

        private final ProfileListActivity act;

        public ProfileOnDeleteListener(String endpoint, ProfileListActivity act) {
            this.endpoint = endpoint;
            this.act = act;
        }

        public void onClick(View v) {
            v.setClickable(false);
            LsconnectTaskHelper.deleteProfile(endpoint, act, true);

            CommandExecutor.getInstance().submit(
                    new CommandExecutor.UserTriggeredCommand() {
                        public void execute() {
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Passes the header's edit button as the view, because the
                                    // click's view here is the delete button.
                                    act.onDoneEditListener(act.editButton);
                                    act.refresh();
                                }
                            });
                        }
                    });

        }
    }

    /**
     * Leaves edit mode: delete buttons are removed from the visible rows, header skipped, and the
     * set is emptied. The Edit label, its listener and the add buttons are restored. Rows off
     * screen lose their buttons when they bind, because editMode is then false.
     */
    protected void onDoneEditListener(View v) {

        ListView listView = getListView();

        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        View itemView = null;
        
        if(first == 0){
            first =1;
        }
        for (int i = first; i <= last; i++) {

            itemView = listView.getChildAt(i - listView.getFirstVisiblePosition());
            if (itemView != null) {
                removeDeleteButton((ViewGroup) itemView);
            }
        }
        deleteButtons.clear();

        Button editButton = (Button) v;

        editButton.setText(R.string.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setClickable(false);
                onEditProfile(v);
            }
        });
        editButton.setClickable(true);
        this.editMode = false;

        LsButton b = (LsButton) findViewById(R.id.addProfilelButton);
        b.enable();
        b.setClickable(true);

        Button b1 = (Button) findViewById(R.id.addProfilelButton1);
        b1.setEnabled(true);
        b1.setClickable(true);
    }

    /**
     * Opens EndpointCreateActivity through a user-triggered command, with fromListProfile set. The
     * button stays unclickable until this window regains focus.
     */
    protected void onCreateProfile(View v) {
        v.setClickable(false);

        final ProfileListActivity activity = this;
        CommandExecutor.getInstance().submit(
                new CommandExecutor.UserTriggeredCommand() {

                    public void execute() {

                        Intent intent = new Intent(activity.getApplicationContext(),
                                EndpointCreateActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("fromListProfile", true);
                        activity.startActivity(intent);
                    }
                });
    }

    /**
     * SimpleCursorAdapter fills the name and endpoint texts; bindViewInternal then adds the status
     * icon, slider state, delete button, selection and row tag. It also records each endpoint's
     * adapter position, which onStatus uses to find rows.
     */
    private static class ProfileListAdapter extends SimpleCursorAdapter {

        /**
         * Set by getView just before the superclass binds the row, so bindViewInternal knows which
         * position it is binding.
         */
        private int currentPos;

        /**
         * Maps each endpoint to its adapter position, header not counted; each bind overwrites the
         * entry.
         */
        private Map<String, Integer> positions = new ConcurrentHashMap<String, Integer>();

        private final ProfileListActivity act;

        public ProfileListAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to, ProfileListActivity act) {
            super(context, layout, c, from, to);
            this.act = act;
        }

        public Integer getPos(String endpoint) {
            return this.positions.get(endpoint);
        }

        private void bindViewInternal(final View v, Context cxt, Cursor c) {

            Map<String, String> modelMap = new HashMap<String, String>();

            final ImageView netStatus = (ImageView) v
                    .findViewById(R.id.netStatusView);

            // The appServerStatus, status and endpoint columns are read with no index check, so
            // the cursor must supply them; only "selected" is optional.
            int index = c
                    .getColumnIndex("appServerStatus");
            String appServerStatus = c.getString(index);

            index = c.getColumnIndex("status");
            String authStatus = c.getString(index);

            modelMap.put("appServerStatus",
                    appServerStatus);
            modelMap.put("status", authStatus);

            // Only APPSERVER_OFF turns the icon red; any other value, null included, shows green.
            // In onStatus, by contrast, only APPSERVER_ON counts as on.
            if (LsResponse.AuthResponseStatus.APPSERVER_OFF.toString().equals(
                    appServerStatus)) {
                netStatus.setTag(Boolean.FALSE);
                netStatus.setImageDrawable(GraphicsUtil.createBitmapDrawable(
                        cxt.getAssets(), this.act.NET_RED_PNG,
                        act.NET_PNG_SIZE, act.NET_PNG_SIZE));
            } else {
                netStatus.setTag(Boolean.TRUE);
                netStatus.setImageDrawable(GraphicsUtil.createBitmapDrawable(
                        cxt.getAssets(), this.act.NET_GREEN_PNG,
                        act.NET_PNG_SIZE, act.NET_PNG_SIZE));
            }

            SeekBar loginSwitch = (SeekBar) v.findViewById(R.id.loginSwitch);
            loginSwitch.setClickable(false);
            loginSwitch.setFocusable(false);

            index = c.getColumnIndex("endpoint");
            String endpoint = c.getString(index);
            // Records the position under the endpoint so later status updates can find this row.
            positions.put(endpoint, this.currentPos);

            modelMap.put("endpoint", endpoint);
            loginSwitch.setTag(modelMap);
            loginSwitch.setOnSeekBarChangeListener(act.switchListener);

            ClientSecurityContext secCxt = ClientSecurityCxtRegistry
                    .getInstance().resolveContext(endpoint, null);

            boolean authenticated = false;
            boolean isTimedout = false;
            if (secCxt != null) {
                authenticated = secCxt.isAuthenticated();
                isTimedout = secCxt.isTimedout();
            }

            // A timed-out session still shows as logged in and becomes the current authenticated
            // endpoint.
            if(authenticated||isTimedout){
                loginSwitch.setProgress(1);
                act.currentAuthenticatedEndpoint = endpoint;
            }
            else{
                loginSwitch.setProgress(0);
                
            }

            // The delete button depends only on authentication, so a timed-out row in edit mode
            // also gets one.
            if (!authenticated&&act.editMode) {
                act.showDeleteButton((ViewGroup) v, loginSwitch, endpoint);

            }            
            else if(!act.editMode || authenticated){
                act.removeDeleteButton((ViewGroup) v);
            }

            // A non-empty selectedEndpoint takes precedence. For example, if it is "a:443", only
            // that row is selected, whatever the "selected" column says; when it is empty, a row
            // whose column reads "true" becomes selected and sets it.
            boolean selectedFlag = false;
            if (!CommonsUtil.isEmptyString(act.selectedEndpoint)) {
                selectedFlag = act.selectedEndpoint.equals(endpoint);
            } else {
                index = c.getColumnIndex("selected");
                if (index >= 0) {
                    selectedFlag = "true".equals(c.getString(index));
                }
            }

            if (selectedFlag) {
                act.selectedEndpoint = endpoint;
            }

            // Set last, so the scroll listener, row taps and getVisibleEndpoints read the finished
            // map.
            v.setTag(modelMap);

        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            // called before bindView(View v, Context cxt, Cursor c),
            // which records this position for the bound endpoint
            this.currentPos = pos;
            return super.getView(pos, convertView, parent);
        }

        public void bindView(View v, Context cxt, Cursor c) {
            // The superclass fills the text views first; the extra binding follows.
            super.bindView(v, cxt, c);
            bindViewInternal(v, cxt, c);
        }

        public View newView(Context cxt, Cursor c, ViewGroup group) {
            return super.newView(cxt, c, group);
        }

    }

    /**
     * Updates one row's status icon. The endpoint is mapped to its adapter position, then to a
     * child of the list; rows off screen have no child view and are skipped, as are null statuses
     * and unknown endpoints.
     */
    public void onStatus(RemoteConfigAwareProfileProvider.ProfileStatus status) {
        if (status == null) {
            return;
        }

        ProfileListAdapter adapter = (ProfileListAdapter) this
                .getListAdapter();

        Integer pos = adapter.getPos(status.getEndpoint());
        if (pos == null) {
            return;
        }

        // skip the header row; children are numbered from the first visible position
        pos = pos + 1;

        // For example, adapter position 4 becomes list position 5; with position 3 first on
        // screen, that is child 2.
        View v = this.getListView().getChildAt(pos - this.getListView().getFirstVisiblePosition());
        if (v == null) {
            return;
        }

        final ImageView netStatus = (ImageView) v
                .findViewById(R.id.netStatusView);
        if (netStatus == null) {
            return;
        }

        boolean isOn = LsResponse.AuthResponseStatus.APPSERVER_ON.toString()
                .equals(status.getServerStatus());

        netStatus.setTag(Boolean.valueOf(isOn));

        final Drawable d;

        String liveImagePath = NET_GREEN_PNG;
        if (!isOn) {
            liveImagePath = NET_RED_PNG;
        }
        d = GraphicsUtil.createBitmapDrawable(this.getAssets(),
                liveImagePath, this.NET_PNG_SIZE, this.NET_PNG_SIZE);

        // The drawable is built here, but the swap is posted to the icon so it runs on the UI
        // thread.
        netStatus.post(new Runnable() {

            public void run() {
                
                 netStatus.setVisibility(View.GONE);
                 netStatus.setImageDrawable(d);
                 netStatus.setVisibility(View.VISIBLE);

                
            }
        });
    }

    /**
     * Fetches the endpoint's remote config and returns true only when it has a non-empty
     * idp_service_ssourl entry. A non-200 reply leaves the map empty, so the result is false.
     */
    public static boolean isClaimBased(String url) {

        ClientSecurityCxtRegistry registry = ClientSecurityCxtRegistry
                .getInstance();

        ClientSecurityContext context = registry
                .resolveContext(url, null);

        LsResponse resp = ClientSecurityContext.fetchRemote(url);
        Map<String, String> resultMap = new HashMap<String, String>();
        if (resp.httpStatusCode == 200) {
            resultMap = ClientSecurityContext.toConfig(resp);
        }
        String idpssoUrl = resultMap.get("idp_service_ssourl");

        if (idpssoUrl != null && !idpssoUrl.equals(""))
            return true;
        else
            return false;
    }

    public static String getUrlFromEndpoint(String endpoint) {
        String url = null;
        int indCol = endpoint.indexOf(":");
        if (indCol >= 0) {
            String port = endpoint.substring(indCol + 1);
            String host = endpoint.substring(0, indCol);

            if (port == null|| port.equalsIgnoreCase("")) {
                url = "https://" + host + "/sso/SSOServlet";
            } else if (Integer.parseInt(port) == 443) {
                url = "https://" + host + "/sso/SSOServlet";
            } else {
                url = "https://" + host + ":" + port + "/sso/SSOServlet";
            }
        }
        return url;
    }

}
