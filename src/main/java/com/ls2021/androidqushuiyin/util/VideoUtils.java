/*
 * Builds FFmpeg filter_complex strings that blur or delogo rectangular regions, and reads video
 * metadata and track indices through Android media APIs. getVideoInfo returns [hasVideo, width,
 * height, durationMs], with width and height swapped for rotated video. createDeLogoFilter reads
 * indices 1 and 2 of that array as frame bounds to clip its rectangles. createBlurFilter splits
 * the input into one copy per rectangle, crops and blurs each copy, then chains overlays back onto
 * input [0].
 */
package com.ls2021.androidqushuiyin.util;

import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.lidroid.xutils.util.LogUtils;

import java.util.List;
import java.util.Locale;

public class VideoUtils {

    /**
     * With an empty list the result is just "split=0;".
     */
    public static String createBlurFilter(List<Rect> rectList) {
        StringBuilder builder = new StringBuilder();
        final int size = rectList.size();
        // split=N yields N copies, labelled [i0] through [i(N-1)] by the loop below.
        builder.append(String.format(Locale.ENGLISH, "split=%d", size)); //生成指定长度的画面流圈数
        for (int i = 0; i < size; i++) {//指定备份画面圈数
            builder.append(String.format(Locale.ENGLISH, "[i%d]", i));
        }
        builder.append(";");  //filter_complex 写法: 处理一条流的时候, filter之间用逗号分隔, 处理多条流的filter直接的用分号分隔
        for (int i = 0; i < rectList.size(); i++) { //指定每个画面需要显示的区域
            Rect rect = rectList.get(i);
            // Each copy is cropped with crop=w:h:x:y to its rectangle, box-blurred with radius 25
            // and labelled [bi].
            builder.append(String.format(Locale.ENGLISH, "[i%d]crop=%d:%d:%d:%d,boxblur=25:25[b%d];", i, rect.width(), rect.height(), rect.left, rect.top, i));
        }
        // Overlays chain: [0] with [b0] gives [o0], each later one draws onto the previous output,
        // and the last gets no label so it is the graph output; two rects give
        // "[0][b0]overlay=x0:y0:format=auto[o0];[o0][b1]overlay=x1:y1:format=auto".
        for (int i = 0; i < rectList.size(); i++) {
            Rect rect = rectList.get(i);
            if (size == 1) {
                builder.append(String.format(Locale.ENGLISH, "[0][b0]overlay=%d:%d:format=auto", rect.left, rect.top));
            } else if (i == 0) { // 第一个画面
                builder.append(String.format(Locale.ENGLISH, "[0][b0]overlay=%d:%d:format=auto[o0];", rect.left, rect.top));
            } else if (i == size - 1) { // 最后一个画面
                builder.append(String.format(Locale.ENGLISH, "[o%d][b%d]overlay=%d:%d:format=auto", i - 1, i, rect.left, rect.top));
            } else { //中间的画面区域
                builder.append(String.format(Locale.ENGLISH, "[o%d][b%d]overlay=%d:%d:format=auto[o%d];", i - 1, i, rect.left, rect.top, i));
            }
        }
        Log.i("createBlurFilter", "filter_complex="+builder);
        return builder.toString();
    }
    /**
     * 得到video信息
     *
     * @param urlPath urlPath
     * @return 0->是否有视频轨道（1/0） 1-> 分辨率-宽 2-> 分辨率-高 3->时长
     */
    public static int[] getVideoInfo(String urlPath) {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(urlPath);
            String hasVideo = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH); //宽
            String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);  //高
            String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);  //旋转角度
            String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);  //时长，毫秒级


            // Closed as soon as the strings are read; the catch block closes again inside its own
            // try.
            retr.close();
            // Missing keys give null strings, which toInt turns into 0.
            int isVideo = "yes".equals(hasVideo) ? 1 : 0;
            int videoWidth = Utils.toInt(width);
            int videoHeight = Utils.toInt(height);
            int videoRotation = Utils.toInt(rotation);
            int videoDuration = Utils.toInt(duration);
            LogUtils.i("getVideoInfo:hasVideo=" + (isVideo == 1) + " res=" + videoWidth + "x" + videoHeight + " rotation=" + videoRotation + " duration=" + videoDuration);
            // Rotation 90 or 270 swaps the dimensions to describe the displayed frame, e.g.
            // 1920x1080 at 90 degrees gives [1, 1080, 1920, duration].
            if (videoRotation == 90 || videoRotation == 270) {
                return new int[]{isVideo, videoHeight,videoWidth, videoDuration};
            } else {
                return new int[]{isVideo, videoWidth, videoHeight, videoDuration};
            }

        } catch (Exception ex) {
            Log.e("VideoUtil", ex.getLocalizedMessage());
            try {
                retr.close();
            } catch (Exception ignored) {
            }
            // Any failure, including setDataSource, returns null, so callers must check before
            // indexing.
            return null;
        }
    }
    /**
     * 遍历多媒体信息轨道 获取mime类型以指定前缀开头的轨道
     *
     * @param extractor
     * @param mimePrefix
     * @return
     */
    public static int findTrack(MediaExtractor extractor, String mimePrefix) {
        if (null == extractor || null == mimePrefix) {
            LogUtils.e("find track error : extractor or mimeType can't be null!");
            return -1;
        }
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Returns the first matching track, e.g. prefix "video/" gives the first video track,
            // or -1 if none matches.
            if (mime.startsWith(mimePrefix)) {
                LogUtils.i("Extractor found track " + i + " (" + mime + "): " + format);
                return i;
            }
        }
        return -1;
    }
    /**
     * videoInfo uses the getVideoInfo layout; rectangles are in source-pixel coordinates.
     */
    public static String createDeLogoFilter(List<Rect> rectList, int[] videoInfo) {
        StringBuilder builder = new StringBuilder();
        builder.append("[0:v]");  //filter_complex 写法: 处理一条流的时候, filter之间用,号分隔, 处理多条流的filter直接的用;号分隔，里面再用,号分割，在每个指令之后也用;号分割
        int srcWidth  = videoInfo[1];
        int srcHeight = videoInfo[2];
        LogUtils.e("srcWidth="+srcWidth);
        LogUtils.e("srcHeight="+srcHeight);
        int size = rectList.size();
        for (int i = 0; i < size; i++) { //指定每个画面需要显示的区域
            Rect rect = rectList.get(i);
            int x = rect.left;
            int y = rect.top;
            int w = rect.width();
            int h = rect.height();
            LogUtils.e("x="+x);
            LogUtils.e("y="+y);
            LogUtils.e("w="+w);
            LogUtils.e("h="+h);
            // Keeps the region one pixel inside the right edge, e.g. frame width 1280, x 1200, w
            // 100 gives w 79; a rectangle left with no width is skipped.
            if(x+w>=srcWidth){
                w = srcWidth - x-1;
                if(w<=0){
                    continue;
                }
            }
            if(y+h>=srcHeight){
                h = srcHeight - y-1;
                if(h<=0){
                    continue;
                }
            }
            // Left and top edges move to 1 and shrink accordingly, e.g. x -10, w 50 gives x 1, w
            // 39.
            if(x<=0){
                w = w+x-1;
                if(w<=0){
                    continue;
                }else{
                    x = 1;
                }
            }
            if(y<=0){
                h = h+y-1;
                if(h<=0){
                    continue;
                }else{
                    y = 1;
                }
            }
            LogUtils.e("x2="+x);
            LogUtils.e("y2="+y);
            LogUtils.e("w2="+w);
            LogUtils.e("h2="+h);
            // 逗号只放在两个 delogo 之间 (被跳过的选框不留逗号)
            builder.append(String.format(Locale.ENGLISH, "%sdelogo=%d:%d:%d:%d", (builder.charAt(builder.length() - 1) == ']' ? "" : ","), x, y, w, h));

        }
        // If every rectangle was skipped, "null" passes the video through unchanged so the [v]
        // output label still exists; one clipped rectangle gives "[0:v]delogo=1:1:39:20[v]".
        builder.append(builder.charAt(builder.length() - 1) == ']' ? "null[v]" : "[v]"); // 选框全被跳过时原样输出
        return builder.toString();
    }
}
