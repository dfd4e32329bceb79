package com.tencent.tmgp.pkbroswer;

import java.util.List;

// Answer to PermissionUtil.requestPermissions: exactly one of these is called per request.
public interface PermissionListener {
    // Every permission asked for is granted.
    void onGranted();

    // Some are denied and at least one of them may still be asked for; lists all denied ones.
    void onDenied(List<String> deniedPermissions);

    // Every denied one is denied for good (the system will not show its prompt again).
    void onShouldShowRationale(List<String> deniedPermissions);
}
