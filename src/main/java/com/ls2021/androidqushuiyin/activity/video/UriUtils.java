/*
 * Turns a Uri from a picker into a readable path on disk, or returns "" when that fails. A file:
 * Uri gives its own path. For other Uris the content resolver is queried once, and a readable DATA
 * column path is returned as it is. Otherwise the display name, the Uri's last path segment or
 * "picked" names a copy written to a "picked" folder in the cache, and the copy's absolute path is
 * returned.
 */
package com.ls2021.androidqushuiyin.activity.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择器返回的 Uri 转成可读的文件路径; 取不到时返回 ""
 */
public class UriUtils {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The DATA path is used only when the column exists, its value is non-null and the
                // file can be read; in every other case the display name is kept for the copy
                // below.
                if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                    return cursor.getString(data);
                }
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (display >= 0) {
                    name = cursor.getString(display);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 没有文件路径的 Uri (云端、文档选择器): 复制到应用的缓存目录
        if (name == null) {
            name = uri.getLastPathSegment() == null ? "picked" : new File(uri.getLastPathSegment()).getName();
        }
        File dir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "picked");
        dir.mkdirs();
        // The millisecond prefix keeps two picks with the same name apart, e.g. clip.mp4 becomes
        // the current millisecond count, an underscore, then clip.mp4.
        File file = new File(dir, System.currentTimeMillis() + "_" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
