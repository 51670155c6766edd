/*
 * One timestamp is shared by every caller, so clicks at 1000, 1300 and 1600 ms return true, false
 * and true. A rejected click doesn't move the timestamp.
 */
package com.ls2021.androidqushuiyin.util;

/**
 * 防止连续点击: 距上次点击不足 500ms 时返回 false
 */
public class PreventDoubleClickUtil {

    private static final long MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime;

    public static boolean noDoubleClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
