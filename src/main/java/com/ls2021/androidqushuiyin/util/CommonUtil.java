/*
 * Static helpers for the app version name and for checking and masking mobile numbers, plus an
 * instance method that shows a one-button alert.
 */
package com.ls2021.androidqushuiyin.util;

import android.app.AlertDialog;
import android.content.Context;

public class CommonUtil {

    public static String getVersionName(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /** 11 位, 以 1 开头的手机号 */
    public static boolean isMobile(String phone) {
        // matches requires the whole string to fit, so "13812345678" passes and "+8613812345678"
        // fails.
        return phone != null && phone.matches("1\\d{10}");
    }

    /** 138****1234 */
    public static String phoneMobileMask(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        // Keeps the first three characters and everything from index 7, so "13812345678" becomes
        // "138****5678"; null or shorter input comes back unchanged.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public void showNormalDialog(String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }
}
