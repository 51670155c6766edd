/*
 * Tests the crop screen. crop fills x, y, width and height and presses the button; an 80x60 area
 * at (10,20) of a 160x120 clip must give an 80x60 video. The input checks come in order: no video,
 * an empty position, an empty size. Then a crop wider than the frame and a number past the int
 * range must both report a failed edit.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoCutActivityTest {

    private VideoCutActivity screen;

    private String crop(String x, String y, String w, String h) throws Exception {
        ((EditText) screen.findViewById(R.id.et_text_x)).setText(x);
        ((EditText) screen.findViewById(R.id.et_text_y)).setText(y);
        ((EditText) screen.findViewById(R.id.et_text_w)).setText(w);
        ((EditText) screen.findViewById(R.id.et_text_h)).setText(h);
        return VideoTests.run(screen, R.id.btWatermark);
    }

    @Test
    public void cropsTheRectangle() throws Exception {
        screen = VideoTests.open(VideoCutActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 1));
        // Traced: 10 + 80 = 90 ≤ 160 and 20 + 60 = 80 ≤ 120, so the area fits inside the frame.
        assertEquals("视频处理完成，已保存到手机相册", crop("10", "20", "80", "60"));
        assertEquals("80,60", VideoTests.probe(VideoTests.saved(), "stream=width,height"));
    }

    @Test
    public void checksTheInputAndReportsAFailedEdit() throws Exception {
        screen = VideoTests.open(VideoCutActivity.class);
        // The fields are all filled here, so the missing video alone causes this message.
        assertEquals("请选择视频", crop("0", "0", "80", "60"));
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 1));
        assertEquals("请填写开始裁剪的位置", crop("", "0", "80", "60"));
        // An empty height is enough to give the size message.
        assertEquals("请填写裁剪的宽度和高度", crop("0", "0", "80", ""));
        // wider than the video: ffmpeg refuses and the screen says so
        assertEquals("编辑失败", crop("0", "0", "200", "60"));
        // a number past int's range: no crash, the dialog closes and the screen says so
        assertEquals("编辑失败", crop("0", "0", "99999999999", "60"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
