/*
 * Checks the picture watermark screen. It validates its inputs in order: files first, then
 * position, then size. The mark is drawn into an all-black test video at the given x, y, width and
 * height. The FdImageDecoder shadow is installed for the whole class.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTests.FdImageDecoder.class)
public class ImageWatermarkActivityTest {

    private ImageWatermarkActivity screen;

    /**
     * Fills x, y, width and height, then presses the watermark button. It returns the screen's
     * result message, so each call both sets inputs and runs processing.
     */
    private String mark(String x, String y, String w, String h) throws Exception {
        ((EditText) screen.findViewById(R.id.et_text_x)).setText(x);
        ((EditText) screen.findViewById(R.id.et_text_y)).setText(y);
        ((EditText) screen.findViewById(R.id.et_text_width)).setText(w);
        ((EditText) screen.findViewById(R.id.et_text_hight)).setText(h);
        return VideoTests.run(screen, R.id.btWatermark);
    }

    @Test
    public void drawsThePictureWhereAndAsLargeAsAsked() throws Exception {
        screen = VideoTests.open(ImageWatermarkActivity.class);
        // Nothing is picked yet, so even complete numbers get the select-files message.
        assertEquals("请选择视频或者水印图片", mark("20", "10", "40", "30"));
        // The drawbox fill turns every frame black, so any non-black pixel in the output comes
        // from the watermark.
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 1, "-vf", "drawbox=c=black:t=fill"));
        VideoTests.pick(screen, R.id.selectWatermark, VideoTests.picture("16x16"));
        assertEquals("请填写水印图片位置", mark("", "10", "40", "30"));
        assertEquals("请填写水印图片大小", mark("20", "10", "40", ""));
        assertEquals("视频添加图片水印完成，已保存到手机相册", mark("20", "10", "40", "30"));
        File out = VideoTests.saved();
        // ffmpeg crop takes w:h:x:y, so this reads the 40x30 area at (20,10), exactly where the
        // mark was asked for. It must be bright in red and green and low in blue.
        int[] mark = VideoTests.rgb(out, "crop=40:30:20:10");
        assertTrue(mark[0] > 200 && mark[1] > 200 && mark[2] < 60);
        // The 60x50 area at (100,70) lies outside the mark, which spans x 20–60 and y 10–40, so it
        // must stay pure black.
        assertArrayEquals(new int[]{0, 0, 0}, VideoTests.rgb(out, "crop=60:50:100:70"));
    }
}
