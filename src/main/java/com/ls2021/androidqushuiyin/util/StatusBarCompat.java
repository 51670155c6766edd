/*
 * Static helpers that set the status bar color, switch the status bar icons to dark, or make the
 * status bar transparent with content drawn beneath it. The light-icon helpers change only their
 * own visibility flag and leave the others as they were. A null activity is ignored everywhere
 * except translucentStatusBar.
 */
package com.ls2021.androidqushuiyin.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色与文字颜色
 */
public class StatusBarCompat {

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null) return;
        Window window = activity.getWindow();
        // A translucent status flag overrides setStatusBarColor, and the color is drawn only when
        // the window draws system bar backgrounds, so both flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /** 浅色状态栏: 深色的文字和图标 */
    public static void changeToLightStatusBar(Activity activity) {
        setLightFlag(activity, true);
    }

    public static void cancelLightStatusBar(Activity activity) {
        setLightFlag(activity, false);
    }

    /** 透明状态栏, 内容延伸到状态栏下面 */
    public static void translucentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        // The layout flags are added to the existing ones. Views at the top then sit under the
        // status bar, which StatusBarUtil.setMargin offsets.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private static void setLightFlag(Activity activity, boolean light) {
        if (activity == null) return;
        View decorView = activity.getWindow().getDecorView();
        int vis = decorView.getSystemUiVisibility();
        if (light) {
            vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(vis);
    }
}
