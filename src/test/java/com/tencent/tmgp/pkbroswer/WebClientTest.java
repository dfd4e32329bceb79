/*
 * Calls the handlers the game page sets on its inner WebView as the WebView itself would: URL
 * loading, downloads and JavaScript alerts. Results are read from Robolectric: activities the game
 * activity starts, and the WebView shadow's last loaded URL and extra headers.
 */
package com.tencent.tmgp.pkbroswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

// What the page's own navigation asks of the app: links, downloads and alerts.
@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    private PKWebviewActivity activity;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        activity = Host.startGame().get();
        view = Host.inner();
    }

    /**
     * Each call takes the next started intent, so the checks must follow the calls in order.
     */
    private void assertViewIntent(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void linksOpenPayAppsOrLoadInThePage() {
        String alipay = "alipays://platformapi/startapp?appId=1";
        // Pay-app schemes leave the page as an ACTION_VIEW intent.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, alipay);
        assertViewIntent(alipay);
        String weixin = "weixin://wap/pay?prepayid=2";
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, weixin);
        assertViewIntent(weixin);

        String tenpay = "https://wx.tenpay.com/cgi-bin/checkmweb?prepay_id=3";
        // The tenpay page loads in place with a Referer header added.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, tenpay);
        assertEquals(tenpay, shadowOf(view).getLastLoadedUrl());
        assertEquals("https://www.game.example", shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));

        String other = "https://game.example/next.html";
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, other);
        assertEquals(other, shadowOf(view).getLastLoadedUrl());
        // Other links of the game's site load with no extra headers.
        assertNull(shadowOf(view).getLastAdditionalHttpHeaders());

        // A page of another site opens outside, away from appPay.
        String foreign = "https://elsewhere.example/?wx.tenpay.com";
        // The test expects matching by host: wx.tenpay.com in the query neither loads in the page
        // nor gets the Referer, so the last load is still other.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, foreign);
        assertViewIntent(foreign);
        assertEquals(other, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadOpensTheUrl() {
        String apk = "https://game.example/client.apk";
        // The download is handed to another app as a VIEW of its URL.
        shadowOf(view).getDownloadListener().onDownloadStart(apk, "ua", "attachment", "application/vnd.android.package-archive", 10);
        assertViewIntent(apk);
    }

    @Test
    public void pageAlertShowsANativeDialog() {
        // The JsResult callback does nothing; the dialog appears only after the looper runs what
        // the alert posted.
        shadowOf(view).getWebChromeClient().onJsAlert(view, "https://game.example/", "余额不足", new JsResult(result -> { }));
        Host.idle(Duration.ZERO);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(alert).getTitle());
        assertEquals("余额不足", shadowOf(alert).getMessage());
    }
}
