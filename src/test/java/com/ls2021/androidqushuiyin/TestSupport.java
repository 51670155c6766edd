package com.ls2021.androidqushuiyin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;

import org.json.JSONObject;

import java.util.concurrent.Callable;

import standin.Account;
import standin.Backend;
import standin.Pay;

/** Starts the backend stand-in in-process and waits for the app's asynchronous work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startBackend() throws Exception {
        ZZApplication.setServerUrl(Backend.start(0));
    }

    /** Registers a user on the stand-in and logs in through the real call, saving what the login screens save. */
    public static void loginAs(String phone, String password) throws Exception {
        Account.users.remove(phone);
        String smsNo = new JSONObject(post("sendSms", "phone=" + phone + "&type=2")).getString("data");
        String code = Account.smsCodes.get(smsNo).code;
        post("register", "phone=" + phone + "&password=" + password + "&nickname=u&smsCode=" + code + "&smsNo=" + smsNo + "&sex=1");
        JSONObject data = new JSONObject(post("login2", "phone=" + phone + "&password=" + password)).getJSONObject("data");
        SharedPreferencesSettings sps = new SharedPreferencesSettings(ZZApplication.getInstance());
        sps.setPreferenceValue("tokenid", data.getString("token"));
        sps.setPreferenceValue("userPhone", phone);
    }

    /**
     * Buys the logged-in user a month of VIP: the order is created through the real call, then marked paid here, in
     * test code alone (billing is not rebuilt); queryOrder applies it and the app's saved vipState mirrors the server.
     */
    public static void payForVip() throws Exception {
        SharedPreferencesSettings sps = new SharedPreferencesSettings(ZZApplication.getInstance());
        String token = sps.getPreferenceValue("tokenid", "");
        String no = new JSONObject(post("startPay", "specsId=1&configId=5&subject=x&returnUrl=x", token))
                .getJSONObject("data").getString("out_trade_no");
        Pay.orders.get(no).payState = "2";
        post("queryOrder", "outTradeNo=" + no, token);
        sps.setPreferenceValue("vipState", new JSONObject(post("getUserData", "", token))
                .getJSONObject("data").getJSONObject("userInfo").getString("vipState"));
    }

    static String post(String call, String form) throws Exception {
        return post(call, form, "");
    }

    static String post(String call, String form, String token) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(ZZApplication.serverUrl + "api/" + call).openConnection();
        conn.setRequestProperty("tokenid", token);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(Backend.readAll(conn.getInputStream()), "UTF-8");
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
