/*
 * Stand-in for the EasyPermission library (com.zyq.easypermission), which no registry here serves.
 * Hands the activity's permission results back to the request that asked for them.
 */
package com.zyq.easypermission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.util.List;

public class EasyPermissionHelper {

    private static final EasyPermissionHelper instance = new EasyPermissionHelper();
    final SparseArray<EasyPermission> pending = new SparseArray<>();
    Context context;

    public static EasyPermissionHelper getInstance() {
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        report(requestCode, activity);
    }

    /** Back from the app's settings page: the permissions are checked again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EasyPermission request = pending.get(requestCode);
        if (request != null) {
            report(requestCode, request.activity);
        }
    }

    private void report(int requestCode, Context context) {
        EasyPermission request = pending.get(requestCode);
        if (request == null) {
            return;
        }
        List<String> denied = EasyPermission.denied(context, request.perms);
        if (!denied.isEmpty() && request.openAppDetails()) {
            return;
        }
        pending.remove(requestCode);
        if (request.result == null) {
            return;
        }
        if (denied.isEmpty()) {
            request.result.onPermissionsAccess(requestCode);
        } else {
            request.result.onPermissionsDismiss(requestCode, denied);
        }
    }
}
