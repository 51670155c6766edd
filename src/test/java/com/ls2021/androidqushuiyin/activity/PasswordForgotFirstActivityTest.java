/*
 * Runs the forgotten-password flow end to end across two screens. The first screen takes the
 * phone, requests an SMS code and submits the code the backend recorded. It then finishes and
 * starts the next screen. That screen is built from the intent the first one started, given a new
 * password twice, and must update Account.users for the phone.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Account;

@RunWith(RobolectricTestRunner.class)
public class PasswordForgotFirstActivityTest {

    private static final String PHONE = "13800000041";

    @Test
    public void checksThePhoneBySmsThenSetsANewPassword() throws Exception {
        TestSupport.startBackend();
        TestSupport.loginAs(PHONE, "forgotten");
        PasswordForgotFirstActivity activity = Robolectric.buildActivity(PasswordForgotFirstActivity.class).setup().get();
        // With no saved token, the password change at the end has to succeed through the SMS check
        // rather than a logged-in session.
        new SharedPreferencesSettings(activity).setPreferenceValue("tokenid", "");
        ((EditText) activity.findViewById(R.id.et_phone)).setText(PHONE);
        activity.findViewById(R.id.btn_getsms).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.sms_ok).equals(ShadowToast.getTextOfLatestToast()));
        // Reads the code the backend recorded for this phone. get throws if no code was sent.
        String code = Account.smsCodes.values().stream().filter(s -> s.phone.equals(PHONE)).findFirst().get().code;
        ((EditText) activity.findViewById(R.id.et_sms)).setText(code);
        activity.findViewById(R.id.btn_next).performClick();
        TestSupport.waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        // Building the change screen from the recorded intent hands it whatever extras the first
        // screen attached.
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class, next).setup().get();
        ((EditText) change.findViewById(R.id.et_password)).setText("new789");
        ((EditText) change.findViewById(R.id.et_password_new)).setText("new789");
        change.findViewById(R.id.btn_password_forget).performClick();
        TestSupport.waitFor(change::isFinishing);
        // The user's stored password changes from forgotten to new789.
        assertEquals("new789", Account.users.get(PHONE).password);
    }
}
