/*
 * Robolectric tests of the account tab hosted in a bare AppCompatActivity. They cover a rejected
 * token, a logged-in VIP user who then logs out, and the service, share and settings rows. setUp
 * opens SharedPreferencesSettings on the host, so a test can seed and read the "tokenid" and
 * "userPhone" values before and after the tab runs. The tab is a Counted subclass, so a test can
 * wait for the server's answers before it reads any view. Started screens are read from the host's
 * queue of started activities, and dialogs and toasts through Robolectric's shadows.
 */
package com.ls2021.androidqushuiyin.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.ReviseInfoActivity;
import com.ls2021.androidqushuiyin.activity.SettingActivity;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Account;

@RunWith(RobolectricTestRunner.class)
public class MeDouDianFragmentTest {

    /**
     * One number is used by both login tests; each test logs in or seeds it separately.
     */
    private static final String PHONE = "13800000071";
    private AppCompatActivity host;
    /**
     * Bound to the host, so values written here are the ones the fragment reads and clears.
     */
    private SharedPreferencesSettings sps;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        sps = new SharedPreferencesSettings(host);
    }

    /** Counts the answers the tab has handled (it asks for the user twice when first shown). */
    public static class Counted extends MeDouDianFragment {
        /**
         * Raised only after super.onSuccess returns, so once it reaches 2 both answers have been
         * fully handled and their views set.
         */
        int answers;

        @Override
        public void onSuccess(int requestId, Object result) {
            super.onSuccess(requestId, result);
            answers++;
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh fragment
     * whose count starts at 0.
     */
    private final Counted fragment = new Counted();

    private View show() {
        // commitNow creates the view synchronously, so getView() never returns null here.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String clickAndNext(View root, int id) {
        root.findViewById(id).performClick();
        // Throws if the click started nothing, since the queue then yields null.
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aRejectedTokenShowsTheLoggedOutStateAndLoginGates() throws Exception {
        // A token that the backend does not recognise. The expected toast is the backend's 401
        // message for a call with no known user, and the tab clears the stored token to "".
        sps.setPreferenceValue("tokenid", "stale");
        sps.setPreferenceValue("userPhone", PHONE);
        View root = show();
        TestSupport.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", sps.getPreferenceValue("tokenid", ""));
        assertEquals(host.getString(R.string.un_login), text(root, R.id.textView_my_name));
        assertEquals(View.GONE, root.findViewById(R.id.rl_logout).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.cs_vip).getVisibility());
        // Channel and version are fixed values from the build, so this string is compared
        // literally.
        assertEquals("渠道:yingyongbao  版本:v1.0", text(root, R.id.tv_version));
        // While logged out, both the avatar and the VIP card lead to login.
        assertEquals(LoginMainActivity.class.getName(), clickAndNext(root, R.id.circleImageView_my_img));
        assertEquals(LoginMainActivity.class.getName(), clickAndNext(root, R.id.cs_vip));
    }

    @Test
    public void showsTheLoggedInUserThenLogsOut() throws Exception {
        TestSupport.loginAs(PHONE, "pw1234");
        TestSupport.payForVip();
        // vipTime is the stored epoch-millisecond end of the membership. It is formatted as
        // yyyy-MM-dd in the default time zone so it matches the label's date.
        String vipEnd = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Account.users.get(PHONE).vipTime));
        View root = show();
        // Waiting for both answers, not the first, avoids reading views that the second answer
        // would still change.
        TestSupport.waitFor(() -> fragment.answers == 2);
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_logout).getVisibility());
        assertEquals("u", text(root, R.id.textView_my_name));
        assertEquals(PHONE, text(root, R.id.textView_phone));
        assertEquals("会员到期时间: " + vipEnd, text(root, R.id.textView_vips));
        assertEquals(View.VISIBLE, root.findViewById(R.id.cs_opened_vip).getVisibility());
        assertEquals(ReviseInfoActivity.class.getName(), clickAndNext(root, R.id.textView_my_name));

        root.findViewById(R.id.rl_logout).performClick();
        // The logout is confirmed through the dialog's negative button. Idling then runs the
        // posted work before the token and views are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", sps.getPreferenceValue("tokenid", ""));
        assertEquals(host.getString(R.string.un_login), text(root, R.id.textView_my_name));
        assertEquals(View.GONE, root.findViewById(R.id.rl_logout).getVisibility());
    }

    @Test
    public void copiesTheServiceNumberSharesTheAppAndOpensSettings() {
        // No login is needed for these rows.
        View root = show();
        root.findViewById(R.id.ll_customer_service).performClick();
        // The copy action sits on the dialog's neutral button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());

        root.findViewById(R.id.ll_share).performClick();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT. Its text must end with the
        // app's own package name as apkName.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("apkName=" + host.getPackageName()));

        assertEquals(SettingActivity.class.getName(), clickAndNext(root, R.id.ll_setting));
    }
}
