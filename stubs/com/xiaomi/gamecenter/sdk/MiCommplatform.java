// Stand-in for the Xiaomi game SDK, which no registry serves: only the members this app calls.
// Login always succeeds with a new account id and session made here; pay answers unpaid, as no
// billing service is reached; exit answers 10001, a user confirming the exit.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.UUID;

public class MiCommplatform {
    private static MiCommplatform instance = new MiCommplatform();
    private MiAppInfo appInfo;

    public static MiCommplatform getInstance() {
        return instance;
    }

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        instance.appInfo = appInfo;
        listener.finishInitProcess(new ArrayList<String>(), 0);
    }

    public void onMainActivityCreate(Activity activity) {
    }

    public void onMainActivityDestory(Activity activity) {
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        String uid = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        listener.finishPayProcess(-18003);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }
}
