/*
 * Drives the merge screen under Robolectric with generated clips. The first test answers the
 * picker with two clips of 1 and 2 seconds and expects the completion message and a joined video
 * about 3 seconds long. The second test picks a single clip and expects the screen to ask for two
 * or more. Each test opens its own screen, so the tests share no state.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {

    @Test
    public void joinsThePickedVideosIntoOne() throws Exception {
        MergeActivity screen = VideoTests.open(MergeActivity.class);
        screen.findViewById(R.id.selectVideo).performClick();
        // The picker intent is taken from the started-for-result queue so that receiveResult below
        // answers that exact request.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Two URIs in one ClipData stand for a multi-select result from the picker; the test
        // leaves the label empty.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(VideoTests.video("160x120", 1)));
        picked.addItem(new ClipData.Item(Uri.fromFile(VideoTests.video("160x120", 2))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
        assertEquals("视频合并完成，已保存到手机相册", VideoTests.run(screen, R.id.btWatermark));
        // Traced: 1 s + 2 s = 3 s, with 0.1 s allowed for frame rounding at the joins.
        assertEquals(3.0, VideoTests.duration(VideoTests.saved()), 0.1);
    }

    @Test
    public void oneVideoIsNotEnough() throws Exception {
        MergeActivity screen = VideoTests.open(MergeActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("160x120", 1));
        assertEquals("请选择两个或以上的视频", VideoTests.run(screen, R.id.btWatermark));
    }
}
