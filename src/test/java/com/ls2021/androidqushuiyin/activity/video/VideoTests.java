package com.ls2021.androidqushuiyin.activity.video;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.ls2021.androidqushuiyin.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;

/** Makes input media with ffmpeg's own sources, answers the screens' pickers and reads results with ffprobe. */
final class VideoTests {

    static <T extends Activity> T open(Class<T> screen) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** A test-pattern video with a tone (size "160x120"), its duration known to the platform's metadata reader. */
    static File video(String size, int seconds, String... extra) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in" + System.nanoTime() + ".mp4");
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=s=" + size + ":r=25:d=" + seconds, "-f", "lavfi", "-i", "sine=d=" + seconds, "-pix_fmt", "yuv420p"));
        cmd.addAll(Arrays.asList(extra));
        cmd.add(f.getPath());
        ffmpeg(cmd);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
        return f;
    }

    static File picture(String size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + System.nanoTime() + ".png");
        ffmpeg(Arrays.asList("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=yellow:s=" + size, "-frames:v", "1", f.getPath()));
        return f;
    }

    private static void ffmpeg(List<String> cmd) throws Exception {
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new AssertionError(cmd);
    }

    /** Clicks the picker button and answers the picker it starts with the file. */
    static void pick(Activity screen, int button, File file) {
        screen.findViewById(button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the button that starts the edit and waits for the tip dialog (or the failure toast); fails when the
     * progress dialog's message was changed off the main thread, which Android forbids.
     */
    static String run(Activity screen, int button) throws Exception {
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        boolean[] offMain = {false};
        if (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) {
            ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) { offMain[0] |= Looper.myLooper() != Looper.getMainLooper(); }
            });
        }
        TestSupport.waitFor(() -> tip() != null || ShadowToast.getTextOfLatestToast() != null);
        if (offMain[0]) throw new AssertionError("progress dialog changed off the main thread");
        return tip() != null ? shadowOf(tip()).getMessage().toString() : ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog tip() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
    }

    /** The newest video in the album folder that SaveUtils writes. */
    static File saved() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoEditor").listFiles();
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files[0];
    }

    /** ffprobe's value of one entry, e.g. "format=duration" or "stream=width,height" of the first video stream. */
    static String probe(File f, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "csv=p=0", f.getPath()).start();
        String line = new String(Backend.readAll(p.getInputStream())).trim();
        p.waitFor();
        return line;
    }

    /** the kinds of the file's streams, e.g. "video audio" */
    static String streams(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", f.getPath()).start();
        String kinds = new String(Backend.readAll(p.getInputStream())).trim().replace('\n', ' ');
        p.waitFor();
        return kinds;
    }

    static double duration(File f) throws Exception {
        return Double.parseDouble(probe(f, "format=duration"));
    }

    /** The mean colour {r, g, b} of the first frame after the filter vf (e.g. a crop of the region to look at). */
    static int[] rgb(File f, String vf) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", f.getPath(), "-vf", vf + ",scale=1:1",
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] px = Backend.readAll(p.getInputStream());
        p.waitFor();
        return new int[]{px[0] & 255, px[1] & 255, px[2] & 255};
    }

    /**
     * Robolectric's picture decoder lacks the file-descriptor entry of SDK 34+, which ImageView.setImageURI takes
     * for a picked picture: this one reads the descriptor as a stream.
     */
    @Implements(ImageDecoder.class)
    public static class FdImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return ImageDecoder_nCreateInputStream(new java.io.FileInputStream(fd), new byte[4096], src);
        }
    }
}
