/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members the app calls. HttpUtils
 * really sends the request (multipart/form-data POST of the files in RequestParams) with HttpURLConnection on a worker
 * thread, and calls the RequestCallBack back on the main thread.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    private final Map<String, File> fileParams = new LinkedHashMap<>();

    public void addBodyParameter(String key, File file) {
        fileParams.put(key, file);
    }

    public Map<String, File> getFileParams() {
        return fileParams;
    }
}
