package com.tencent.tmgp.pkbroswer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// The host's part, as Robolectric plays it: the user's answers to permission prompts, starting
// what the app asks to start, and a fresh process's statics.
final class Host {
    static void freshProcess() throws Exception {
        setStatic(PKWebviewActivity.class, "bInitQbSdk", false);
        setStatic(PKWebviewActivity.class, "mWebView", null);
        setStatic(PermissionActivity.class, "hasLobby", false);
        setStatic(MiCommplatform.class, "instance", new MiCommplatform());
        PKWebviewActivity.m_dic.clear();
        PageRecorder.loads.clear();
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // The user answers the last prompt: Allow for the permissions in allowed, Deny for the rest.
    static String[] answer(PermissionActivity gate, String... allowed) {
        ShadowActivity.PermissionsRequest ask = shadowOf(gate).getLastRequestedPermission();
        List<String> yes = Arrays.asList(allowed);
        int[] results = new int[ask.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (yes.contains(ask.requestedPermissions[i])) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        gate.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
        return ask.requestedPermissions;
    }

    // From the launcher to the game page, allowing every prompt.
    static ActivityController<PKWebviewActivity> startGame() {
        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        while (!gate.isFinishing()) {
            String[] asked = shadowOf(gate).getLastRequestedPermission().requestedPermissions;
            answer(gate, asked);
        }
        Intent lobby = shadowOf(gate).getNextStartedActivity();
        shadowOf(gate).clearNextStartedActivities();
        ActivityController<PKWebviewActivity> game = Robolectric.buildActivity(PKWebviewActivity.class, lobby).setup();
        idle(Duration.ZERO);
        return game;
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static XFiveWebView page() {
        return (XFiveWebView) ShadowDialog.getLatestDialog();
    }

    // The system WebView inside the X5 one, where Robolectric records what is loaded.
    static WebView inner() {
        return (WebView) page().GetWebView().getView();
    }

    // The page's appPay object, as the page's JavaScript reaches it.
    static XFiveWebView appPay() {
        return (XFiveWebView) shadowOf(inner()).getJavascriptInterface("appPay");
    }

    static String lastLoad() {
        return PageRecorder.loads.get(PageRecorder.loads.size() - 1);
    }
}
