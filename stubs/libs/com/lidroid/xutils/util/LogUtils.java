/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members the app calls. HttpUtils
 * really sends the request (multipart/form-data POST of the files in RequestParams) with HttpURLConnection on a worker
 * thread, and calls the RequestCallBack back on the main thread.
 */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    /** Tag: the calling class and line, as xUtils writes it. */
    private static String tag() {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
    }

    public static void e(String content) {
        Log.e(tag(), content);
    }

    public static void i(String content) {
        Log.i(tag(), content);
    }
}
