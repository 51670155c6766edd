/*
 * Robolectric tests that host the home fragment in a bare AppCompatActivity and check where its
 * banner pages and tiles lead. show() adds the fragment and keeps its view in root. tap and
 * clickBanner click a view and return the next intent the host started, and each assertion checks
 * that intent's class, action or data. Both tests check the logged-out routes first, then call
 * TestSupport.loginAs and check that some of the same clicks now lead to other screens.
 */
package com.ls2021.androidqushuiyin.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.ProgressWebActivity;
import com.ls2021.androidqushuiyin.activity.audio.AudioRecognizerActivity;
import com.ls2021.androidqushuiyin.activity.image.ImageOcrActivity;
import com.ls2021.androidqushuiyin.activity.image.PicEraseBeforeActivity;
import com.ls2021.androidqushuiyin.activity.video.MD5Activity;
import com.ls2021.androidqushuiyin.activity.video.UrlParse_GetVideoNewLiveActivity;
import com.ls2021.androidqushuiyin.activity.video.VideoMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeNewFragmentTest {

    private AppCompatActivity host;
    /**
     * Null until show() runs, so every test must call show() before tap or clickBanner.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // setup() takes the activity through create, start and resume, so the fragment transaction
        // in show() can commit on it.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void show() {
        HomeNewFragment fragment = HomeNewFragment.newInstance(null);
        // commitNow runs the transaction at once, so getView() on the next line already returns
        // the created view; a plain commit() would still be waiting on the main looper.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        root = fragment.getView();
    }

    private Intent tap(int id) throws Exception {
        // Because the wait comes before the click, two taps in a row are always at least 510 ms
        // apart.
        Thread.sleep(510); // PreventDoubleClickUtil
        root.findViewById(id).performClick();
        // Takes the oldest started intent off Robolectric's queue, or null when the click started
        // nothing, in which case name() throws.
        return shadowOf(host).getNextStartedActivity();
    }

    private static String name(Intent intent) {
        // Only explicit intents have a component; implicit ones, such as the banner's browser
        // intent, would throw here and are checked by action and data instead.
        return intent.getComponent().getClassName();
    }

    /** The page the banner shows, clicked. */
    private Intent clickBanner(ViewPager pager, int position) throws Exception {
        // Jumping without a smooth scroll and then idling the main looper leaves the pager settled
        // on the page before any click.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(510);
        // The pager also keeps neighbouring pages as children. The shown page is the one whose
        // left edge equals the scroll offset; with page width w, position 2 gives scrollX 2w.
        // Clicking only that child keeps the other pages from firing too.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).performClick();
        }
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void bannersFromTheServerTurnByThemselvesAndOpenTheirTargets() throws Exception {
        show();
        ViewPager pager = (ViewPager) ((ViewGroup) root.findViewById(R.id.banner)).getChildAt(0);
        // The banner pages come from the server asynchronously, so the test waits for all 4 before
        // it reads the pager.
        TestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        TestSupport.waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);

        // Idling 4.5 s of virtual main-looper time turns exactly one page, from 0 to 1. That means
        // the turn interval is over 2.25 s and at most 4.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(1, pager.getCurrentItem());

        // While logged out, page 0 leads to login. After login, the same page opens the video
        // screen.
        assertEquals(LoginMainActivity.class.getName(), name(clickBanner(pager, 0)));
        TestSupport.loginAs("13800000101", "pw1234");
        assertEquals(UrlParse_GetVideoNewLiveActivity.class.getName(), name(clickBanner(pager, 0)));
        Intent web = clickBanner(pager, 1);
        assertEquals(ProgressWebActivity.class.getName(), name(web));
        Intent browser = clickBanner(pager, 2);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The third page (position 2) opens a URL under the server's address, "banner/3.html".
        assertEquals(ZZApplication.serverUrl + "banner/3.html", browser.getDataString());
        // The fourth page starts nothing checked here; it shows a dialog, whose message is read
        // instead.
        clickBanner(pager, 3);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("去APP应用市场下载体验?", message.getText().toString());
    }

    @Test
    public void tilesOpenTheirScreensBehindTheirChecks() throws Exception {
        show();
        // While logged out, these two tiles are gated behind login, and the four tiles after them
        // open their screens directly.
        assertEquals(LoginMainActivity.class.getName(), name(tap(R.id.ll_get_audio_from_video)));
        assertEquals(LoginMainActivity.class.getName(), name(tap(R.id.ll_tools)));
        assertEquals(UrlParse_GetVideoNewLiveActivity.class.getName(), name(tap(R.id.ll_get_video)));
        assertEquals(ImageOcrActivity.class.getName(), name(tap(R.id.ll_get_image_text)));
        assertEquals(MD5Activity.class.getName(), name(tap(R.id.ll_get_md5)));
        assertEquals(AudioRecognizerActivity.class.getName(), name(tap(R.id.ll_tools_speek)));
        // This tile opens a dialog instead of a screen, and the store intent appears only after
        // its positive button is pressed and the looper idles.
        root.findViewById(R.id.ll_get_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("market://details?id=com.leshi.wenantiqu", store.getDataString());
        // The store intent is limited to a single installer package, so no other app can answer
        // it.
        assertEquals("com.tencent.android.qqdownloader", store.getPackage());

        // After login, the two tiles that led to login now open their own screens.
        TestSupport.loginAs("13800000102", "pw1234");
        assertEquals(PicEraseBeforeActivity.class.getName(), name(tap(R.id.ll_get_audio_from_video)));
        assertEquals(VideoMainActivity.class.getName(), name(tap(R.id.ll_tools)));
    }
}
