/*
 * Reads an image file in two passes so it is decoded at a reduced size that is still no smaller
 * than the requested one.
 */
package com.ls2021.androidqushuiyin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 按目标宽高缩小采样读取图片文件, 避免大图占用过多内存
 */
public class FileToBitmap {

    public static Bitmap getBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles the sample size while halving once more still meets both targets. For 4000x3000
        // with 1000x750 requested, it goes to 2, then to 4 (1000x750), and stops before 8.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
