/*
 * Stand-in for EpMedia (VideoHandle.EpEditor), which no registry here serves: builds the ffmpeg command for an edit
 * and hands the work to the machine's ffmpeg (ffprobe gives the duration that progress is measured against). As the
 * library does, the work runs on a worker thread, and the listener is called there.
 */
package VideoHandle;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EpEditor {

    private static final String TAG = "EpEditor";

    public enum PTS {
        ALL
    }

    public enum Format {
        MP3, MP4
    }

    public static class OutputOption {
        final String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    public static void exec(EpVideo epVideo, OutputOption outputOption, OnEditorListener listener) {
        List<String> args = new ArrayList<>();
        if (epVideo.clip) {
            args.addAll(Arrays.asList("-ss", EpVideo.num(epVideo.clipStart), "-t", EpVideo.num(epVideo.clipDuration), "-accurate_seek"));
        }
        args.addAll(Arrays.asList("-i", epVideo.videoPath));
        for (EpDraw draw : epVideo.draws) {
            args.addAll(Arrays.asList("-i", draw.picPath));
        }
        if (epVideo.filters.isEmpty() && epVideo.draws.isEmpty()) {
            args.addAll(Arrays.asList("-vcodec", "copy", "-acodec", "copy"));
        } else {
            StringBuilder graph = new StringBuilder("[0:v]");
            graph.append(epVideo.filters.isEmpty() ? "null" : String.join(",", epVideo.filters)).append("[v0]");
            for (int i = 0; i < epVideo.draws.size(); i++) {
                EpDraw draw = epVideo.draws.get(i);
                graph.append(";[").append(i + 1).append(":v]scale=").append(EpVideo.num(draw.picWidth)).append(":")
                        .append(EpVideo.num(draw.picHeight)).append("[p").append(i).append("];[v").append(i).append("][p")
                        .append(i).append("]overlay=").append(draw.picX).append(":").append(draw.picY).append("[v").append(i + 1).append("]");
            }
            args.addAll(Arrays.asList("-filter_complex", graph.toString(), "-map", "[v" + epVideo.draws.size() + "]", "-map", "0:a?"));
            args.addAll(encodeVideo());
            args.addAll(Arrays.asList("-acodec", "copy"));
        }
        args.add(outputOption.outPath);
        float duration = epVideo.clip ? epVideo.clipDuration : duration(epVideo.videoPath);
        run(args, duration, listener);
    }

    /** Joins the videos in order, each scaled to the library's default output size 480x360, with their sound. */
    public static void merge(List<EpVideo> epVideos, OutputOption outputOption, OnEditorListener listener) {
        if (epVideos.size() < 2) {
            throw new RuntimeException("Need more than one video");
        }
        List<String> args = new ArrayList<>();
        StringBuilder graph = new StringBuilder();
        StringBuilder joined = new StringBuilder();
        float duration = 0;
        for (int i = 0; i < epVideos.size(); i++) {
            args.addAll(Arrays.asList("-i", epVideos.get(i).videoPath));
            graph.append("[").append(i).append(":v]scale=480:360,setdar=480/360[v").append(i).append("];");
            joined.append("[v").append(i).append("][").append(i).append(":a]");
            duration += duration(epVideos.get(i).videoPath);
        }
        graph.append(joined).append("concat=n=").append(epVideos.size()).append(":v=1:a=1[outv][outa]");
        args.addAll(Arrays.asList("-filter_complex", graph.toString(), "-map", "[outv]", "-map", "[outa]"));
        args.addAll(encodeVideo());
        args.add(outputOption.outPath);
        run(args, duration, listener);
    }

    /** MP3: the sound alone, as mp3; MP4: the picture alone, copied. */
    public static void demuxer(String videoin, String out, Format format, OnEditorListener listener) {
        List<String> args = new ArrayList<>(Arrays.asList("-i", videoin));
        if (format == Format.MP3) {
            args.addAll(Arrays.asList("-vn", "-acodec", "libmp3lame"));
        } else {
            args.addAll(Arrays.asList("-vcodec", "copy", "-an"));
        }
        args.add(out);
        run(args, duration(videoin), listener);
    }

    /** times: the new speed (2 = twice as fast); picture and sound both change. */
    public static void changePTS(String videoin, String out, float times, PTS pts, OnEditorListener listener) {
        StringBuilder atempo = new StringBuilder();
        float t = times;
        // atempo takes 0.5 to 2 at a time: chain it for speeds outside that
        for (; t > 2; t /= 2) atempo.append("atempo=2.0,");
        for (; t < 0.5f; t *= 2) atempo.append("atempo=0.5,");
        atempo.append("atempo=").append(t);
        String graph = "[0:v]setpts=PTS/" + times + "[v];[0:a]" + atempo + "[a]";
        List<String> args = new ArrayList<>(Arrays.asList("-i", videoin, "-filter_complex", graph, "-map", "[v]", "-map", "[a]"));
        args.addAll(encodeVideo());
        args.add(out);
        run(args, duration(videoin) / times, listener);
    }

    /** vr: play the picture backwards; ar: keep the sound, backwards too (without it the result is silent) */
    public static void reverse(String videoin, String out, boolean vr, boolean ar, OnEditorListener listener) {
        String graph = "[0:v]" + (vr ? "reverse" : "null") + "[v]" + (ar ? ";[0:a]areverse[a]" : "");
        List<String> args = new ArrayList<>(Arrays.asList("-i", videoin, "-filter_complex", graph, "-map", "[v]"));
        if (ar) {
            args.addAll(Arrays.asList("-map", "[a]"));
        }
        args.addAll(encodeVideo());
        args.add(out);
        run(args, duration(videoin), listener);
    }

    /** cmd: ffmpeg's arguments split at single spaces; duration in microseconds (0: no progress is reported) */
    public static void execCmd(String cmd, long duration, OnEditorListener listener) {
        run(Arrays.asList(cmd.split(" ")), duration / 1000000f, listener);
    }

    private static List<String> encodeVideo() {
        return Arrays.asList("-vcodec", "libx264", "-preset", "superfast", "-pix_fmt", "yuv420p");
    }

    /** the length in seconds that ffprobe reads, 0 when it can't */
    static float duration(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", path).redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            return Float.parseFloat(line.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** ffmpeg with args; public only for the Jni.FFmpegCmd stand-in (the library's EpEditor has no run) */
    public static void run(List<String> args, float duration, OnEditorListener listener) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-hide_banner", "-loglevel", "error",
                "-progress", "pipe:1"));
        cmd.addAll(args);
        new Thread(() -> {
            StringBuilder log = new StringBuilder();
            int exit;
            try {
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("out_time_us=") && duration > 0) {
                        try {
                            float done = Long.parseLong(line.substring(12)) / 1000000f / duration;
                            listener.onProgress(Math.max(0, Math.min(1, done)));
                        } catch (NumberFormatException ignored) {
                            // "N/A" before the first frame
                        }
                    } else if (!line.matches("\\w+=.*")) {
                        log.append(line).append('\n');
                    }
                }
                exit = p.waitFor();
            } catch (Exception e) {
                log.append(e);
                exit = -1;
            }
            if (exit == 0) {
                listener.onSuccess();
            } else {
                Log.e(TAG, String.join(" ", cmd) + "\n" + log);
                listener.onFailure();
            }
        }, TAG).start();
    }
}
