/*
 * Tests the date and time watermark on a black 320x60 clip. The checks come in order: position
 * first, then font size. With the second radio option chosen, the first frame of the saved video
 * is extracted with ffmpeg and read with tesseract. The text read must be today's date followed by
 * an hh:mm:ss time.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeWatermarkActivityTest {

    @Test
    public void writesTheDateAndTime() throws Exception {
        TimeWatermarkActivity screen = VideoTests.open(TimeWatermarkActivity.class);
        VideoTests.pick(screen, R.id.selectVideo, VideoTests.video("320x60", 1, "-vf", "drawbox=c=black:t=fill"));
        // Pressed before any field is filled, so the position message must come first.
        assertEquals("请填写水印位置", VideoTests.run(screen, R.id.btWatermark));
        ((EditText) screen.findViewById(R.id.et_text_x)).setText("10");
        ((EditText) screen.findViewById(R.id.et_text_y)).setText("15");
        assertEquals("请填写水印字体大小", VideoTests.run(screen, R.id.btWatermark));
        ((EditText) screen.findViewById(R.id.et_text_front)).setText("24");
        screen.findViewById(R.id.radioButton_2).performClick();
        // The date uses the default time zone and the same yyyy-MM-dd form that the pattern below
        // expects.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("视频添加水印完成，已保存到手机相册", VideoTests.run(screen, R.id.btWatermark));
        File frame = new File(screen.getCacheDir(), "frame.png");
        // Writes the first video frame of the output as a PNG in the cache directory for OCR.
        new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", VideoTests.saved().getPath(), "-frames:v", "1", frame.getPath()).start().waitFor();
        // "-" sends the text to standard output, and --psm 7 treats the image as a single line of
        // text.
        Process ocr = new ProcessBuilder("tesseract", frame.getPath(), "-", "--psm", "7").start();
        // The "\\A" delimiter makes Scanner return the whole output as one token.
        String read = new java.util.Scanner(ocr.getInputStream()).useDelimiter("\\A").next();
        // (?s) and the surrounding \\s* let the match absorb the newlines tesseract adds around
        // the line.
        assertTrue(read, read.matches("(?s)\\s*" + today + " \\d\\d:\\d\\d:\\d\\d\\s*"));
    }
}
