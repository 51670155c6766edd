/*
 * Checks audio separation: a video's sound is saved as an MP3 under Music/VideoEditor, and a video
 * with no audio gets a message instead. ffprobe finds each stream type, and the test registers
 * those tracks with Robolectric's MediaExtractor shadow so the screen sees them. ffmpeg then
 * checks that the output keeps the input's duration and mean loudness. ffmpeg and ffprobe must be
 * on the PATH.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import android.os.Environment;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DemuxerActivityTest {

    @Test
    public void savesTheSoundOfTheVideoAsMp3() throws Exception {
        File in = video();
        DemuxerActivity screen = VideoTests.open(DemuxerActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, in);
        assertEquals("音频分离完成，已保存到手机的音乐文件夹", VideoTests.run(screen, R.id.btWatermark));
        // Takes the first file in the folder, so it relies on this test's output being the only
        // one there.
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "VideoEditor").listFiles()[0];
        // csv=p=0 prints one codec name per line with no prefix, so "[mp3]" means exactly one
        // stream, and it is MP3.
        assertEquals("[mp3]", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", out.getPath()).toString());
        assertEquals(VideoTests.duration(in), VideoTests.duration(out), 0.1);
        // Mean loudness must match within 1 dB, so the sound is carried over rather than replaced
        // or silenced.
        assertEquals(meanVolume(in), meanVolume(out), 1.0);
    }

    @Test
    public void aVideoWithoutSoundGetsAMessage() throws Exception {
        DemuxerActivity screen = VideoTests.open(DemuxerActivity.class);
        // With "-an" the video has no audio stream, so only a video track is registered and the
        // screen reports there is no audio.
        VideoTests.pick(screen, R.id.selectVideo, video("-an"));
        assertEquals("该视频没有音频", VideoTests.run(screen, R.id.btWatermark));
    }

    /** A 2 s test video whose tracks the platform's extractor knows, as ffprobe reads them. */
    private static File video(String... extra) throws Exception {
        File f = VideoTests.video("160x120", 2, extra);
        for (String type : run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", f.getPath())) {
            MediaFormat format = new MediaFormat();
            // The MIME type is the ffprobe codec_type plus "/x", e.g. "audio/x". Only the
            // top-level type is real, and the track has no sample bytes.
            format.setString(MediaFormat.KEY_MIME, type + "/x");
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), format, new byte[0]);
        }
        return f;
    }

    private static double meanVolume(File f) throws Exception {
        for (String line : run("ffmpeg", "-i", f.getPath(), "-af", "volumedetect", "-f", "null", "-")) {
            // Parses volumedetect's stderr line; for "... mean_volume: -20.5 dB" the replacement
            // leaves "-20.5".
            if (line.contains("mean_volume:")) return Double.parseDouble(line.replaceAll(".*mean_volume: (\\S+) dB", "$1"));
        }
        throw new AssertionError("no sound in " + f);
    }

    private static List<String> run(String... cmd) throws Exception {
        // stderr is merged into stdout, because ffmpeg writes its volumedetect report to stderr.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // All output is read before waitFor, so a full pipe cannot block the child. The exit code
        // is ignored.
        for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        p.waitFor();
        return lines;
    }
}
