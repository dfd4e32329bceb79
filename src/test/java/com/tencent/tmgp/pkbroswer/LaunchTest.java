/*
 * Plays the permission gate, PermissionActivity, through each kind of user answer and checks when
 * it opens PKWebviewActivity, then checks the game page that follows. Each gate is built with
 * setup(), which runs its lifecycle up to the first prompt, and Host.answer stands in for the
 * user's choice. Statics are reset before each test, so a lobby opened by an earlier test does not
 * skip the prompts.
 */
package com.tencent.tmgp.pkbroswer;

import static android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The five permissions in the order the gate asks for them; the assertArrayEquals on the first
     * answer depends on this order.
     */
    private static final String[] ALL = {ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE, WRITE_EXTERNAL_STORAGE,
            READ_PHONE_STATE, ACCESS_LOCATION_EXTRA_COMMANDS};

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    private static PermissionActivity gate() {
        return Robolectric.buildActivity(PermissionActivity.class).setup().get();
    }

    /**
     * Clearing the started list afterwards keeps a later check in the same test from seeing this
     * intent again.
     */
    private static void assertOpensLobby(PermissionActivity gate) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(PKWebviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
        shadowOf(gate).clearNextStartedActivities();
    }

    @Test
    public void appStartInitialisesTheXiaomiSdk() {
        // No activity is built in this test, so the first line under the tag Demo must come from
        // the application's start.
        assertEquals("Init success", ShadowLog.getLogsForTag("Demo").get(0).msg);
    }

    @Test
    public void allGrantedOpensTheLobbyOncePerProcess() {
        PermissionActivity gate = gate();
        assertArrayEquals(ALL, Host.answer(gate, ALL));
        assertOpensLobby(gate);

        // A second gate in the same process finds the lobby already opened: it asks nothing,
        // starts nothing and just finishes.
        PermissionActivity again = gate();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void deniedThatMayBeAskedAgainAreAskedAgainAlone() {
        // With a rationale only for READ_PHONE_STATE, the denial is still askable;
        // WRITE_EXTERNAL_STORAGE, denied too, is asked again with it because onDenied lists every
        // denied permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        PermissionActivity gate = gate();
        Host.answer(gate, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE, ACCESS_LOCATION_EXTRA_COMMANDS);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE},
                shadowOf(gate).getLastRequestedPermission().requestedPermissions);

        Host.answer(gate, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        assertOpensLobby(gate);
    }

    @Test
    public void storageDeniedForGoodShowsTheNoticeAndOkOpensTheLobby() {
        PermissionActivity gate = gate();
        // Nothing allowed and no rationale set, so every permission is denied for good; with
        // storage among them, the gate waits on the notice instead of finishing.
        Host.answer(gate);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(notice).getTitle());
        assertFalse(gate.isFinishing());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the start is checked.
        Host.idle(Duration.ZERO);
        assertOpensLobby(gate);
    }

    @Test
    public void otherDeniedForGoodOpensTheLobbyAtOnce() {
        PermissionActivity gate = gate();
        // Only storage allowed: the rest are denied for good, but without storage among them no
        // notice is shown.
        Host.answer(gate, WRITE_EXTERNAL_STORAGE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertOpensLobby(gate);
    }

    @Test
    public void alreadyGrantedAreNotAskedFor() {
        // Granted before the gate starts, nothing is asked and PermissionUtil reports onGranted at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        PermissionActivity gate = gate();
        assertNull(shadowOf(gate).getLastRequestedPermission());
        assertOpensLobby(gate);
    }

    @Test
    public void gamePageShowsFullscreenAndHidesTheLogoWhenThePageStarts() {
        ActivityController<PKWebviewActivity> game = Host.startGame();
        XFiveWebView page = Host.page();
        assertTrue(page.isShowing());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        String url = "https://game.example/bkby/platform/5030/index.html?agentId=50300001&channelId=116";
        assertEquals(url, shadowOf(Host.inner()).getLastLoadedUrl());
        assertTrue(Host.inner().getSettings().getJavaScriptEnabled());
        assertTrue(Host.inner().getSettings().getDomStorageEnabled());
        assertEquals(View.VISIBLE, page.logo.getVisibility());

        // Calls the page's WebViewClient as the WebView would at page start; the logo hides only
        // after the posted work runs.
        shadowOf(Host.inner()).getWebViewClient().onPageStarted(Host.inner(), url, null);
        Host.idle(Duration.ZERO);
        assertEquals(View.INVISIBLE, page.logo.getVisibility());

        // Recreated (on rotation, say), the activity dismisses the old page for a new one.
        game.recreate();
        // Six seconds of looper time let the work posted and delayed by the recreate run before
        // the pages are checked.
        Host.idle(Duration.ofSeconds(6));
        // page still refers to the first dialog, while Host.page() returns the latest one.
        assertFalse(page.isShowing());
        assertTrue(Host.page().isShowing());
    }
}
