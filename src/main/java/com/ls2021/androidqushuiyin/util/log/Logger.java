/*
 * Routes every log level through android.util.Log behind one constant switch; while LOG_ENABLE is
 * false, all five methods return without logging anything.
 */
package com.ls2021.androidqushuiyin.util.log;

import android.util.Log;

/**
 * Logger
 */
public class Logger {

    //log总开关
    private static final boolean LOG_ENABLE = false;

    public static void v(String tag, String message) {
        if (LOG_ENABLE) {
            Log.v(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (LOG_ENABLE) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (LOG_ENABLE) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (LOG_ENABLE) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (LOG_ENABLE) {
            Log.e(tag, message);
        }
    }

}
