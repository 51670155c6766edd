/*
 * A process-wide singleton that downloads URLs one at a time on one worker thread. Files go into a
 * "download" folder in the external cache, or in the internal cache when external is unavailable.
 * Each file is named by the MD5 of its URL plus an extension taken from the URL path or the
 * content type, so the same URL overwrites the same file. Progress, success and failure are posted
 * to the main thread and delivered to whichever callback is set when each post runs. Setting a new
 * callback therefore also redirects events from downloads already queued.
 */
package com.ls2021.androidqushuiyin.util.network.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按顺序下载 addHandler 加入的地址到应用的缓存目录, 进度和结果在主线程交给 DownLoadCallback
 */
public class DownloadManager {

    private static DownloadManager instance;
    /**
     * A single thread runs downloads strictly in the order addHandler was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File dir;
    /**
     * Starts as a callback that does nothing, so events that arrive before setDownLoadCallback are
     * dropped. Volatile makes a replacement set on one thread visible to the others.
     */
    private volatile DownLoadCallback callback = new DownLoadCallback();

    private DownloadManager(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable, which selects the
        // internal cache dir.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        dir = new File(base, "download");
    }

    public static synchronized DownloadManager getInstance() {
        return getInstance(ZZApplication.getInstance());
    }

    /**
     * Only the first caller's context is used; any later context argument is ignored once the
     * instance exists.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setDownLoadCallback(DownLoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Only queues the download and returns at once; the results arrive later through the callback.
     */
    public void addHandler(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(url);
            }
        });
    }

    private void download(final String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("下载失败: HTTP " + conn.getResponseCode());
            }
            // -1 when the server sends no length.
            final int total = conn.getContentLength();
            String name = new File(new URL(url).getPath()).getName();
            // lastIndexOf keeps only the final extension, so "clip.tar.gz" gives ".gz". A name
            // without a dot falls back to the content type.
            String suffix = name.contains(".") ? name.substring(name.lastIndexOf('.')) : suffixOf(conn.getContentType());
            dir.mkdirs();
            // The same URL always maps to the same file, so downloading it again overwrites the
            // earlier copy.
            final File file = new File(dir, MD5.get(url) + suffix);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            int written = 0;
            long lastReport = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                written += len;
                // lastReport starts at 0, so the first chunk always reports; after that, reports
                // come at most once per 200 ms. The last bytes may go unreported, but onSuccess
                // follows.
                if (System.currentTimeMillis() - lastReport > 200) {
                    lastReport = System.currentTimeMillis();
                    // Snapshot of written, because the loop keeps changing it before the posted
                    // Runnable runs.
                    final int current = written;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the length is unknown, current is passed as the total, e.g.
                            // total -1 after 50000 bytes gives onLoading(url, 50000, 50000).
                            callback.onLoading(url, current, total > 0 ? total : current);
                        }
                    });
                }
            }
            out.close();
            in.close();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(url, file.getAbsolutePath());
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Falls back to toString for exceptions that carry no message, so onFailure
                    // never gets a null text.
                    callback.onFailure(url, e.getMessage() == null ? e.toString() : e.getMessage());
                }
            });
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The png check must come before the generic "image/" check: "image/png" gives ".png", other
     * images give ".jpg", any video gives ".mp4", and anything else or null gives "".
     */
    private static String suffixOf(String contentType) {
        if (contentType == null) return "";
        if (contentType.startsWith("image/png")) return ".png";
        if (contentType.startsWith("image/")) return ".jpg";
        if (contentType.startsWith("video/")) return ".mp4";
        return "";
    }
}
