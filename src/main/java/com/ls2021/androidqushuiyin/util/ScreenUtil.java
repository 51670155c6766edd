/*
 * Caches the screen size in static fields; init must run first, otherwise getDialogWidth returns
 * 0.
 */
package com.ls2021.androidqushuiyin.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸
 */
public class ScreenUtil {

    public static int screenWidth;
    public static int screenHeight;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /** 对话框宽度: 屏幕宽度的 85% */
    public static int getDialogWidth() {
        // Uses the shorter side, so a 1080x2340 screen gives 918 in either orientation.
        return (int) (Math.min(screenWidth, screenHeight) * 0.85f);
    }
}
