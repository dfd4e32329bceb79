// Stand-in for the Xiaomi game SDK, which no registry serves: only the members this app calls.
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> nsGameTypes, int status);

    void onMiSplashEnd();
}
