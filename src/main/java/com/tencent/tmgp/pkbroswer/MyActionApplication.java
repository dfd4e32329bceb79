/*
 * Runs at process start to set up the Mi game SDK: it fills a MiAppInfo with the app id and key,
 * keeps it in the static appInfo, and calls MiCommplatform.Init. The init callback only logs,
 * whatever its status, and the splash-end callback does nothing.
 */
package com.tencent.tmgp.pkbroswer;

import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class MyActionApplication extends Application {
    public static MiAppInfo appInfo;
    public static final Boolean NEED_GDT = false;
    @Override
    public void onCreate() {
        super.onCreate();

        appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> nsGameTypes, int status) {
                Log.i("Demo", "Init success");
            }

            @Override
            public void onMiSplashEnd() {
            }
        });
    }
}
