/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members the app calls. HttpUtils
 * really sends the request (multipart/form-data POST of the files in RequestParams) with HttpURLConnection on a worker
 * thread, and calls the RequestCallBack back on the main thread.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
