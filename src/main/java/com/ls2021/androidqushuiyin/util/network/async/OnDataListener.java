package com.ls2021.androidqushuiyin.util.network.async;

import com.ls2021.androidqushuiyin.util.network.http.HttpException;

public interface OnDataListener {
    /**
     * Call back when data request.
     * Processing data in asynchronous thread
     *
     * @param requestCode request with a code
     * @return response data
     */
    Object doInBackground(int requestCode, String url) throws HttpException;

    /**
     * Call back when data request success.
     *
     * @param requestCode request with a code
     * @param data response data
     */
    void onSuccess(int requestCode, Object data) throws HttpException;

    /**
     * Call back when data request fails.
     *
     * @param requestCode request with a code
     * @param state error code
     * @param data response data
     */
    void onFailure(int requestCode, int state, Object data);
}
