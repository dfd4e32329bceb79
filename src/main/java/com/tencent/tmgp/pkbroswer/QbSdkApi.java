/*
 * Sets up the X5 web kernel for PKWebviewActivity and then opens the page. Init stores the
 * activity, allows the kernel download without Wi-Fi, enables the private class loader setting,
 * and starts kernel setup with callbacks that only log. It then calls LoginSdk straight away,
 * without waiting for either callback.
 */
package com.tencent.tmgp.pkbroswer;

import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

public class QbSdkApi {
    private static PKWebviewActivity mainActivity;

    public static void Init(PKWebviewActivity mainActivity) {
        QbSdkApi.mainActivity = mainActivity;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_private_classloader", true);
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.initTbsSettings(map);
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean x5Loaded) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                log("onViewInitFinished:"+x5Loaded);
            }

            @Override
            public void onCoreInitFinished() {

                log("onCoreInitFinished");
            }
        };
        // x5内核初始化接口
        QbSdk.initX5Environment(mainActivity.getApplicationContext(), cb);
        QbSdkApi.mainActivity.LoginSdk();
    }



    private static void log(String str) {
        System.out.println("QbSdkApi log " + str);
    }
}
