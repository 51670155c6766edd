/*
 * Checks a phone number with an SMS code, then opens the password change screen. The code button
 * validates the number and issues request 65, which sends the SMS; the reply's data is kept as
 * smsNo. The next button issues request 83, an SMS login that passes the phone, the typed code and
 * smsNo. On a 200 reply the token and user fields are written to preferences,
 * PasswordChangeActivity starts and this screen finishes. Input is copied into fields on each tap,
 * so the background call uses the values as they were at that moment.
 */
package com.ls2021.androidqushuiyin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.CommonUtil;
import com.ls2021.androidqushuiyin.util.CountDownTimerUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;

import org.json.JSONObject;

/**
 * 忘记密码第一步: 用短信验证码验证手机号 (短信登录), 然后在 PasswordChangeActivity 设置新密码
 */
public class PasswordForgotFirstActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_phone, et_sms;
    private TextView btn_getsms;
    /**
     * smsNo stays null until a send-SMS reply succeeds, so a login attempted before that passes
     * null for it.
     */
    private String phone, sms, smsNo, versionName;
    private SharedPreferencesSettings sps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forget_first);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        try {
            // If the version lookup throws, versionName stays null and is sent that way with the
            // SMS login.
            versionName = CommonUtil.getVersionName(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_base_title)).setText("忘记密码");
        findViewById(R.id.tv_right).setVisibility(View.GONE);
        et_phone = findViewById(R.id.et_phone);
        et_sms = findViewById(R.id.et_sms);
        btn_getsms = findViewById(R.id.btn_getsms);
        btn_getsms.setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.iv_left).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_getsms:
                phone = et_phone.getText().toString().trim();
                if (!CommonUtil.isMobile(phone)) {
                    Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog cannot be cancelled, so it blocks input until onSuccess or onFailure
                // dismisses it.
                DialogMaker.showProgressDialog(this, getString(R.string.text_load), false);
                request(65);
                break;
            case R.id.btn_next:
                phone = et_phone.getText().toString().trim();
                sms = et_sms.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(sms)) {
                    Toast.makeText(this, R.string.sms_limit, Toast.LENGTH_SHORT).show();
                } else {
                    DialogMaker.showProgressDialog(this, getString(R.string.text_load), false);
                    request(83);
                }
                break;
        }
    }

    /**
     * Runs on the worker thread and reads phone, sms and smsNo, which the main thread set before
     * calling request. Any other code returns null, and onSuccess ignores a null result.
     */
    @Override
    public Object doInBackground(int id, String key) throws HttpException {
        switch (id) {
            case 65:
                return action.sendSms(phone, 2);
            case 83:
                return action.smsLogin(phone, "", CommonUtil.phoneMobileMask(phone), sms, smsNo, "0", ZZApplication.platSign, versionName);
        }
        return null;
    }

    @Override
    public void onSuccess(int id, Object result) {
        DialogMaker.dismissProgressDialog();
        if (result == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject((String) result);
            // getString turns a numeric 200 into "200" as well, so either form passes. Any other
            // code shows the server's message and stops here.
            if (!"200".equals(json.getString("code"))) {
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (id == 65) {
                smsNo = json.getString("data");
                // Counts down 120000 ms on the button in 1000 ms steps, which is 120 one-second
                // ticks.
                new CountDownTimerUtils(btn_getsms, 120000, 1000).start();
                Toast.makeText(this, R.string.sms_ok, Toast.LENGTH_SHORT).show();
            } else if (id == 83) {
                JSONObject data = json.getJSONObject("data");
                JSONObject userInfo = data.getJSONObject("userInfo");
                sps.setPreferenceValue("tokenid", data.getString("token"));
                for (String key : new String[]{"userCode", "userPhone", "userName", "userUrl", "vipState", "vipTime", "vipDay", "gender", "birthDay"}) {
                    // optString yields an empty string for a key missing from userInfo, so each
                    // listed preference is overwritten on every successful login.
                    sps.setPreferenceValue(key, userInfo.optString(key));
                }
                startActivity(new Intent(this, PasswordChangeActivity.class));
                finish();
            }
        } catch (Exception e) {
            // A malformed reply, or a reply missing data, userInfo or token, ends up here and is
            // only logged; the screen stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int id, int state, Object result) {
        DialogMaker.dismissProgressDialog();
    }
}
