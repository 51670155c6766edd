/*
 * Reads the platform status_bar_height dimension, or 0 when it is absent, and pushes a view down
 * by that many pixels.
 */
package com.ls2021.androidqushuiyin.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 透明状态栏时, 把顶部的控件移到状态栏下面
 */
public class StatusBarUtil {

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static void setMargin(Context context, View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Adds to the current top margin, so calling it twice shifts the view twice; the view's
        // layout params must be MarginLayoutParams.
        params.topMargin += getStatusBarHeight(context);
        view.setLayoutParams(params);
    }
}
