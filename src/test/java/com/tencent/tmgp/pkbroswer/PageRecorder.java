package com.tencent.tmgp.pkbroswer;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Records every URL the page's WebView is asked to load, javascript: calls included, in order.
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    public static final List<String> loads = new ArrayList<String>();

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        // As on a device, a WebView refuses calls from a thread other than the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("WebView called on thread " + Thread.currentThread().getName());
        }
        loads.add(url);
        super.loadUrl(url, headers);
    }
}
