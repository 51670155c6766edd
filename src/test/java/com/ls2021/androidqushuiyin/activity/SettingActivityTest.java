/*
 * Checks the settings screen. click taps a view and returns the intent it started, or null. Logged
 * out, change password leads to the login chooser and account deletion is refused with a toast.
 * Logged in, change password opens its screen, and confirming deletion removes the user from
 * Account, clears tokenid, finishes the screen and returns to the login chooser. The last test
 * checks the url extra of three info links.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Account;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static final String PHONE = "13800000061";
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // setUp does not log in, and the logged-out test depends on that. The other tests call
        // loginAs themselves.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loggedOutChangePasswordAsksToLogInAndDeleteIsRefused() {
        assertEquals(LoginMainActivity.class.getName(), click(R.id.tv_change_password).getComponent().getClassName());
        // Deletion while logged out starts no activity, so click returns null.
        assertNull(click(R.id.tv_delete_account));
        assertEquals("您还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedInChangePasswordOpensItsScreen() throws Exception {
        TestSupport.loginAs(PHONE, "pw1234");
        assertEquals(PasswordChangeActivity.class.getName(), click(R.id.tv_change_password).getComponent().getClassName());
    }

    @Test
    public void deletesTheAccountAfterConfirmation() throws Exception {
        TestSupport.loginAs(PHONE, "pw1234");
        click(R.id.tv_delete_account);
        // In this confirmation dialog the negative button is the one that confirms deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("您的账号已注销成功", ShadowToast.getTextOfLatestToast());
        assertNull(Account.users.get(PHONE));
        assertEquals("", new SharedPreferencesSettings(activity).getPreferenceValue("tokenid", ""));
        assertEquals(LoginMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensTheAgreementsAndTheIcpPage() {
        assertEquals(ZZApplication.YhXieYi, click(R.id.tv_agreement).getStringExtra("url"));
        assertEquals(ZZApplication.YsXieYi, click(R.id.tv_private_setting).getStringExtra("url"));
        // The info page screens receive their address through the url extra.
        assertEquals("https://beian.miit.gov.cn", click(R.id.tv_icp).getStringExtra("url"));
    }
}
