/*
 * Callback with empty default methods, so a subclass overrides only the events it needs.
 */
package com.ls2021.androidqushuiyin.util.network.download;

/**
 * 下载进度与结果, 在主线程回调
 */
public class DownLoadCallback {

    public void onLoading(String url, int bytesWritten, int totalSize) {
    }

    public void onSuccess(String url, String filePath) {
    }

    public void onFailure(String url, String errorMsg) {
    }
}
