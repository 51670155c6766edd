/*
 * Turns a 160x120 clip with a blue top-left quarter, using the second radio option, and checks
 * that the size swaps and where the blue lands.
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
public class RotationActivityTest {

    @Test
    public void turnsAQuarterAndMirrors() throws Exception {
        RotationActivity screen = VideoTests.open(RotationActivity.class);
        // a blue top-left quarter: turned a quarter to the left it is bottom-left, mirrored bottom-right
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 1, "-vf", "drawbox=x=0:y=0:w=80:h=60:c=blue:t=fill"));
        screen.findViewById(R.id.radioButton_2).performClick();
        assertEquals("视频处理完成，已保存到手机相册", VideoTests.run(screen, R.id.btWatermark));
        File out = VideoTests.saved();
        // A quarter turn swaps width and height, so 160x120 becomes 120x160.
        assertEquals("120,160", VideoTests.probe(out, "stream=width,height"));
        // crop=w:h:x:y picks a 50x70 area at x 65..115 and y 85..155. After the turn the blue
        // quarter fills x 60..120 and y 80..160, so this area is all blue, while the same area at
        // x 5 on the left is not, which proves the mirror.
        assertTrue(VideoTests.rgb(out, "crop=50:70:65:85")[2] > 200);
        assertTrue(VideoTests.rgb(out, "crop=50:70:5:85")[2] < 200);
    }
}
