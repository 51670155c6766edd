/*
 * Static helpers for phone-number checks and masking, blocking progress dialogs, clamping, lenient
 * int parsing, installed-package lookups and toasts. Every toast overload ends in the
 * CharSequence/boolean variant. That variant posts to the main looper and replaces one shared
 * Toast, so a new message cancels the one still on screen. Resource-id overloads resolve their
 * text through the ZZApplication instance, so no Activity context is needed.
 */
package com.ls2021.androidqushuiyin.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ls2021.androidqushuiyin.ZZApplication;

@SuppressWarnings("deprecation")
public final class Utils {

    /**
     * Last toast shown; it is read and replaced only inside runnables on the main looper, which
     * lets each new toast cancel the previous one.
     */
    private static Toast toast;

    /**
     * 是否是手机
     *
     * @param mobile 手机号码
     * @return
     */
    public static boolean isMobile(String mobile) {
        // Checks only the length and the first digit, so "1abcdefghij" also passes; null input
        // throws.
        return mobile.length() == 11 && mobile.startsWith("1");
    }

    /**
     * 手机号中间4位用*号代替
     *
     * @param phone
     * @return
     */
    public static String phoneMobileMask(String phone) {
        StringBuffer sb = new StringBuffer();
        // Keeps characters 0-2 and everything from index 7, e.g. "13812345678" becomes
        // "138****5678"; input shorter than 7 characters throws StringIndexOutOfBoundsException.
        sb.append(phone.substring(0, 3)).append("****").append(phone.substring(7));
        return sb.toString();
    }


    /**
     * @param context
     * @param msg
     * @param horizontal true則為進度條-水平；false則為進度條-轉圈
     * @return
     */
    public static ProgressDialog showProgressDialog(Context context, String msg, boolean horizontal, DialogInterface.OnDismissListener dismisslistener) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(msg);
        // Back press cannot close it, so the caller must dismiss the returned dialog; the dismiss
        // listener then runs.
        pd.setCancelable(false);
        pd.setOnDismissListener(dismisslistener);
        ///弹出框背景透明度
        try {
            // Window tweaks are wrapped so that a failure here still lets the dialog show.
            Window window = pd.getWindow();
            if (window != null) {
                window.setDimAmount(0.15f);
                //弹窗显示时保持屏幕常亮
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            //ignore
        }
        // 設置進度條樣式水平可見，默認為轉圈可見
        if (horizontal) {
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        // Shown before returning; the caller keeps the reference to update progress or dismiss it.
        pd.show();
        return pd;
    }



    /**
     * 取value在min與max之間的值, 如果value在min與max之間,則返回value,
     * 如果value小於min,則返回min,如果value大於max,則返回max.
     *
     * @param value
     * @param min
     * @param max
     * @return
     */
    public static int getValueInRange(int value, int min, int max) {
        // e.g. value 15, min 0, max 10 gives 10; if min is greater than max, max is returned.
        return Math.min(Math.max(value, min), max);
    }

    public static float getValueInRange(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int toInt(String s) {
        return toInt(s, 0);
    }

    public static int toInt(String s, int default_int) {
        try {
            // Null, blank, non-numeric or out-of-int-range input falls back to the default, e.g.
            // toInt("12a") gives 0.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return default_int;
        }
    }

    /**
     * 判断设备是否安装了指定应用
     *
     * @param pkgName 包名
     * @return
     */
    public static boolean hasInstalledApp(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        boolean result = false;
        try {
            // Flags 0 asks only for basic info; an unknown package throws NameNotFoundException,
            // which leaves result false.
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (info != null) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * 获取到本应用版本号
     *
     * @return
     */
    public static String getPkgVersion(Context context) {
        String version = "";
        try {
            // Stays the empty string when the lookup throws.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            /** ignored **/
        }
        return version;
    }

    /**
     * 简单Toast，时间固定较短
     *
     * @param resId
     */
    public static void toast(int resId) {
        toast(ZZApplication.getInstance().getString(resId), false);
    }

    /**
     * 简单Toast，自定义是否较短提示
     *
     * @param resId
     * @param isLong
     */
    public static void toast(int resId, boolean isLong) {
        toast(ZZApplication.getInstance().getString(resId), isLong);
    }

    /**
     * 简单Toast，时间固定较短
     *
     * @param text
     */
    public static void toast(final CharSequence text) {
        toast(text, false);
    }

    /**
     * 简单Toast，自定义是否较短提示
     *
     * @param text
     * @param isLong
     */
    public static void toast(final CharSequence text, final boolean isLong) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(text)) {
            // Posting lets callers on any thread use this, and keeps every access to the shared
            // toast on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(ZZApplication.getInstance(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    /**
     * 获取pos
     *
     * @param pos
     * @param length
     * @return
     */
    public static int getPos(int pos, int length) {
        // Out-of-range values reset to 0 rather than clamping, e.g. pos 5 with length 3 gives 0,
        // and length 0 always gives 0.
        if (pos < 0 || pos >= length) {
            pos = 0;
        }
        return pos;
    }
}
