/*
 * Tests the screen that puts a video onto a picture. Pressing the button with nothing picked asks
 * for both inputs. A 61-second 64x48 clip on a 160x120 picture must give a 160x120 video lasting
 * 61 seconds. A picture path containing a space must still work, and an empty picture file must
 * report a failed edit. The FdImageDecoder shadow from VideoTests is installed for every test in
 * the class.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTests.FdImageDecoder.class)
public class SynthesisActivityTest {

    @Test
    public void putsAVideoOfOverAMinuteOnThePicture() throws Exception {
        SynthesisActivity screen = VideoTests.open(SynthesisActivity.class);
        // This check runs before anything is picked, so the screen must refuse to start.
        assertEquals("请选择视频或者图片", VideoTests.run(screen, R.id.btWatermark));
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("64x48", 61));
        VideoTests.pick(screen, R.id.selectImage, VideoTests.picture("160x120"));
        assertEquals("视频处理完成，已保存到手机相册", VideoTests.run(screen, R.id.btWatermark));
        // The progress bar must be hidden again once the work has finished.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        File out = VideoTests.saved();
        // The output takes the picture's size, not the clip's 64x48.
        assertEquals("160,120", VideoTests.probe(out, "stream=width,height"));
        // The length follows the clip: 61 s, just past a minute, must come through whole, within
        // 0.2 s.
        assertEquals(61.0, VideoTests.duration(out), 0.2);
    }

    @Test
    public void takesAPictureWhosePathHasASpace() throws Exception {
        SynthesisActivity screen = VideoTests.open(SynthesisActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("64x48", 1));
        File picture = VideoTests.picture("160x120"), spaced = new File(picture.getParent(), "my picture.png");
        // The picture is moved to a name with a space, so its path holds one when it is picked.
        picture.renameTo(spaced);
        VideoTests.pick(screen, R.id.selectImage, spaced);
        assertEquals("视频处理完成，已保存到手机相册", VideoTests.run(screen, R.id.btWatermark));
    }

    @Test
    public void reportsAFailedEdit() throws Exception {
        SynthesisActivity screen = VideoTests.open(SynthesisActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("64x48", 1));
        File empty = new File(screen.getCacheDir(), "empty.png"); // e.g. a download that failed
        // A zero-byte file with a picture name cannot be decoded, so the edit must fail.
        empty.createNewFile();
        VideoTests.pick(screen, R.id.selectImage, empty);
        assertEquals("编辑失败", VideoTests.run(screen, R.id.btWatermark));
        // On failure too, the progress bar must end up hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
    }
}
