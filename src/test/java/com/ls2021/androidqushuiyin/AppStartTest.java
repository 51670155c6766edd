/*
 * Starts the local backend, then launches the app's launcher activity. If the privacy dialog is
 * shown, it checks that the policy link opens the web activity with a URL that answers 200, and
 * then clicks agree. It follows each activity the current one starts until none starts within 5 s.
 * It then lets pending work finish, renders the decor view to a PNG, prints the visible texts, and
 * asserts that it ended on NewMainActivity with "首页" and "视频去水印" visible.
 */
package com.ls2021.androidqushuiyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The start command (see README, and a test of it): runs the app in Robolectric as a phone would start it, with the backend stand-in
 * started and ZZApplication.serverUrl pointed at it; agrees to the privacy dialog, follows the screens the app opens,
 * saves the screen it reaches as target/start/screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        TestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(launch);
        // When there is no dialog, or it has no R.id.yes view, the privacy step is skipped.
        View yes = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.yes);
        if (yes != null) {
            ShadowDialog.getLatestDialog().findViewById(R.id.privacy_protocol_content2).performClick();
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.ls2021.androidqushuiyin.activity.ProgressWebActivity", web.getComponent().getClassName());
            String url = web.getStringExtra("url");
            // Makes a real HTTP request, so the link must be served, not merely well formed.
            int status = ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
            System.out.println("privacy dialog: 《隐私政策》 " + url + " answers " + status + "; agree");
            assertEquals(ZZApplication.serverUrl + "agreement/privacy.html", url);
            assertEquals(200, status);
            yes.performClick();
        }
        Intent next;
        // Each launched activity may start another; the chain ends when one starts nothing within
        // 5 s.
        while ((next = nextStarted(activity)) != null) {
            activity = launch(next);
        }
        // Runs the main looper, waits 1.5 s for worker threads, then runs it again so their posted
        // results are applied before drawing.
        TestSupport.waitFor(() -> true);
        Thread.sleep(1500);
        TestSupport.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getName() + " saved as " + png.getAbsolutePath());
        StringBuilder texts = new StringBuilder();
        printTexts(root, texts);
        assertEquals("com.ls2021.androidqushuiyin.activity.NewMainActivity", activity.getClass().getName());
        // Both texts can appear anywhere among the visible texts.
        assertTrue(texts.toString().contains("首页") && texts.toString().contains("视频去水印"));
    }

    private static Activity launch(Intent intent) throws Exception {
        // asSubclass throws if the started component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launch: " + type.getName());
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the given one starts within a few seconds (it may wait for the backend), or null. */
    private static Intent nextStarted(Activity activity) throws Exception {
        // Polls every 50 ms for up to 5 s, running the main looper each round so results posted
        // from worker threads can start the next activity.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            TestSupport.waitFor(() -> true);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private static void printTexts(View view, StringBuilder texts) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
