// Stand-in for the Xiaomi game SDK, which no registry serves: only the members this app calls.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
