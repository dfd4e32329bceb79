/*
 * Calls XFiveWebView's appPay methods as the page's JavaScript would and checks the javascript:
 * URLs that PageRecorder records, in order. Each test starts a fresh process and game page, then
 * clears the recorded loads so only replies to its own calls remain. SDK answers are changed by
 * replacing MiCommplatform's static instance with a subclass that answers at once on the calling
 * thread.
 */
package com.tencent.tmgp.pkbroswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// The page's calls through appPay, and what the app sends back to it.
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    private ActivityController<PKWebviewActivity> game;
    private XFiveWebView appPay;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        game = Host.startGame();
        appPay = Host.appPay();
        // Drops the page's own start-up load.
        PageRecorder.loads.clear();
    }

    // What reaches the page after the main looper has run what is due.
    private static List<String> sent() {
        // Replies are posted to the main looper, and PageRecorder rejects loads from any other
        // thread, so nothing is recorded until the looper runs.
        Host.idle(Duration.ZERO);
        return PageRecorder.loads;
    }

    private static JSONObject sentJson(String function) throws Exception {
        sent();
        String call = Host.lastLoad();
        String prefix = "javascript:" + function + "('";
        assertTrue(call, call.startsWith(prefix) && call.endsWith("')"));
        // Cuts the prefix and the closing quote and bracket: javascript:f('{}') leaves {}.
        return new JSONObject(call.substring(prefix.length(), call.length() - 2));
    }

    private static void assertDeviceFields(JSONObject json) throws Exception {
        assertEquals(Build.MODEL, json.getString("phoneModel"));
        assertEquals(Build.BRAND, json.getString("brand"));
        assertEquals(Build.VERSION.RELEASE, json.getString("phoneSdkVersion"));
        // Robolectric's default display has a density of 1.
        assertEquals(1, json.getInt("pixelRatio"));
        // Only presence is checked for language and IMEI; the IMEI may be an empty string.
        assertTrue(json.has("language") && json.has("phoneIMEI"));
    }

    @Test
    public void loginSendsTheAccountAndResendsItWithoutANewLogin() throws Exception {
        // With the default SDK instance, login yields a non-empty token and sessionId; qdLogin
        // then sends the same JSON again as a second load.
        appPay.ysdkLogin();
        assertEquals(1, sent().size());
        JSONObject first = sentJson("setExtraData");
        assertFalse(first.getString("token").isEmpty());
        assertFalse(first.getString("sessionId").isEmpty());
        assertDeviceFields(first);

        appPay.qdLogin("again");
        assertEquals(2, sent().size());
        assertEquals(first.toString(), sentJson("setExtraData").toString());
    }

    @Test
    public void loginInProgressOrFailedSendsNothing() {
        // Neither code with a null account sends anything to the page.
        game.get().finishLoginProcess(-18006, null);
        game.get().finishLoginProcess(-102, null);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void deviceInfoOnlyForMy() throws Exception {
        // Only the argument my gets a reply, and it carries device fields but no token.
        appPay.ykLogin("you");
        assertTrue(sent().isEmpty());
        appPay.ykLogin("my");
        JSONObject json = sentJson("myExtraDara");
        assertDeviceFields(json);
        assertFalse(json.has("token"));
    }

    @Test
    public void payAnswersFailUnlessTheSdkReportsPaid() throws Exception {
        String order = "{\"amt\":1999,\"centerOrderNo\":\"N-1\",\"des\":\"gems\"}";
        // Three failures expected: the default SDK does not report a payment, the second order is
        // not JSON, the third has no centerOrderNo.
        appPay.sdkPay(order);
        appPay.sdkPay("not json");
        appPay.sdkPay("{\"amt\":100,\"des\":\"no order number\"}");
        assertEquals(Arrays.asList("javascript:payResult('fail')", "javascript:payResult('fail')",
                "javascript:payResult('fail')"), sent());

        final MiBuyInfo[] bought = new MiBuyInfo[1];
        // This SDK keeps the MiBuyInfo it receives and reports code 0 at once, which the page gets
        // as success.
        Host.setStatic(MiCommplatform.class, "instance", new MiCommplatform() {
            @Override
            public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
                bought[0] = buyInfo;
                listener.finishPayProcess(0);
            }
        });
        appPay.sdkPay(order);
        sent();
        assertEquals("javascript:payResult('success')", Host.lastLoad());
        // The order's amt of 1999 is expected in MiBuyInfo's amount as 19.
        Field amount = MiBuyInfo.class.getDeclaredField("amount");
        amount.setAccessible(true);
        assertEquals(19, amount.getInt(bought[0]));
    }

    @Test
    public void payTypeAndOutsidePayResult() throws Exception {
        // The page's calls arrive on the bridge's thread.
        Thread bridge = new Thread(appPay::payInit);
        // Joining before sent() makes sure the reply payInit posts to the main looper is there to
        // run.
        bridge.start();
        bridge.join();
        // Called from the test's thread, a pay result arriving from outside the page is sent as
        // payResult after the pay type.
        PKWebviewActivity.WechatPayResult("success");
        assertEquals(Arrays.asList("javascript:apkPayType(3)", "javascript:payResult('success')"), sent());
    }

    @Test
    public void userInfoIsStoredAndSentBackEscaped() {
        appPay.userInfoInit();
        assertTrue(sent().isEmpty());
        // The stored value O'Neil\1 comes back with its quote escaped to \' and its backslash
        // doubled, as the page's JavaScript string literal needs.
        appPay.userInfoInit("O'Neil\\1");
        appPay.userInfoInit();
        assertEquals(Arrays.asList("javascript:getUserInfoInit('O\\'Neil\\\\1')"), sent());
    }

    @Test
    public void soundFollowsTheActivityFocus() {
        game.pause();
        // Idles after the pause so its reply is recorded before the resume's.
        sent();
        game.resume();
        assertEquals(Arrays.asList("javascript:setActiveSound('deactive')", "javascript:setActiveSound('onactive')"),
                sent());
    }

    @Test
    public void backKeyAsksThePageToCloseUntilAQuitIsAsked() throws Exception {
        // The first back key asks the page to close instead of leaving.
        Host.page().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("javascript:closeApp()"), sent());

        // The SDK's exit answers another code: the page is not dismissed, and back sends nothing more.
        Host.setStatic(MiCommplatform.class, "instance", new MiCommplatform() {
            @Override
            public void miAppExit(Activity activity, OnExitListner listener) {
                // With 10002 from the exit listener, the test expects the page to stay and a
                // second back key to add no load.
                listener.onExit(10002);
            }
        });
        appPay.quiApp();
        assertTrue(Host.page().isShowing());
        Host.page().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, sent().size());
    }

    @Test
    public void quitClosesThePageTheActivityAndTheProcess() {
        XFiveWebView page = Host.page();
        // With the default SDK, quitting dismisses the page, finishes the activity and kills the
        // process, which Robolectric records instead of doing.
        appPay.quiApp();
        assertFalse(page.isShowing());
        assertTrue(game.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void loginCallbackRoleInfoAndPageTitle() {
        appPay.ysdkLoginCallBack("id='7'");
        // Bad JSON in reportInfo sends nothing and does not throw; ysdkLoginCallBack echoes its
        // argument with quotes escaped.
        appPay.reportInfo("{not json");
        assertEquals(Arrays.asList("javascript:ysdkLoginCallBack('id=\\'7\\'')"), sent());
        assertEquals("Lobby", appPay.getTitle("<html><head><title>Lobby</title></head></html>"));
        appPay.ChangeTitle("Lobby");
        assertEquals("Lobby", ((TextView) Host.page().findViewById(R.id.tv_title)).getText().toString());
    }
}
