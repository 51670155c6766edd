/*
 * Checks the picture OCR screen from end to end: the test draws a picture with known Latin and CJK
 * text, returns it as the result of the screen's picker intent, waits for the recognised text, and
 * copies it. A second test checks the toasts shown when no picture is chosen and when there is
 * nothing to copy. setUp starts the test backend before each activity is built.
 */
package com.ls2021.androidqushuiyin.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageOcrActivityTest {

    private ImageOcrActivity act;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        act = Robolectric.buildActivity(ImageOcrActivity.class).setup().get();
    }

    @Test
    public void recognisesTheWordsOfAPictureAndCopiesThem() throws Exception {
        // A 640x260 white canvas with black text 72 pt high leaves clear margins, so the OCR has
        // large, high-contrast glyphs to read.
        BufferedImage image = new BufferedImage(640, 260, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 260);
        g.setColor(Color.BLACK);
        // The WenQuanYi Micro Hei file must exist on the host machine, because the default AWT
        // fonts may not draw the CJK line.
        g.setFont(Font.createFonts(new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"))[0].deriveFont(72f));
        g.drawString("HELLO 123", 40, 100);
        g.drawString("图片识字", 40, 210);
        File file = File.createTempFile("ocr", ".png");
        ImageIO.write(image, "png", file);

        act.findViewById(R.id.iv_image).performClick();
        // The picture tap must start a GET_CONTENT request for a result. That intent is then
        // answered with the temp PNG's file URI, as a gallery would.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TextView result = act.findViewById(R.id.tv_result);
        // Recognition finishes asynchronously, so the test waits until the result view holds any
        // text before reading it.
        TestSupport.waitFor(() -> result.length() > 0);
        String text = result.getText().toString();
        assertTrue(text, text.contains("HELLO 123"));
        // Spaces are removed before the CJK check, so spacing the recogniser puts between the
        // characters does not fail the match.
        assertTrue(text, text.replace(" ", "").contains("图片识字"));

        act.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip must equal the shown result exactly, spaces included.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void asksForAPictureFirstAndHasNothingToCopy() {
        act.findViewById(R.id.btn_ocr).performClick();
        // Toasts are posted to the main looper, so it is idled before each latest-toast check.
        ShadowLooper.idleMainLooper();
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());
        act.findViewById(R.id.btn_copy).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("没有可复制的文字", ShadowToast.getTextOfLatestToast());
    }
}
