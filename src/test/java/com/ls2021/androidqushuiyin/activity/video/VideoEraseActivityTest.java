/*
 * Tests the watermark-erase screen reached from VideoEraseBeforeActivity. open registers metadata
 * so the platform reader reports a 160x120 video, logs in, picks the file, and starts the screen
 * with the intent the earlier screen launched. A tap in the middle marks a box. Erasing must then
 * change the centre pixels and leave pixels far from the box nearly unchanged, compared through
 * grey frames decoded by ffmpeg. Further tests cover a missing box, denied storage, and a box
 * beyond the frame being dropped from the delogo filter.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.util.VideoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoEraseActivityTest {

    /**
     * The two storage permissions, in the same order as the denied results passed on the
     * permission-result call below.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The screen VideoEraseBeforeActivity opens after a logged-in user picks a 160x120 video (which the platform's metadata reader knows). */
    private static VideoEraseActivity open(File video) throws Exception {
        // Robolectric's metadata reader only reports values registered for a path. The keys are
        // kept as strings in this array and parsed back to int.
        for (String[] m : new String[][]{{"" + MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes"},
                {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160"}, {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120"}}) {
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), Integer.parseInt(m[0]), m[1]);
        }
        TestSupport.startBackend();
        TestSupport.loginAs("13800000006", "pw6666");
        VideoEraseBeforeActivity before = VideoTests.open(VideoEraseBeforeActivity.class);
        VideoTests.pick(before, R.id.selectVideo, video);
        // The intent the earlier screen started is passed to the new activity, so it receives the
        // picked video.
        return Robolectric.buildActivity(VideoEraseActivity.class, shadowOf(before).getNextStartedActivity()).setup().get();
    }

    /** A tap in the middle of the frame marks a box there. */
    private static void tapMiddle(VideoEraseActivity screen) {
        View frame = screen.findViewById(R.id.fl_frame);
        // The centre of the frame view, in its own coordinates.
        float x = frame.getWidth() / 2f, y = frame.getHeight() / 2f;
        // A down and an up at the same point, 50 ms apart, form a tap.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void coversTheMarkedRegionAndLeavesTheRest() throws Exception {
        File in = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my video.mp4"); // a path with a space
        VideoTests.video("160x120", 1).renameTo(in);
        VideoEraseActivity screen = open(in);
        tapMiddle(screen);
        assertEquals("视频去水印完成，已保存到手机相册", VideoTests.run(screen, R.id.btErase));
        // One byte per pixel, row by row, so pixel (x,y) sits at y*160+x.
        byte[] before = grey(in), after = grey(VideoTests.saved());
        double inside = 0, outside = 0;
        int outsideCount = 0;
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                int d = Math.abs((before[y * 160 + x] & 0xff) - (after[y * 160 + x] & 0xff));
                // 15 columns (73..87) by 9 rows (56..64) is 135 pixels. Each difference is divided
                // by 160, so inside > 20 needs a total above 3200, that is, a mean change of about
                // 23.7 grey levels.
                if (Math.abs(x - 80) < 8 && Math.abs(y - 60) < 5) inside += d / 160.0;
                // Pixels at least 40 columns or 30 rows from the centre count as far from the box;
                // their mean change must stay under 3 levels.
                if (Math.abs(x - 80) >= 40 || Math.abs(y - 60) >= 30) {
                    outside += d;
                    outsideCount++;
                }
            }
        }
        assertTrue("inside " + inside, inside > 20);
        assertTrue("outside " + outside / outsideCount, outside / outsideCount < 3);
    }

    @Test
    public void withoutABoxItAsksForOne() throws Exception {
        VideoEraseActivity screen = open(VideoTests.video("160x120", 1));
        screen.findViewById(R.id.btErase).performClick();
        assertEquals("请点击画面添加选择框", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStorageSavesNothing() throws Exception {
        VideoEraseActivity screen = open(VideoTests.video("160x120", 1));
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        tapMiddle(screen);
        screen.findViewById(R.id.btErase).performClick();
        // Request code 100 with both permissions denied plays the user refusing the request.
        screen.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.permission_info_video_storage_denied), ShadowToast.getTextOfLatestToast());
        // No progress dialog shows that processing never started.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void aBoxOutsideTheFrameLeavesAValidFilter() {
        int[] info = {1, 160, 120, 1000};
        Rect inside = new Rect(10, 10, 50, 40), outside = new Rect(170, 10, 200, 40);
        // Rect(10,10,50,40) becomes delogo x=10, y=10, w=40, h=30. The box starting at x 170 is
        // past the 160-pixel width and is left out.
        assertEquals("[0:v]delogo=10:10:40:30[v]", VideoUtils.createDeLogoFilter(Arrays.asList(inside, outside), info));
        // With no box left, the graph still maps [0:v] to [v] through the pass-through null
        // filter.
        assertEquals("[0:v]null[v]", VideoUtils.createDeLogoFilter(Arrays.asList(outside), info));
    }

    /** The first frame's brightness, one byte a pixel. */
    private static byte[] grey(File video) throws Exception {
        // Decodes the first frame to raw grey bytes on standard output, one byte per pixel.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", video.getPath(), "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        byte[] frame = new byte[160 * 120];
        InputStream out = p.getInputStream();
        // read may return fewer bytes than asked for, so the loop continues until the 160*120
        // frame is full.
        for (int n = 0; n < frame.length; ) n += out.read(frame, n, frame.length - n);
        p.waitFor();
        return frame;
    }
}
