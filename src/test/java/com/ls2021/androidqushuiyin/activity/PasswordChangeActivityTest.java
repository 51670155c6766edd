/*
 * Checks the change-password screen for a user logged in through loginAs with password old123.
 * Matching entries are sent to the server, which stores the new password in Account.users and
 * finishes the screen. Different entries are refused on the device with double_password_limit, and
 * the stored password stays old123.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Account;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeActivityTest {

    private PasswordChangeActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // The second test relies on this starting password to show that nothing was sent.
        TestSupport.loginAs("13800000001", "old123");
        activity = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
    }

    private void submit(String password, String again) {
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_password_new)).setText(again);
        // This button submits the form despite its id.
        activity.findViewById(R.id.btn_password_forget).performClick();
    }

    @Test
    public void setsTheLoggedInUsersPasswordOnTheServer() throws Exception {
        submit("new456", "new456");
        TestSupport.waitFor(() -> activity.isFinishing());
        assertEquals("设置密码/修改密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals("new456", Account.users.get("13800000001").password);
    }

    @Test
    public void rejectsTwoDifferentEntries() {
        submit("new456", "new789");
        // The mismatch is caught before any request, so the toast can be asserted without waiting.
        assertEquals(activity.getString(R.string.double_password_limit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("old123", Account.users.get("13800000001").password);
    }
}
