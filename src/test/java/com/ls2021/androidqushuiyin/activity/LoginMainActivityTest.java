/*
 * Checks the login chooser screen. With no carrier token, the one-key button shows a failure
 * toast, opens the password login screen and finishes the chooser. The SMS button opens the SMS
 * login screen and also finishes the chooser.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginMainActivityTest {

    /**
     * JUnit builds a new instance of the class for every test method, so each test gets a freshly
     * set-up activity.
     */
    private final LoginMainActivity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();

    private String next() {
        // Throws a NullPointerException, failing the test, when no activity was started since the
        // last call.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void oneKeyLoginWithoutACarrierTokenFallsBackToPasswordLogin() throws Exception {
        activity.findViewById(R.id.shanyan_view_bt_one_key_login).performClick();
        // The fallback happens after the one-key attempt fails asynchronously, so the test waits
        // for the screen to finish before checking the toast.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("一键登录失败切换到其他登录方式", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next());
    }

    @Test
    public void choosingSmsLoginOpensItsScreen() {
        activity.findViewById(R.id.btn_sms).performClick();
        assertEquals(LoginSmsActivity.class.getName(), next());
        assertEquals(true, activity.isFinishing());
    }
}
