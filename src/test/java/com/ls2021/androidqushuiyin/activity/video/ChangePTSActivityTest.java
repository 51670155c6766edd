/*
 * Checks the speed change screen: after picking a 2 s test video and choosing the third speed
 * option, processing saves a result that lasts about 1 s, i.e. twice as fast.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChangePTSActivityTest {

    @Test
    public void doublesTheSpeedAndSavesToTheAlbum() throws Exception {
        ChangePTSActivity screen = VideoTests.open(ChangePTSActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 2));
        screen.findViewById(R.id.radioButton_3).performClick();
        assertEquals("视频处理完成，已保存到手机相册", VideoTests.run(screen, R.id.btWatermark));
        File out = VideoTests.saved();
        // 2 s of input at double speed gives 1.0 s, with 0.1 s of tolerance.
        assertEquals(1.0, VideoTests.duration(out), 0.1);
    }
}
