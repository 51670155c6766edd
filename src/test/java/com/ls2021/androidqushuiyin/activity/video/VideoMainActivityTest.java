/*
 * Tests the video tools hub. With nobody logged in, a tool button opens the login screen. Once
 * logged in, the reverse and music buttons open their screens directly, while the common button
 * shows a dialog whose positive button opens VIP payment. The backend is started before each test.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoMainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    private String opens(VideoMainActivity hub, int button) throws InterruptedException {
        Thread.sleep(600); // PreventDoubleClickUtil lets one click through each 500 ms
        hub.findViewById(button).performClick();
        // Returns the class of the activity the click started; each call takes the next one off
        // the started-activity queue.
        return shadowOf(hub).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void toolsAskALoggedOutUserToLogIn() throws Exception {
        VideoMainActivity hub = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
        assertEquals(LoginMainActivity.class.getName(), opens(hub, R.id.bt_rotation));
    }

    @Test
    public void opensLoginOnlyToolsAndOffersVipForVipTools() throws Exception {
        TestSupport.loginAs("13800000091", "pw1234");
        VideoMainActivity hub = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
        assertEquals(ReverseActivity.class.getName(), opens(hub, R.id.bt_reverse));
        assertEquals(DemuxerActivity.class.getName(), opens(hub, R.id.bt_music));

        // This click does not go through opens, so the same wait is needed to pass the guard.
        Thread.sleep(600);
        hub.findViewById(R.id.bt_common).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the latest dialog takes the user to VIP payment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VipPayActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }
}
