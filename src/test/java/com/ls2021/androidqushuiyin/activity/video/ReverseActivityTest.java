/*
 * Checks the reverse screen on generated clips. A 2-second clip whose second half is filled blue
 * must come out starting blue, keep its length and keep both streams. Choosing the second radio
 * option must leave only a video stream. The saved output is inspected through the VideoTests
 * helpers.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReverseActivityTest {

    @Test
    public void playsTheVideoBackwards() throws Exception {
        ReverseActivity screen = VideoTests.open(ReverseActivity.class);
        // the second half is blue: reversed, the video starts blue
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 2, "-vf", "drawbox=c=blue:t=fill:enable='gte(t,1)'"));
        assertEquals("视频处理完成，已保存到手机相册", VideoTests.run(screen, R.id.btWatermark));
        File out = VideoTests.saved();
        // The "null" filter passes the frame through unchanged. Index 0 is red and index 2 is
        // blue, so strong blue with little red shows that the first frame came from the clip's
        // end.
        int[] first = VideoTests.rgb(out, "null");
        assertTrue(first[2] > 200 && first[0] < 60);
        assertEquals(2.0, VideoTests.duration(out), 0.15);
        // Both streams must survive the default choice; the second test below shows the other
        // choice drops the audio.
        assertEquals("video audio", VideoTests.streams(out));
    }

    @Test
    public void theSecondChoiceDropsTheSound() throws Exception {
        ReverseActivity screen = VideoTests.open(ReverseActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 1));
        screen.findViewById(R.id.radioButton_2).performClick();
        VideoTests.run(screen, R.id.btWatermark);
        assertEquals("video", VideoTests.streams(VideoTests.saved()));
    }
}
