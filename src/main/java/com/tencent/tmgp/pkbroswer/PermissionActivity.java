/*
 * Asks for a fixed set of runtime permissions and then opens PKWebviewActivity. It relies on
 * PermissionUtil's three callbacks: granted opens the game; denied asks again for only the refused
 * permissions; and the rationale case opens the game unless a storage permission was refused, in
 * which case a dialog explains and its only button opens the game anyway. startLobby uses a static
 * flag, so the game activity is started at most once per process.
 */
package com.tencent.tmgp.pkbroswer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.List;

public class PermissionActivity extends FragmentActivity {
    /**
     * Static, so a second PermissionActivity in the same process just finishes instead of starting
     * the game again.
     */
    private static boolean hasLobby;


    private String[] m_arrRequirePermissions = {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
    };



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startCheckPermission(m_arrRequirePermissions);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes this activity in both branches, so it never stays open once the lobby decision is
     * made.
     */
    private void startLobby() {
        if (hasLobby)
        {
            finish();
            return;

        }
        hasLobby = true;
        Intent intent = new Intent();

        intent.setClass(PermissionActivity.this, PKWebviewActivity.class);
        startActivity(intent);
        PermissionActivity.this.finish();
    }


    /**
     * An exception from the request is only printed, leaving this activity open without starting
     * the game.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void startCheckPermission(String[] permissions) {
        try {
            new PermissionUtil(this).requestPermissions(permissions, new PermissionListener() {
                @Override
                public void onGranted() {
                    startLobby();
                }

                public void onDenied(List<String> deniedPermissions) {
                    // Copies the denied names into an array and requests just those, so a refused
                    // READ_PHONE_STATE is asked for alone. This repeats until a callback other
                    // than onDenied fires.
                    String[] arrPermissions = new String[deniedPermissions.size()];
                    for (int i = 0; i < arrPermissions.length; i++) {
                        arrPermissions[i] = deniedPermissions.get(i);
                    }
                    startCheckPermission(arrPermissions);
                }

                public void onShouldShowRationale(List<String> deniedPermissions) {
                    // bWriteStorageGranted turns false when WRITE_EXTERNAL_STORAGE is in the list,
                    // bReadStorageGranted when READ_EXTERNAL_STORAGE is.
                    boolean bWriteStorageGranted = true;
                    boolean bReadStorageGranted = true;
                    for (int i = 0; i < deniedPermissions.size(); i++) {
                        if (deniedPermissions.get(i).equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            bWriteStorageGranted =false;
                            continue;
                        }

                        if (deniedPermissions.get(i).equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            bReadStorageGranted = false;
                            continue;
                        }

                    }


                    // 存储权限被拒绝时提示用户
                    if (bWriteStorageGranted && bReadStorageGranted) {
                        startLobby();
                    }else {
                        showDialog("提示", "接下来我们将无法读取和储存您的账号信息,如果影响您的正常游戏,可在系统设置重新开启存储权限" );
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(String title, String message) {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startLobby();
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", ok)
                .setCancelable(false)
                .create().show();
    }
}
