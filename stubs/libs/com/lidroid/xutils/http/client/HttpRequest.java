/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members the app calls. HttpUtils
 * really sends the request (multipart/form-data POST of the files in RequestParams) with HttpURLConnection on a worker
 * thread, and calls the RequestCallBack back on the main thread.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        POST
    }
}
