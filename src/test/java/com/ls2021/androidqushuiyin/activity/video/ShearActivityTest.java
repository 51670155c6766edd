/*
 * Tests the cut screen. Before each test, a 4-second clip is picked and its reported length is
 * checked. cut then fills the start and length fields and presses the cut button. A range that
 * ends within 4 seconds is accepted; an empty field, a start at the end, or a start plus length
 * past the end is refused.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.ls2021.androidqushuiyin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShearActivityTest {

    private ShearActivity screen;

    @Before
    public void pickAFourSecondVideo() throws Exception {
        screen = VideoTests.open(ShearActivity.class);
        // The extra arguments ask for a keyframe every 5 frames in the generated clip.
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 4, "-g", "5"));
        assertEquals("视频总时长：4秒", ((TextView) screen.findViewById(R.id.videoTime)).getText().toString());
    }

    private String cut(String start, String length) throws Exception {
        ((EditText) screen.findViewById(R.id.startTime)).setText(start);
        ((EditText) screen.findViewById(R.id.timeLength)).setText(length);
        return VideoTests.run(screen, R.id.btShear);
    }

    @Test
    public void keepsTheChosenSeconds() throws Exception {
        assertEquals("视频剪辑完成，已保存到手机相册", cut("1", "2"));
        assertEquals(2.0, VideoTests.duration(VideoTests.saved()), 0.15);
        // After a successful cut the start field is emptied.
        assertEquals("", ((EditText) screen.findViewById(R.id.startTime)).getText().toString());
    }

    @Test
    public void refusesASegmentOutsideTheVideo() throws Exception {
        assertEquals("请输入剪辑的起始时间！", cut("", "2"));
        assertEquals("请输入剪辑多少秒！", cut("1", ""));
        // Traced: a start of 4 equals the total and is refused, 3 + 2 = 5 exceeds 4 and is
        // refused, and 3 + 1 = 4 fits exactly.
        assertEquals("输入剪辑的起始时间不符合逻辑！", cut("4", "1"));
        assertEquals("剪辑的时间段不符合逻辑，超过了总视频长度！", cut("3", "2"));
        assertEquals("视频剪辑完成，已保存到手机相册", cut("3", "1"));
    }
}
