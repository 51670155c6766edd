/*
 * Checks registration. Each test starts with no user and no SMS codes for its phone, and the phone
 * already typed in. fill enters both passwords and the code and clicks register. A full run with
 * agreement, a sent code and the rb_nv choice must create the user in Account with that password,
 * gender and a masked phone as the name. Without agreement no code is sent, and differing
 * passwords create no user.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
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
public class RegisterActivityTest {

    private static final String PHONE = "13800000031";
    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        // Account is static and shared across tests, so leftovers from an earlier run would make
        // registration fail or the null check pass wrongly.
        Account.users.remove(PHONE);
        Account.smsCodes.values().removeIf(sms -> sms.phone.equals(PHONE));
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_phone)).setText(PHONE);
    }

    private void fill(String password, String again, String code) {
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_password_comfirm)).setText(again);
        ((EditText) activity.findViewById(R.id.et_sms)).setText(code);
        activity.findViewById(R.id.btn_register).performClick();
    }

    @Test
    public void registersWithMatchingPasswordsAndTheTextedCode() throws Exception {
        ((CheckBox) activity.findViewById(R.id.checkBox_check)).setChecked(true);
        activity.findViewById(R.id.btn_getsms).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.sms_ok).equals(ShadowToast.getTextOfLatestToast()));
        // This choice is expected to be stored as gender "2".
        activity.findViewById(R.id.rb_nv).performClick();
        fill("pw1234", "pw1234", Account.smsCodes.values().stream().filter(s -> s.phone.equals(PHONE)).findFirst().get().code);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.register_ok), ShadowToast.getTextOfLatestToast());
        Account.User user = Account.users.get(PHONE);
        assertEquals("pw1234", user.password);
        assertEquals("2", user.gender);
        // The default name keeps the first three and last four digits of the phone: 13800000031
        // gives "138", then "****", then "0031".
        assertEquals("138****0031", user.name);
    }

    @Test
    public void refusesWithoutAgreementAndWhenThePasswordsDiffer() {
        activity.findViewById(R.id.btn_getsms).performClick();
        assertEquals("请勾选并阅读理解平台用户协议和隐私协议", ShadowToast.getTextOfLatestToast());
        // The refused send must not reach the backend, so no code exists for the phone.
        assertFalse(Account.smsCodes.values().stream().anyMatch(s -> s.phone.equals(PHONE)));
        ((CheckBox) activity.findViewById(R.id.checkBox_check)).setChecked(true);
        // The code "123456" is never checked, because the password mismatch is caught on the
        // device first.
        fill("pw1234", "pw9999", "123456");
        assertEquals(activity.getString(R.string.double_password_limit), ShadowToast.getTextOfLatestToast());
        assertNull(Account.users.get(PHONE));
    }
}
