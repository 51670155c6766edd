/*
 * Checks SMS login. requestCode types the phone, clicks the send button, waits for the sms_ok
 * toast and then reads the code the backend recorded in Account.smsCodes. submit sets the
 * agreement box and the code and clicks the submit button. A correct code finishes the screen and
 * saves userPhone. A missing agreement is refused at once, and a changed code is refused by the
 * server.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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
public class LoginSmsActivityTest {

    private static final String PHONE = "13800000021";
    private LoginSmsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        activity = Robolectric.buildActivity(LoginSmsActivity.class).setup().get();
    }

    /** Asks for a code through the screen and reads it from the stand-in's SMS log. */
    private String requestCode() throws Exception {
        // Codes left for this phone by earlier tests are removed first, so the lookup at the end
        // can only find the code sent by this click.
        Account.smsCodes.values().removeIf(sms -> sms.phone.equals(PHONE));
        ((EditText) activity.findViewById(R.id.et_phone)).setText(PHONE);
        activity.findViewById(R.id.btn_getsms).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.sms_ok).equals(ShadowToast.getTextOfLatestToast()));
        // After a successful send, the button label turns into a countdown ending in that suffix.
        assertTrue(((TextView) activity.findViewById(R.id.btn_getsms)).getText().toString().endsWith("秒后可重新发送"));
        // findFirst().get() throws if the backend recorded no code for the phone.
        return Account.smsCodes.values().stream().filter(sms -> sms.phone.equals(PHONE)).findFirst().get().code;
    }

    private void submit(boolean agree, String code) {
        ((CheckBox) activity.findViewById(R.id.checkBox_check)).setChecked(agree);
        ((EditText) activity.findViewById(R.id.et_sms)).setText(code);
        activity.findViewById(R.id.btn_register).performClick();
    }

    @Test
    public void logsInWithTheTextedCode() throws Exception {
        submit(true, requestCode());
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, new SharedPreferencesSettings(activity).getPreferenceValue("userPhone", ""));
    }

    @Test
    public void refusesWithoutAgreementAndRefusesAWrongCode() throws Exception {
        String code = requestCode();
        submit(false, code);
        assertEquals("请勾选并阅读理解平台用户协议和隐私协议", ShadowToast.getTextOfLatestToast());
        // Appending a digit gives a code that can never equal the one sent. The server's rejection
        // arrives later, so the test waits for its toast.
        submit(true, code + "9");
        TestSupport.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
