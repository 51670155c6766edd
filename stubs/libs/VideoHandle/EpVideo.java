/*
 * Stand-in for EpMedia (VideoHandle), which no registry here serves: one input video and the edits to make on it,
 * turned into ffmpeg arguments by EpEditor.exec.
 */
package VideoHandle;

import java.util.ArrayList;
import java.util.List;

public class EpVideo {

    final String videoPath;
    boolean clip;
    float clipStart;
    float clipDuration;
    /** video filters, applied in the order they were asked for */
    final List<String> filters = new ArrayList<>();
    final List<EpDraw> draws = new ArrayList<>();

    public EpVideo(String videoPath) {
        this.videoPath = videoPath;
    }

    /** keeps duration seconds from start (seconds) */
    public EpVideo clip(float start, float duration) {
        clip = true;
        clipStart = start;
        clipDuration = duration;
        return this;
    }

    public EpVideo crop(float width, float height, float x, float y) {
        filters.add("crop=" + num(width) + ":" + num(height) + ":" + num(x) + ":" + num(y));
        return this;
    }

    /** rotation 90, 180 or 270 degrees counter-clockwise, then a left-right mirror when isFlip */
    public EpVideo rotation(int rotation, boolean isFlip) {
        String f = rotation == 90 ? "transpose=2" : rotation == 180 ? "hflip,vflip" : rotation == 270 ? "transpose=1" : "";
        if (isFlip) {
            f = f.isEmpty() ? "hflip" : f + ",hflip";
        }
        if (!f.isEmpty()) {
            filters.add(f);
        }
        return this;
    }

    public EpVideo addText(int x, int y, float size, String color, String ttf, String text) {
        filters.add(drawText(x, y, size, color, ttf, text) + ":expansion=none");
        return this;
    }

    /** a running clock that starts at the time of the edit; the app asks for type 2, yyyy-MM-dd HH:mm:ss */
    public EpVideo addTime(int x, int y, float size, String color, String ttf, int type) {
        filters.add(drawText(x, y, size, color, ttf, "%{pts:localtime:" + System.currentTimeMillis() / 1000 + "}"));
        return this;
    }

    public EpVideo addDraw(EpDraw epDraw) {
        draws.add(epDraw);
        return this;
    }

    private static String drawText(int x, int y, float size, String color, String ttf, String text) {
        return "drawtext=fontfile=" + escape(ttf) + ":fontsize=" + num(size) + ":fontcolor=" + color
                + ":x=" + x + ":y=" + y + ":text=" + escape(text);
    }

    /** Escapes an option value for the filter's own parser and then for the filter graph's. */
    static String escape(String value) {
        String option = value.replace("\\", "\\\\").replace("'", "\\'").replace(":", "\\:");
        return option.replaceAll("([\\\\'\\[\\],;])", "\\\\$1");
    }

    static String num(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }
}
