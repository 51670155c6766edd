/*
 * Exercises the picture-erasing screen. The boxed region is mosaicked, saved to
 * Pictures/VideoEditor and shared, and boxes can be added by tapping, then moved, clamped, resized
 * and closed. Pictures too small to edit are refused. Test pictures come from an ffmpeg pattern
 * generator, and each test waits for the activity's bitmapRect, the view-space rectangle of the
 * shown picture, before touching the image view. Touches are synthetic MotionEvents, and the main
 * looper is advanced by a second after gestures so posted work runs.
 */
package com.ls2021.androidqushuiyin.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PicEraseActTest {

    /**
     * Makes a PNG of the given size with ffmpeg's geq filter: r=(7X+3Y) mod 256, g=(X²+Y) mod 256,
     * b=11Y mod 256. For example pixel (1,0) is (7,1,0) and (0,1) is (3,1,11). Neighbouring pixels
     * therefore differ, so a mosaic visibly changes every pixel it covers and leaves few distinct
     * colours. ffmpeg must be on the PATH, and a non-zero exit fails the test.
     */
    static File picture(String size) throws Exception {
        File file = File.createTempFile("pic", ".png");
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "nullsrc=s=" + size
                + ",format=rgb24,geq=r='mod(X*7+Y*3,256)':g='mod(X*X+Y,256)':b='mod(Y*11,256)'",
                "-frames:v", "1", file.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return file;
    }

    private PicEraseAct open(File file) throws Exception {
        PicEraseAct act = Robolectric.buildActivity(PicEraseAct.class,
                new Intent().putExtra("picPath", file.getPath())).setup().get();
        // Loading runs off the main thread. The wait ends either when the picture is laid out
        // (positive width) or when the activity finishes, which is the too-small case.
        TestSupport.waitFor(() -> act.isFinishing() || act.bitmapRect.width() > 0);
        return act;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are equal and meta state is 0, which is enough for the views'
        // touch handling in these tests.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void idle() {
        // Advances the main looper clock by one second, so delayed posts such as layout updates
        // and toasts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void mosaicsTheBoxedRegionAndSavesAndSharesIt() throws Exception {
        File file = picture("640x480");
        PicEraseBeforeActivity picker = Robolectric.buildActivity(PicEraseBeforeActivity.class).setup().get();
        picker.findViewById(R.id.rl_tip_select_video).performClick();
        // Before login, the select tap opens the login screen instead of a picker.
        assertEquals(LoginMainActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        TestSupport.startBackend();
        TestSupport.loginAs("13800000007", "pw1234");
        shadowOf(picker.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picker.findViewById(R.id.rl_tip_select_video).performClick();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The picker starts PicEraseAct with an intent that the test replays, so the screen gets
        // the same extras the app would pass.
        PicEraseAct act = Robolectric.buildActivity(PicEraseAct.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> act.bitmapRect.width() > 0);
        Rect b = act.bitmapRect;
        View iv = act.findViewById(R.id.iv);
        // A tap at the centre of the displayed picture adds one selection box there.
        touch(iv, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY());
        touch(iv, MotionEvent.ACTION_UP, b.centerX(), b.centerY());
        idle();
        View box = act.findViewById(R.id.fl_rect);
        act.findViewById(R.id.tv_end).performClick();
        // Processing finishes asynchronously, so the looper is idled on each poll until the action
        // bar with save and share appears. The box is hidden by then.
        TestSupport.waitFor(() -> {
            idle();
            return act.findViewById(R.id.ll_action).getVisibility() == View.VISIBLE;
        });
        assertTrue(!box.isShown());

        act.findViewById(R.id.ll_save).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The saved copy keeps the source file name inside Pictures/VideoEditor.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VideoEditor/" + file.getName());
        Bitmap before = BitmapFactory.decodeFile(file.getPath());
        Bitmap after = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(640, after.getWidth());
        // the changed pixels are exactly a box of about 90x50 view px around the tap; inside it only a few block colours
        float ratio = 640f / b.width();
        // Starts as an inverted rectangle (left and top at the far edge, right and bottom at -1),
        // so union pulls each edge to the differing pixels. The result bounds every changed pixel.
        Rect changed = new Rect(640, 480, -1, -1);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    changed.union(x, y);
                }
            }
        }
        // The tap was at the picture's centre, so the changed area must contain picture pixel
        // (320,240).
        assertTrue(changed.toString(), changed.contains(320, 240));
        assertEquals(90 * ratio, changed.width(), 4 * ratio);
        assertEquals(50 * ratio, changed.height(), 4 * ratio);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int y = changed.top; y < changed.bottom; y++) {
            for (int x = changed.left; x < changed.right; x++) {
                colours.add(after.getPixel(x, y));
            }
        }
        // Mosaic blocks are flat colours, so the changed area holds at most 60 distinct values.
        // The generated pattern would give far more.
        assertTrue(colours.size() + " colours", colours.size() <= 60);

        act.findViewById(R.id.ll_share).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a content URI from the app's own FileProvider authority, not a raw
        // file URI.
        assertEquals("com.ls2021.androidqushuiyin.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // back leaves the result and shows the picture with its box again for more editing
        act.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.GONE, act.findViewById(R.id.ll_action).getVisibility());
        assertTrue(box.isShown());
        assertEquals(View.VISIBLE, act.findViewById(R.id.tv_end).getVisibility());
    }

    /**
     * Box sizes in this test follow from 130-40=90 and 90-40=50, so a new box is 90x50 view px.
     */
    @Test
    public void boxesAreAddedByATapMovedClampedResizedAndClosed() throws Exception {
        PicEraseAct act = open(picture("640x480"));
        act.findViewById(R.id.tv_end).performClick();
        idle();
        // Finishing with no box yet only shows a toast asking for a tap on the picture.
        assertEquals("请点击图片添加选择框", ShadowToast.getTextOfLatestToast());
        Rect b = act.bitmapRect;
        View iv = act.findViewById(R.id.iv);
        // Five pixels above bitmapRect is outside the picture, so no box is added and the frame
        // keeps only its first child.
        touch(iv, MotionEvent.ACTION_DOWN, 150, b.top - 5); // above the picture: no box
        touch(iv, MotionEvent.ACTION_UP, 150, b.top - 5);
        touch(iv, MotionEvent.ACTION_DOWN, 150, 250);
        touch(iv, MotionEvent.ACTION_UP, 150, 250);
        idle();
        android.view.ViewGroup frame = act.findViewById(R.id.frame);
        // The frame now holds the picture view plus exactly one box.
        assertEquals(2, frame.getChildCount());
        View root = frame.getChildAt(1);
        View rect = act.findViewById(R.id.fl_rect);
        View corner = act.findViewById(R.id.iv_botE);
        // Dragging the bottom-right handle by (40,40) grows the box from 90x50 to 130x90.
        touch(corner, MotionEvent.ACTION_DOWN, 200, 300);
        touch(corner, MotionEvent.ACTION_MOVE, 240, 340); // bottom-right corner 40 right and down
        touch(corner, MotionEvent.ACTION_UP, 240, 340);
        idle();
        assertEquals(130, rect.getWidth());
        assertEquals(90, rect.getHeight());

        float x0 = root.getX(), y0 = root.getY();
        // Dragging the box body moves its root by the same delta, (+20,+10), with no scaling.
        touch(rect, MotionEvent.ACTION_DOWN, 150, 250);
        touch(rect, MotionEvent.ACTION_MOVE, 170, 260);
        assertEquals(x0 + 20, root.getX(), 0);
        assertEquals(y0 + 10, root.getY(), 0);
        touch(rect, MotionEvent.ACTION_MOVE, 900, 260); // stops at the picture's right edge
        touch(rect, MotionEvent.ACTION_UP, 900, 260);
        // A drag far past the right edge is clamped so the box's right edge in window coordinates
        // equals bitmapRect.right.
        assertEquals(b.right, com.ls2021.androidqushuiyin.util.ViewUtils.getLocationInWindow(rect).right);

        // A tap without movement counts as a selection rather than a drag, and shows the close
        // button that removes the box.
        touch(rect, MotionEvent.ACTION_DOWN, 250, 270); // a still tap shows the close button
        touch(rect, MotionEvent.ACTION_UP, 250, 270);
        act.findViewById(R.id.iv_close).performClick();
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void tooSmallPictureIsRefusedWithAToastFromTheWorkerThread() throws Exception {
        // An 80x40 picture is below the size the screen accepts. The toast is posted from the
        // loading thread and the activity finishes itself.
        PicEraseAct act = open(picture("80x40"));
        assertTrue(act.isFinishing());
        assertEquals("图片分辨率太小了，请选择大一些的图片！", ShadowToast.getTextOfLatestToast());
    }
}
