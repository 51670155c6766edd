/*
 * Drives the password login screen under Robolectric against the backend that TestSupport starts.
 * The login helper ticks or clears the agreement box, fills the phone and password fields and
 * clicks the login button. Each test starts from a user registered through loginAs, with tokenid
 * and userPhone blanked in SharedPreferencesSettings, so any value found afterwards was written by
 * this screen. The tests cover a successful login, refusals caught on the device, the server's
 * wrong-password message, and the two links to the password screens.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Account;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Each test class in these files uses its own phone number, so their users in the static
     * Account maps never overlap.
     */
    private static final String PHONE = "13800000011";
    private LoginActivity activity;
    private SharedPreferencesSettings sps;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.loginAs(PHONE, "pw1234");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        sps = new SharedPreferencesSettings(activity);
        // Blanking both keys after loginAs means a later match can only come from the login
        // performed by the test.
        sps.setPreferenceValue("tokenid", "");
        sps.setPreferenceValue("userPhone", "");
    }

    private void login(boolean agree, String phone, String password) {
        ((CheckBox) activity.findViewById(R.id.checkBox_check)).setChecked(agree);
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        // Validation failures toast during the click itself, which is why the refusal test asserts
        // without waiting. The server round trip finishes later, so tests on that path use
        // waitFor.
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void logsInWithPhoneAndPasswordAndSavesTheUser() throws Exception {
        login(true, PHONE, "pw1234");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, sps.getPreferenceValue("userPhone", ""));
        // The saved tokenid must be a key in Account.tokens that maps back to this phone, so the
        // screen stored a token the backend actually issued.
        assertEquals(PHONE, Account.tokens.get(sps.getPreferenceValue("tokenid", "")));
    }

    @Test
    public void refusesWithoutAgreementOrWithAnEmptyField() {
        login(false, PHONE, "pw1234");
        assertEquals("请勾选并阅读理解平台用户协议和隐私协议", ShadowToast.getTextOfLatestToast());
        login(true, "", "pw1234");
        assertEquals(activity.getString(R.string.please_input_phone_limit_pwd), ShadowToast.getTextOfLatestToast());
        login(true, PHONE, "");
        assertEquals(activity.getString(R.string.please_input_pwd), ShadowToast.getTextOfLatestToast());
        // No refusal may close the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        login(true, PHONE, "nope");
        // Only the server rejects this password, so the test polls until the server's message is
        // the latest toast.
        TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals("", sps.getPreferenceValue("tokenid", ""));
    }

    @Test
    public void opensForgotPasswordAndSetPassword() {
        activity.findViewById(R.id.tv_forgot_password).performClick();
        // getNextStartedActivity consumes each recorded intent, so the second link's check sees
        // only the intent from its own click.
        assertEquals(PasswordForgotFirstActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ll_set_password).performClick();
        assertEquals(PasswordChangeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!activity.isFinishing());
    }
}
