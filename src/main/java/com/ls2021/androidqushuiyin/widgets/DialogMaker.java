/*
 * Keeps at most one progress dialog in a static field. Showing a new one first dismisses the
 * previous one, and dismissing when none is shown does nothing. The short overload makes the
 * dialog cancelable with back, but it is never cancelled by an outside touch.
 */
package com.ls2021.androidqushuiyin.widgets;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的加载对话框
 */
public class DialogMaker {

    private static ProgressDialog progressDialog;

    public static ProgressDialog showProgressDialog(Context context, String message) {
        return showProgressDialog(context, message, true);
    }

    public static ProgressDialog showProgressDialog(Context context, String message, boolean cancelable) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                // Any exception from dismiss is ignored, so the field is still cleared and the
                // next show goes ahead.
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }
}
