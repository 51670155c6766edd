/*
 * Checks the dictation screen: recognised speech is appended to the text box and can be copied,
 * and speaking is blocked until the user is logged in and has paid for VIP. Each test first starts
 * the test backend and builds a fresh activity in setUp. The dictation test makes a temp text file
 * and points the SpeechRecognizer.MICROPHONE system property at it, and then expects its sentences
 * to appear after the text already in the box.
 */
package com.ls2021.androidqushuiyin.activity.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioRecognizerActivityTest {

    /**
     * Rebuilt for each test in setUp, so box text and click state never carry over between tests.
     */
    private AudioRecognizerActivity screen;
    /**
     * Created in setUp and not read by either test shown here.
     */
    private SharedPreferencesSettings sps;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before the activity is built, because login and VIP calls in
        // the tests go through it.
        TestSupport.startBackend();
        sps = new SharedPreferencesSettings(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(AudioRecognizerActivity.class).setup().get();
    }

    /**
     * Returns the class name of the next activity the screen started. It throws a
     * NullPointerException if the screen started none, so each call must follow a click that opens
     * a screen.
     */
    private String next() {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void dictationAppendsTheRecognisedSentencesAndCopiesThem() throws Exception {
        File said = File.createTempFile("said", ".txt");
        Files.write(said.toPath(), "今天天气很好，我们去公园吧。好不好？".getBytes(StandardCharsets.UTF_8));
        // The test expects dictation to deliver this file's text, so the final box content is the
        // prefix plus these sentences.
        System.setProperty(SpeechRecognizer.MICROPHONE, said.getPath());
        // Without the RECORD_AUDIO grant the click would not reach recognition and the wait below
        // would time out.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestSupport.loginAs("13800000091", "pw1234");
        TestSupport.payForVip();
        EditText box = screen.findViewById(R.id.tv_txt);
        box.setText("开头。");

        screen.findViewById(R.id.iv_listener).performClick();
        // Waits on the final question mark, because the box fills asynchronously and may hold only
        // part of the sentences before that.
        TestSupport.waitFor(() -> box.getText().toString().endsWith("？"));
        assertEquals("开头。今天天气很好，我们去公园吧。好不好？", box.getText().toString());

        // The copy click must come long enough after the previous click, or the double-click guard
        // drops it and no clip or toast appears.
        Thread.sleep(510); // PreventDoubleClickUtil
        screen.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("开头。今天天气很好，我们去公园吧。好不好？", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAndVipGateDictationAndAnEmptyBoxIsNotCopied() throws Exception {
        // Before any login, tapping the speak area opens the login screen.
        screen.findViewById(R.id.cl_say).performClick();
        assertEquals(LoginMainActivity.class.getName(), next());

        // After login but with no VIP payment, the same tap goes to the payment screen.
        TestSupport.loginAs("13800000092", "pw1234");
        screen.findViewById(R.id.cl_say).performClick();
        assertEquals(VipPayActivity.class.getName(), next());

        Thread.sleep(510); // PreventDoubleClickUtil
        // The box is still empty, so copy shows the empty-content toast and does not write a clip.
        screen.findViewById(R.id.btn_copy).performClick();
        assertEquals("可复制的内容为空", ShadowToast.getTextOfLatestToast());
    }
}
