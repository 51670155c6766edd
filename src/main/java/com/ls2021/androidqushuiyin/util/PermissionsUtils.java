/*
 * Process-wide singleton that checks runtime permissions and reports the outcome to one
 * IPermissionsResult. chekPermissions stores the callback. It then either passes at once when
 * nothing is missing or asks the system for the missing permissions only. The activity must
 * forward its onRequestPermissionsResult here so the stored callback is told pass or forbid. Each
 * new check replaces the stored callback.
 */
package com.ls2021.androidqushuiyin.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限: 已有全部权限时直接回调 passPermissons, 否则向系统申请, 结果由页面的
 * onRequestPermissionsResult 转交回来
 */
public class PermissionsUtils {

    private static final int REQUEST_CODE = 100;
    private static PermissionsUtils instance;
    private IPermissionsResult permissionsResult;

    public static synchronized PermissionsUtils getInstance() {
        if (instance == null) {
            instance = new PermissionsUtils();
        }
        return instance;
    }

    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        this.permissionsResult = permissionsResult;
        // Before API 23, permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < 23) {
            permissionsResult.passPermissons();
            return;
        }
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            permissionsResult.passPermissons();
        } else {
            ActivityCompat.requestPermissions(context, denied.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code, or results that arrive before any check was made, are
        // ignored.
        if (requestCode != REQUEST_CODE || permissionsResult == null) {
            return;
        }
        // An empty result array, which the system sends when the request is interrupted, counts as
        // refused; otherwise every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionsResult.passPermissons();
        } else {
            permissionsResult.forbitPermissons();
        }
    }

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }
}
