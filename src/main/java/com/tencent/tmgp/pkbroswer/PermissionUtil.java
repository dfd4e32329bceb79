/*
 * Asks the system only for the permissions not yet granted and reports through exactly one
 * listener method. When nothing is left to ask, onGranted runs at once and no fragment is created.
 * Otherwise a RequestFragment is attached and makes the request, then handles the answer, removes
 * itself and sorts the denials.
 */
package com.tencent.tmgp.pkbroswer;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// Asks for runtime permissions through a headless Fragment, so the answer comes back here and the
// activity needs no onRequestPermissionsResult of its own.
public class PermissionUtil {
    private static final int REQUEST_CODE = 1001;
    private final FragmentActivity activity;

    public PermissionUtil(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Permissions already granted are dropped before asking, so an empty or fully granted array
     * ends in onGranted with no prompt.
     */
    public void requestPermissions(String[] permissions, PermissionListener listener) {
        List<String> pending = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                pending.add(permission);
            }
        }
        if (pending.isEmpty()) {
            listener.onGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.listener = listener;
        // commitNow attaches the fragment before the next line runs; the support Fragment's
        // requestPermissions throws while the fragment has no host.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(pending.toArray(new String[0]), REQUEST_CODE);
    }

    public static class RequestFragment extends Fragment {
        private PermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The fragment removes itself before reporting; commitAllowingStateLoss lets that go
            // through even after the activity has saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> denied = new ArrayList<String>();
            boolean mayAskAgain = false;
            for (int i = 0; i < permissions.length; i++) {
                // A missing result, as after an interrupted request, counts as denied.
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                    // One denied permission with a rationale is enough for onDenied: denied {A, B}
                    // with a rationale only for B gives onDenied([A, B]).
                    mayAskAgain |= shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                listener.onGranted();
            } else if (mayAskAgain) {
                listener.onDenied(denied);
            } else {
                listener.onShouldShowRationale(denied);
            }
        }
    }
}
