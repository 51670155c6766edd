/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members the app calls. HttpUtils
 * really sends the request (multipart/form-data POST of the files in RequestParams) with HttpURLConnection on a worker
 * thread, and calls the RequestCallBack back on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {

    @SuppressWarnings("unchecked")
    public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String result = execute(method, url, params, main, callBack);
                main.post(() -> callBack.onSuccess(new ResponseInfo<>((T) result)));
            } catch (HttpException e) {
                main.post(() -> callBack.onFailure(e, e.getMessage()));
            }
        }).start();
    }

    private String execute(HttpRequest.HttpMethod method, String url, RequestParams params, Handler main,
                           RequestCallBack<?> callBack) throws HttpException {
        HttpURLConnection conn = null;
        try {
            String boundary = "xutils" + System.nanoTime();
            // Only file parts go into the body: xUtils would also send RequestParams' text fields,
            // headers and query strings, which this stub does not carry.
            Map<String, File> files = params.getFileParams();
            long total = boundary.length() + 6;
            for (Map.Entry<String, File> part : files.entrySet()) {
                total += partHead(boundary, part.getKey(), part.getValue()).length + part.getValue().length() + 2;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method.name());
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            long sent = 0;
            try (OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (Map.Entry<String, File> part : files.entrySet()) {
                    out.write(partHead(boundary, part.getKey(), part.getValue()));
                    try (InputStream in = new FileInputStream(part.getValue())) {
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            sent += len;
                            final long current = sent, all = total;
                            main.post(() -> callBack.onLoading(all, current, true));
                        }
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // xUtils's HttpException also carries the status as its exception code; here the
            // status reaches the callback only inside the message text.
            if (status >= 300) {
                throw new HttpException(status + " " + conn.getResponseMessage());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            throw new HttpException(e.toString());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static byte[] partHead(String boundary, String name, File file) {
        return ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
