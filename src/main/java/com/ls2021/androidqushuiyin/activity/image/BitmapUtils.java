/*
 * Bitmap helpers: blurring or pixelating listed rectangles of a picture, picking a compression
 * format from a name, fitting a bitmap to an ImageView, and decoding a file with its EXIF
 * orientation applied. The public static methods work independently. Each effect method paints
 * onto an ARGB_8888 mutable copy, drawing every processed region back at the rectangle's top-left
 * corner. The private applyMosaic and calculateAverageColor pair builds a block-averaged mosaic
 * pixel by pixel.
 */
package com.ls2021.androidqushuiyin.activity.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.widget.ImageView;

import com.ls2021.androidqushuiyin.util.MosaicUtil;
import com.ls2021.androidqushuiyin.util.Utils;

import java.io.IOException;
import java.util.List;

public class BitmapUtils {
    /**
     * Each rectangle's left and top must lie inside the bitmap. Width and height go through
     * Utils.getValueInRange with bounds 1 and the pixels left from that corner. Regions are cut
     * from outputBitmap, so where rectangles overlap, a later one blurs pixels an earlier one
     * already blurred.
     */
    public static Bitmap applyBlurEffect(RenderScript renderScript, Bitmap bitmap, List<Rect> locations) {
        // 创建可变副本
        Bitmap outputBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // 初始化脚本
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));
        // 设置模糊半径
        script.setRadius(25f);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setDither(false);
        int bitmapWidth = outputBitmap.getWidth();
        int bitmapHeight = outputBitmap.getHeight();
        // 效果参数对应效果自己根据情况调整
        int widthFactor = bitmapWidth / 500;
        int heightFactor = bitmapHeight / 500;
        int factor = Math.max(1, Math.max(heightFactor, widthFactor));
        for (Rect rect : locations) {
            Bitmap regionBitmap = Bitmap.createBitmap(
                    outputBitmap,
                    rect.left,
                    rect.top,
                    Utils.getValueInRange(rect.width(), 1, bitmap.getWidth() - rect.left),
                    Utils.getValueInRange(rect.height(), 1, bitmap.getHeight() - rect.top)
            );
            // 计算缩小尺寸
            int width = regionBitmap.getWidth();
            int height = regionBitmap.getHeight();
            // A 400x200 region is blurred at 50x25 and scaled back to 400x200 with filtering.
            // Math.max keeps regions narrower than 8 pixels at least 1 pixel wide, because
            // createScaledBitmap rejects zero sizes.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                    regionBitmap,
                    Math.max(1, width / 8),
                    Math.max(1, height / 8),
                    false
            );
            // 执行模糊
            Allocation input = Allocation.createFromBitmap(renderScript, scaledBitmap);
            Allocation output = Allocation.createTyped(renderScript, input.getType());
            script.setInput(input);
            script.forEach(output);
            // The blurred pixels go back into scaledBitmap, and both allocations are freed on
            // every pass. The single script serves every rectangle and is destroyed only after the
            // loop.
            output.copyTo(scaledBitmap);
            input.destroy();
            output.destroy();
            // 放大并绘制
            Bitmap upscaled = Bitmap.createScaledBitmap(
                    scaledBitmap,
                    width,
                    height,
                    true
            );

            canvas.drawBitmap(upscaled,
                    rect.left,
                    rect.top, paint
            );
        }
        script.destroy();
        return outputBitmap;
    }

    /**
     * Unlike the blur, each region is cut from the untouched input, so overlapping rectangles are
     * pixelated from original pixels and the later one is drawn on top.
     */
    public static Bitmap applyMosaicEffect(Bitmap bitmap, List<Rect> locations) {
        // 创建可变副本
        Bitmap outputBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        for (Rect rect : locations) {
            int safeX = rect.left;
            int safeY = rect.top;
            int safeWidth = Utils.getValueInRange(rect.width(), 1, bitmap.getWidth() - safeX);
            int safeHeight = Utils.getValueInRange(rect.height(), 1, bitmap.getHeight() - safeY);
            Bitmap regionBitmap = Bitmap.createBitmap(
                    bitmap,
                    safeX, safeY,
                    safeWidth,
                    safeHeight
            );
            int width = regionBitmap.getWidth();
            int height = regionBitmap.getHeight();
            Log.i("applyMosaicEffect", "regionBitmap.x=" + rect.left + " y=" + rect.top + " width=" + width + " height=" + height);
            canvas.drawBitmap(MosaicUtil.getMosaic(regionBitmap), rect.left, rect.top, paint);

        }
        return outputBitmap;
    }

    /**
     * 按块取平均色生成马赛克
     */
    private Bitmap applyMosaic(Bitmap bitmap, int blockSize) {
        // 创建空白Bitmap存放结果
        Bitmap outputBitmap = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                bitmap.getConfig()
        );
        // 循环处理每个马赛克块
        for (int i = 0; i < Math.ceil(bitmap.getWidth() / (double) blockSize); i++) {
            for (int j = 0; j < Math.ceil(bitmap.getHeight() / (double) blockSize); j++) {
                // Block counts round up. A 10-pixel edge with blockSize 4 gives blocks starting at
                // 0, 4 and 8, and Math.min trims the last one to 2 pixels. blockSize must be
                // positive.
                int startX = i * blockSize;
                int startY = j * blockSize;
                int endX = Math.min(startX + blockSize, bitmap.getWidth());
                int endY = Math.min(startY + blockSize, bitmap.getHeight());
                // 计算当前块的颜色
                int averageColor = calculateAverageColor(bitmap, startX, startY, endX, endY);
                // 绘制马赛克块
                for (int x = startX; x < endX; x++) {
                    for (int y = startY; y < endY; y++) {
                        outputBitmap.setPixel(x, y, averageColor);
                    }
                }
            }
        }
        return outputBitmap;
    }

    /**
     * Averages red, green and blue over [startX,endX) x [startY,endY) using integer division;
     * alpha is ignored and the result is opaque. For the pixels 0xFFFF0000 and 0xFF000000, red is
     * (255+0)/2 = 127, giving 0xFF7F0000. applyMosaic never passes an empty box.
     */
    private int calculateAverageColor(Bitmap bitmap, int startX, int startY, int endX, int endY) {
        int totalPixels = (endX - startX) * (endY - startY);
        int redSum = 0, greenSum = 0, blueSum = 0;
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                int pixel = bitmap.getPixel(x, y);
                redSum += (pixel >> 16) & 0xFF;
                greenSum += (pixel >> 8) & 0xFF;
                blueSum += pixel & 0xFF;
            }
        }
        int avgRed = redSum / totalPixels;
        int avgGreen = greenSum / totalPixels;
        int avgBlue = blueSum / totalPixels;
        return 0xFF000000 | (avgRed << 16) | (avgGreen << 8) | avgBlue;
    }

    /**
     * Matching is exact and case-sensitive, so "PNG" or "jpg" gives JPEG, and a null format throws
     * NullPointerException. From API 30, "webp" maps to the lossless variant.
     */
    public static Bitmap.CompressFormat getCompressFormat(String format) {
        switch (format) {
            case "png":
                return Bitmap.CompressFormat.PNG;
            case "webp":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return Bitmap.CompressFormat.WEBP_LOSSLESS;
                } else {
                    return Bitmap.CompressFormat.WEBP;
                }
            default:
                return Bitmap.CompressFormat.JPEG;

        }
    }

    /**
     * Keeps the aspect ratio by taking the smaller axis ratio. A 1000x500 bitmap in a 300x300 view
     * gets scale 0.3 and becomes 300x150. The view must already be laid out, because a zero size
     * is refused by createScaledBitmap.
     */
    public static Bitmap getScaledBitmap(ImageView imageView, Bitmap bitmap) {

        int oriWidth = bitmap.getWidth();
        int oriHeight = bitmap.getHeight();

        int imageViewWidth = imageView.getWidth();
        int imageViewHeight = imageView.getHeight();

        float scale = Math.min((float) imageViewWidth / oriWidth, (float) imageViewHeight / oriHeight);

        int scaledWidth = Math.round(oriWidth * scale);
        int scaledHeight = Math.round(oriHeight * scale);

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    public static Bitmap decodeImgFile(String imgPath) {
        // 首先读取图片
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if (bitmap == null) {
            return null;
        }
        // 读取图片的方向信息 （重要）
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            int rotationDegrees = 0;
            boolean flipHorizontal = false;
            boolean flipVertical = false;

            // 根据方向值映射旋转/翻转参数 （重要）
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    flipHorizontal = true;
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    flipVertical = true;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    rotationDegrees = 90;
                    flipVertical = true;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    rotationDegrees = 90;
                    flipHorizontal = true;
                    break;
                default:
                    return bitmap;
            }

            // setScale applies the flip first and postRotate then turns the flipped image. For 90
            // and 270 degrees the result swaps width and height.
            Matrix matrix = new Matrix();
            matrix.setScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
            matrix.postRotate(rotationDegrees);

            return Bitmap.createBitmap(
                    bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true
            );
        } catch (IOException e) {
            // If the EXIF data cannot be read, the image is returned as decoded, without rotation.
            e.printStackTrace();
        }
        return bitmap;
    }


}
