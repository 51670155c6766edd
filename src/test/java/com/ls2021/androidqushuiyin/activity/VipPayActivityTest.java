/*
 * Checks the VIP purchase screen against the backend's Pay state: plan rows in a RecyclerView, the
 * WeChat and Alipay rows, and the PayWebActivity each order opens. open builds the screen and
 * waits until its loading dialog closes. pay clicks a pay row and returns the started intent once
 * the server has created an order. orderOf recovers that order's number by finding a Pay.orders
 * key inside the intent's url extra. The tests cover app, wap and test payment modes, the order
 * check when the user returns, the agreement link, and empty plan or config lists.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Pay;

// The WeChat OpenSDK's classes carry no stack map frames; Robolectric's instrumentation writes them.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.tencent.mm.opensdk"})
public class VipPayActivityTest {

    // Copies of the static plan and config lists, taken when the test instance is built and put
    // back by restore, because several tests clear or replace them.
    private final List<Pay.Plan> plans = new ArrayList<>(Pay.plans);
    private final List<Pay.Config> configs = new ArrayList<>(Pay.configs);
    private VipPayActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.loginAs("13800000004", "vip123");
    }

    @After
    public void restore() {
        // Runs after every test, so a test that emptied these lists cannot affect the next one.
        Pay.plans.clear();
        Pay.plans.addAll(plans);
        Pay.configs.clear();
        Pay.configs.addAll(configs);
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(VipPayActivity.class).setup().get();
        // Advances the main looper's clock by 600 ms so delayed work posted during start-up runs.
        // The test then polls until the latest dialog has been dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private View item(int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_payment);
        // Rows get view holders only after layout. Measuring at 480 by 4000 px lays out enough
        // rows for positions 0 to 4, and findViewHolderForAdapterPosition returns null for rows
        // that were never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int background(int position) {
        // Reports which drawable resource the card background was inflated from, showing whether
        // the card is selected.
        return shadowOf(item(position).findViewById(R.id.cs_pay).getBackground()).getCreatedFromResId();
    }

    /** Taps a pay row and returns the pay screen it opens, with the order number the server made. */
    private Intent pay(int row) throws Exception {
        activity.findViewById(row).performClick();
        // peekNextStartedActivity leaves the intent in place while polling. getNextStartedActivity
        // then consumes it, so the next pay call sees only its own intent.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private ActivityController<PayWebActivity> payScreen(Intent intent) {
        // setup runs the full create-start-resume sequence, so the pay screen acts on the intent
        // right away.
        return Robolectric.buildActivity(PayWebActivity.class, intent).setup();
    }

    private String orderOf(Intent intent) {
        for (String no : Pay.orders.keySet()) {
            if (intent.getStringExtra("url").contains(no)) return no;
        }
        // Fails the test when no known order number appears in the url.
        throw new AssertionError("no order in " + intent.getStringExtra("url"));
    }

    private String dialogMessage() throws Exception {
        // A ProgressDialog is also an AlertDialog, so the test waits until the latest one is the
        // result dialog before reading its message.
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsThePlansAndThePayMethods() throws Exception {
        open();
        // Row 0 is a header showing the logged-in phone. Plans start at row 1, and the last row,
        // 4, holds the agreement link.
        assertEquals("13800000004", text(item(0), R.id.tv_vip_hint));
        assertEquals("月度会员", text(item(1), R.id.tv_pay_title));
        assertEquals("19.90", text(item(1), R.id.tv_pay_value));
        assertEquals("39.80", text(item(1), R.id.tv_value_desc2));
        assertEquals("终身永久使用", text(item(3), R.id.tv_value_desc1));
        assertEquals(View.VISIBLE, item(3).findViewById(R.id.tv_discount).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_wechat).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_alipay).getVisibility());
    }

    @Test
    public void choosingAPlanSelectsItsCardAndOrdersIt() throws Exception {
        open();
        // The first plan row is selected when the screen opens.
        assertEquals(R.drawable.shape_vip_payment_selected, background(1));
        item(2).performClick();
        assertEquals(R.drawable.shape_vip_payment, background(1));
        assertEquals(R.drawable.shape_vip_payment_selected, background(2));
        // After selecting row 2, the Alipay order carries that plan's amount, 99.00, in its url.
        assertTrue(pay(R.id.ll_alipay).getStringExtra("url").contains("\"total_amount\":\"99.00\""));
    }

    @Test
    public void paysWithTheWeChatApp() throws Exception {
        open();
        Intent intent = pay(R.id.ll_wechat);
        assertEquals("app", intent.getStringExtra("title"));
        assertEquals("WeiXin", intent.getStringExtra("type"));
        String no = orderOf(intent);
        // A newly created order has payState "1". The return-check test sets it to "2" to make the
        // order count as paid.
        assertEquals("1", Pay.orders.get(no).payState);
        payScreen(intent);
        // the PayReq reaches the OpenSDK, which finds no WeChat app on this device
        boolean sent = false;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            sent |= log.msg.startsWith("sendReq");
        }
        assertTrue(sent);
    }

    @Test
    public void paysWithTheAlipayApp() throws Exception {
        open();
        Intent intent = pay(R.id.ll_alipay);
        assertEquals("AliPay", intent.getStringExtra("type"));
        assertTrue(intent.getStringExtra("url").startsWith("app_id="));
        orderOf(intent);
        // Pausing and resuming the pay screen shows the hint and the done button the user needs
        // after coming back from the payment app.
        PayWebActivity screen = payScreen(intent).pause().resume().get();
        assertEquals("如已完成支付, 请点击\"支付完成\"; 如支付遇到问题, 请点击\"支付遇到问题\"", text(screen.getWindow().getDecorView(), R.id.tv_hint));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_ok).getVisibility());
    }

    @Test
    public void paysThroughTheWapPage() throws Exception {
        Pay.configs.clear();
        // Replaces the pay configs with two entries whose orders open the wap page instead of an
        // app.
        Pay.configs.add(new Pay.Config(1, "微信H5支付", 1, 2));
        Pay.configs.add(new Pay.Config(2, "支付宝H5支付", 2, 2));
        open();
        Intent ali = pay(R.id.ll_alipay);
        assertEquals("wap", ali.getStringExtra("title"));
        WebView web = payScreen(ali).get().findViewById(R.id.pay_web);
        assertEquals(ZZApplication.serverUrl + "pay/" + orderOf(ali), shadowOf(web).getLastLoadedUrl());

        Intent weixin = pay(R.id.ll_wechat);
        web = payScreen(weixin).get().findViewById(R.id.pay_web);
        assertEquals(ZZApplication.serverUrl + "pay/" + orderOf(weixin), shadowOf(web).getLastLoadedUrl());
        // The WeChat wap page is loaded with an extra Referer header.
        assertEquals("http://pay-referer.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void paysThroughTheTestUrl() throws Exception {
        Pay.configs.clear();
        // With only this config, the Alipay row creates an order that opens the test url.
        Pay.configs.add(new Pay.Config(3, "测试支付", 2, 3));
        open();
        Intent intent = pay(R.id.ll_alipay);
        assertEquals("test", intent.getStringExtra("title"));
        WebView web = payScreen(intent).get().findViewById(R.id.pay_web);
        assertEquals(ZZApplication.serverUrl + "pay/" + orderOf(intent), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void checksTheOrderOnReturnUnpaidThenPaid() throws Exception {
        open();
        Intent intent = pay(R.id.ll_wechat);
        ActivityController<PayWebActivity> screen = payScreen(intent);
        // Leaving the pay screen makes it ask the server about the order; unpaid, it reports
        // failure and vipState stays empty.
        screen.get().onBackPressed();
        assertEquals("订单未支付", dialogMessage());
        SharedPreferencesSettings sps = new SharedPreferencesSettings(activity);
        assertEquals("", sps.getPreferenceValue("vipState", ""));

        // Marking the order paid in the backend, then resuming a new pay screen and pressing done,
        // must report completion and store vipState "1".
        Pay.orders.get(orderOf(intent)).payState = "2";
        screen = payScreen(intent).pause().resume();
        screen.get().findViewById(R.id.btn_ok).performClick();
        assertEquals("订单支付完成", dialogMessage());
        assertEquals("1", sps.getPreferenceValue("vipState", ""));
    }

    @Test
    public void opensTheVipAgreement() throws Exception {
        open();
        // The agreement link sits in the last row, position 4.
        item(4).findViewById(R.id.tv_agreement).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgressWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("会员服务协议", intent.getStringExtra("title"));
        assertEquals(ZZApplication.vipXieYi, intent.getStringExtra("url"));
    }

    @Test
    public void withNoPlanPayingOrdersNothing() throws Exception {
        // With no plans there is nothing to order. The pay click only shows and closes its dialog,
        // starts no activity and adds no order.
        Pay.plans.clear();
        open();
        int before = Pay.orders.size();
        activity.findViewById(R.id.ll_wechat).performClick();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(before, Pay.orders.size());
    }

    @Test
    public void anEmptyPayTypeListHidesThePayArea() throws Exception {
        Pay.configs.clear();
        open();
        // With no pay configs, the whole pay area is hidden rather than shown empty.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_pay).getVisibility());
    }
}
