/*
 * Tests the text watermark screen on an all-black 160x120 clip. mark fills x, font size and text,
 * fixes y at 10, and presses the button. The checks come in order: a missing position, a missing
 * size and missing text each give their own message. After the fourth colour option is chosen,
 * text containing a colon and quotes must be saved and drawn.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextWatermarkActivityTest {

    private TextWatermarkActivity screen;

    /**
     * Always sets y to 10, so an empty x alone is enough to trigger the position message.
     */
    private String mark(String x, String size, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.et_text_x)).setText(x);
        ((EditText) screen.findViewById(R.id.et_text_y)).setText("10");
        ((EditText) screen.findViewById(R.id.et_text_front)).setText(size);
        ((EditText) screen.findViewById(R.id.et_text_content)).setText(text);
        return VideoTests.run(screen, R.id.btWatermark);
    }

    @Test
    public void writesTheTextInTheChosenColour() throws Exception {
        screen = VideoTests.open(TextWatermarkActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 1, "-vf", "drawbox=c=black:t=fill"));
        assertEquals("请填写水印位置", mark("", "40", "水印"));
        assertEquals("请填写水印字体大小", mark("10", "", "水印"));
        assertEquals("请填写水印内容", mark("10", "40", ""));
        screen.findViewById(R.id.radioButton_4).performClick();
        // A colon and single quotes are separators and quoting in ffmpeg filter syntax; the save
        // must still succeed with them in the text.
        assertEquals("视频添加水印完成，已保存到手机相册", mark("10", "40", "水印: 'a'"));
        // The 100x44 area at (8,8) covers text drawn from (10,10) at size 40.
        int[] text = VideoTests.rgb(VideoTests.saved(), "crop=100:44:8:8");
        // On a black frame, blue above 40 with red under 10 shows that the drawn text carries blue
        // and no red.
        assertTrue(text[2] > 40 && text[0] < 10);
    }
}
