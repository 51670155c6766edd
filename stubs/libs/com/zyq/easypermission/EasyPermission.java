/*
 * Stand-in for the EasyPermission library (com.zyq.easypermission), which no registry here serves.
 * Only the members the app calls: it answers at once when the permissions are held; otherwise it shows the caller's
 * alert info (if any) in Android's dialog, then asks Android; after a refusal with auto-open set it opens the app's
 * settings page and checks again when the caller hands the result back.
 */
package com.zyq.easypermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.util.ArrayList;
import java.util.List;

public class EasyPermission {

    Activity activity;
    int requestCode;
    String[] perms = new String[0];
    boolean autoOpenAppDetails;
    boolean appDetailsOpened;
    PermissionAlertInfo alertInfo;
    EasyPermissionResult result;

    public static EasyPermission build() {
        return new EasyPermission();
    }

    public EasyPermission setContext(Activity activity) {
        this.activity = activity;
        return this;
    }

    public EasyPermission mRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public EasyPermission mPerms(String... perms) {
        this.perms = perms;
        return this;
    }

    public EasyPermission setAutoOpenAppDetails(boolean autoOpenAppDetails) {
        this.autoOpenAppDetails = autoOpenAppDetails;
        return this;
    }

    public EasyPermission mAlertInfo(PermissionAlertInfo alertInfo) {
        this.alertInfo = alertInfo;
        return this;
    }

    public EasyPermission mResult(EasyPermissionResult result) {
        this.result = result;
        return this;
    }

    public boolean hasPermission(String... permissions) {
        return denied(activity != null ? activity : EasyPermissionHelper.getInstance().context, permissions).isEmpty();
    }

    public void requestPermission() {
        if (denied(activity, perms).isEmpty()) {
            if (result != null) result.onPermissionsAccess(requestCode);
            return;
        }
        EasyPermissionHelper.getInstance().pending.put(requestCode, this);
        if (alertInfo == null) {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(alertInfo.title)
                .setMessage(alertInfo.message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, perms, requestCode))
                .show();
    }

    /** After a refusal: opens the app's settings page once, if asked to; the caller hands its result back. */
    boolean openAppDetails() {
        if (!autoOpenAppDetails || appDetailsOpened) {
            return false;
        }
        appDetailsOpened = true;
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
        return true;
    }

    static List<String> denied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
