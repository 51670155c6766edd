/*
 * Runs a listener's doInBackground on a shared cached thread pool and posts the outcome to the
 * main looper. If doInBackground throws, onFailure gets REQUEST_ERROR_CODE and the exception.
 * Otherwise onSuccess gets the returned value, which may be null. An exception thrown by onSuccess
 * is caught and also sent to onFailure on the main thread. Each request is its own task, so
 * concurrent requests can finish in any order, and requestCode tells their results apart.
 */
package com.ls2021.androidqushuiyin.util.network.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在工作线程执行 doInBackground, 再回到主线程调用 onSuccess 或 onFailure
 */
public class AsyncTaskManager {

    public static final int REQUEST_ERROR_CODE = -999;

    /**
     * A cached pool creates threads as needed, so a slow request never makes the next one wait.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void request(final int requestCode, final OnDataListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    // The second argument is always null here.
                    result = listener.doInBackground(requestCode, null);
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(requestCode, REQUEST_ERROR_CODE, e);
                        }
                    });
                    return;
                }
                // Copied into an effectively final local so the posted Runnable can capture it.
                final Object data = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onSuccess(requestCode, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onFailure(requestCode, REQUEST_ERROR_CODE, e);
                        }
                    }
                });
            }
        });
    }
}
