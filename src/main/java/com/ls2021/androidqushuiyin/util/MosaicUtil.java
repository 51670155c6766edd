/*
 * Builds a mosaic copy of a bitmap by cutting it into square blocks and filling each block with
 * its average ARGB color; the input bitmap is not changed. Blocks never overlap, so each one
 * averages original pixels even though all blocks share one array.
 */
package com.ls2021.androidqushuiyin.util;

import android.graphics.Bitmap;

/**
 * 马赛克: 把图片分成方块, 每块填成块内的平均色
 */
public class MosaicUtil {

    /** 返回与 region 同样大小的马赛克图 */
    public static Bitmap getMosaic(Bitmap region) {
        int width = region.getWidth();
        int height = region.getHeight();
        // The block side is a fifth of the shorter edge, with a minimum of 4: 200x100 gives 20 and
        // 12x12 gives 4.
        int blockSize = Math.max(4, Math.min(width, height) / 5);
        int[] pixels = new int[width * height];
        region.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int top = 0; top < height; top += blockSize) {
            for (int left = 0; left < width; left += blockSize) {
                // Edge blocks are clipped to the image and averaged over their real area. For
                // example, width 210 with block 20 leaves a last column 10 pixels wide.
                int right = Math.min(left + blockSize, width);
                int bottom = Math.min(top + blockSize, height);
                long a = 0, r = 0, g = 0, b = 0;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        int p = pixels[y * width + x];
                        // The unsigned shift keeps alpha in 0..255, and the long sums leave room
                        // for large blocks.
                        a += p >>> 24;
                        r += (p >> 16) & 0xFF;
                        g += (p >> 8) & 0xFF;
                        b += p & 0xFF;
                    }
                }
                int count = (right - left) * (bottom - top);
                int color = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        pixels[y * width + x] = color;
                    }
                }
            }
        }
        Bitmap mosaic = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mosaic.setPixels(pixels, 0, width, 0, 0, width, height);
        return mosaic;
    }
}
