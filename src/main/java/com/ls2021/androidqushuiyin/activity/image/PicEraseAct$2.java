/*
 * Permission-result callback for PicEraseAct. When request code 100 is granted, it calls the
 * activity's saveFile. On any denial it only shows a toast asking the user to allow access, so the
 * image is not saved.
 */
package com.ls2021.androidqushuiyin.activity.image;

import com.ls2021.androidqushuiyin.util.Utils;
import com.zyq.easypermission.EasyPermissionResult;

import java.util.List;

/**
 * 申请权限-结果回调
 */
class PicEraseAct$2 extends EasyPermissionResult {

   final PicEraseAct activity;
    PicEraseAct$2(PicEraseAct act) {
        this.activity = act;
    }

    @Override
    public void onPermissionsAccess(int requestCode) {
        super.onPermissionsAccess(requestCode);
        // Grants for any other request code are ignored, with no follow-up action.
        switch (requestCode){
            case 100:
                activity.saveFile();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDismiss(int requestCode, List<String> rejectPermission) {
        super.onPermissionsDismiss(requestCode, rejectPermission);
        Utils.toast("请允许授权，否则无法保存图片",true);
    }
}
