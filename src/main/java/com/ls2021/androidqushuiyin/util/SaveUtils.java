/*
 * Copies a file into a VideoEditor folder under the shared Movies, Pictures or Music directory and
 * asks the media scanner to index it. The three public methods differ only in the target
 * directory. save does the copy and returns the new absolute path, or null when opening, reading
 * or writing fails.
 */
package com.ls2021.androidqushuiyin.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 保存到手机相册: 复制到公共的 Movies / Pictures 目录 (音频到 Music 目录), 并通知媒体库扫描
 */
public class SaveUtils {

    public static String saveVideoToAlbum(Context context, String path) {
        return save(context, path, Environment.DIRECTORY_MOVIES);
    }

    public static String saveImgFileToAlbum(Context context, String path) {
        return save(context, path, Environment.DIRECTORY_PICTURES);
    }

    public static String saveAudioToMusic(Context context, String path) {
        return save(context, path, Environment.DIRECTORY_MUSIC);
    }

    /** 返回相册中的文件路径, 失败时返回 null */
    private static String save(Context context, String path, String type) {
        File source = new File(path);
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), "VideoEditor");
        // mkdirs returns false when the folder already exists, so its result is ignored; if the
        // folder can't be made, opening the output stream fails and save returns null.
        dir.mkdirs();
        // The source file name is kept, so an existing file with the same name is overwritten.
        File dest = new File(dir, source.getName());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Scanning is requested only after a complete copy, and no completion callback is passed.
        MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, null);
        return dest.getAbsolutePath();
    }
}
