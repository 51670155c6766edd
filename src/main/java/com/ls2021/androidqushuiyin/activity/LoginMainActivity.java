/*
 * Login-method chooser: it offers password login, SMS login, and carrier one-key login through the
 * Umeng UMVerifyHelper SDK. onCreate must run sdkInit before BaseUIConfig.init, because init is
 * handed the helper that sdkInit creates, and mUIConfig must exist before onResume uses it. A
 * one-key tap configures the auth page and asks the SDK for a token, and results arrive in
 * mTokenResultListener. A successful token is stored in oneKeyLoginToken and sent as request id 54
 * to action.quickLogin, and onSuccess saves the returned session the same way the password screen
 * does. SDK failures either close this screen or fall back to LoginActivity.
 */
package com.ls2021.androidqushuiyin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.log.Logger;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.util.umengOneKey.config.AuthPageConfig;
import com.ls2021.androidqushuiyin.util.umengOneKey.config.BaseUIConfig;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.model.UMTokenRet;

import org.json.JSONObject;

/**
 * 登录方式选择
 */
public class LoginMainActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_base_title;

    private Button btn_login;
    private Button btn_sms;
    private ImageView iv_left;

    /**
     * Same launch pattern as LoginActivity.start: it starts this screen, then finishes all
     * registered activities, and swallows any exception.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, LoginMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);

            /* 结束所有的Activity。*/
            ZZApplication.getInstance().finishAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private SharedPreferencesSettings sps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_login);

        ZZApplication.getInstance().addActivity(this);

        handleMaterialStatusBar();
        setStatusBarMode(this, true);

        tv_base_title = (TextView) findViewById(R.id.tv_base_title);
        tv_base_title.setText("选择登录方式");



        initView();
        findViewById(R.id.iv_left).setOnClickListener(this);
        initListener();

        sps = new SharedPreferencesSettings(this);

        // Must come before BaseUIConfig.init. Otherwise init would receive a null
        // mPhoneNumberAuthHelper.
        sdkInit();
        mUIConfig = BaseUIConfig.init(this, mPhoneNumberAuthHelper);

        // Read once here and later sent with every quickLogin request. It is an empty string if
        // the package lookup fails.
        versionId = getAppVersionName(LoginMainActivity.this);

    }

    private UMVerifyHelper mPhoneNumberAuthHelper;
    private UMTokenResultListener mTokenResultListener;
    private ProgressDialog mProgressDialog;


    private Button shanyan_view_bt_one_key_login;


    /**
     * Assigned in onCreate and used by onResume, by oneKeyLogin, and by both token callbacks,
     * which call release after handling a result.
     */
    private AuthPageConfig mUIConfig;


    /**
     * 初始化一键登录SDK及token回调
     */

    public void sdkInit() {

        // Both callbacks first hide the loading dialog opened by getLoginToken. Per the inline
        // notes, 600001 only reports that the auth page opened and is just logged, while 600000
        // carries the token to send to the backend.
        mTokenResultListener = new UMTokenResultListener() {
            @Override
            public void onTokenSuccess(final String s) {
                hideLoadingDialog();
                try {
                    UMTokenRet tokenRet =  UMTokenRet.fromJson(s);
                    if ("600001".equals(tokenRet.getCode())) { //唤起授权页成功：600001

                        Log.e("xxx", "唤起授权页成功：" + s);
                    }

                    if ("600000".equals(tokenRet.getCode())) {//获取token成功
                        Log.e("xxx", "获取token成功");
                        // Once the token is passed on as request 54, the UI config is released.
                        getResultWithToken(tokenRet.getToken()); // 获取token成功，调用自己后台接口
                        mUIConfig.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTokenFailed(final String s) {
                Log.e("xxx", "获取token失败：" + s);
                hideLoadingDialog();
                // The auth page is closed before the failure is parsed, so it closes even if
                // parsing throws.
                mPhoneNumberAuthHelper.quitLoginPage();
                try {
                    UMTokenRet tokenRet = UMTokenRet.fromJson(s);

                    // Per the inline note, this code just closes the chooser. Every other failure
                    // code shows a toast and moves the user to password login.
                    if ("700000".equals(tokenRet.getCode())) { //700000 时直接关闭
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "一键登录失败切换到其他登录方式", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(LoginMainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try/catch, so release happens on every failure path, including
                // parse errors.
                mUIConfig.release();
            }
        };

        // Builds the helper with this activity and the listener, then passes the SDK key held in
        // ZZApplication.
        mPhoneNumberAuthHelper = UMVerifyHelper.getInstance(this, mTokenResultListener);
        mPhoneNumberAuthHelper.setAuthSDKInfo(ZZApplication.umeng_one_key_login);


    }



    /**
     * 一键登录：配置授权页并获取登录token
     */
    private void oneKeyLogin() {
        // Reassigns the helper field using the application context and the same listener, then
        // configures the auth page before the token request.
        mPhoneNumberAuthHelper = UMVerifyHelper.getInstance(getApplicationContext(), mTokenResultListener);
        mUIConfig.configAuthPage();
        getLoginToken(5000);

    }

    /**
     * 获取登录token并显示加载框
     */
    public void getLoginToken(int timeOut) {
        // The SDK call comes first and the dialog second. The result comes back asynchronously
        // through mTokenResultListener, whose callbacks hide this dialog.
        mPhoneNumberAuthHelper.getLoginToken(this, timeOut);
        showLoadingDialog("正在唤起授权页");
    }


    /**
     * Written by getResultWithToken just before request(54), so doInBackground sends the latest
     * token.
     */
    private String oneKeyLoginToken;


    public void getResultWithToken(String oneKeyLoginToken) {
        this.oneKeyLoginToken = oneKeyLoginToken;
        request(54);
    }

    /**
     * Creates one spinner dialog the first time and reuses it after that, only updating the
     * message. It is cancelable, so the user can dismiss it while waiting.
     */
    public void showLoadingDialog(String loadingText) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        mProgressDialog.setMessage(loadingText);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * Does nothing if showLoadingDialog was never called.
     */
    public void hideLoadingDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Forwards resume to the auth-page config, which onCreate has already created by the time of
     * the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mUIConfig.onResume();
    }


    private void handleMaterialStatusBar() {
        // Not supported in API level lower than 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = this.getWindow();
        // Clear translucent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Status bar color
        window.setStatusBarColor(Color.WHITE);
    }

    /**
     * 设置状态栏模式
     *
     * @param isDarkMode 是否使用深色状态栏图标
     */
    public static void setStatusBarMode(Activity activity, boolean isDarkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView == null) {
                return;
            }
            int ui = decorView.getSystemUiVisibility();
            if (isDarkMode) {
                ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(ui);
        }
    }


    private void initView() {

        shanyan_view_bt_one_key_login = (Button) findViewById(R.id.shanyan_view_bt_one_key_login);

        btn_login = (Button) findViewById(R.id.btn_login);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        btn_sms = (Button) findViewById(R.id.btn_sms);

    }

    private void initListener() {
        iv_left.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_sms.setOnClickListener(this);

        shanyan_view_bt_one_key_login.setOnClickListener(this);

    }

    /**
     * The password and SMS buttons open their screen and finish this chooser, so back from them
     * does not return here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;


            case R.id.shanyan_view_bt_one_key_login:
                oneKeyLogin();
                break;
            case R.id.btn_login:

                startActivity(new Intent(this, LoginActivity.class));
                finish();

                break;

            case R.id.btn_sms:
                startActivity(new Intent(this, LoginSmsActivity.class));
                finish();
                break;


        }
    }


    private String versionId;

    /**
     * Only id 54 is handled: it sends the platform sign, the one-key token, the Umeng app key and
     * the app version to quickLogin. Other ids return null.
     */
    @Override
    public Object doInBackground(int requestId, String id) throws HttpException {

        switch (requestId) {

            case 54:
                return action.quickLogin(ZZApplication.platSign, oneKeyLoginToken, ZZApplication.umeng_App_Key, versionId);
        }

        return null;
    }

    @Override
    public void onSuccess(int requestId, Object result) {
        DialogMaker.dismissProgressDialog();
        if (null == result) {
            return;
        }

        switch (requestId) {
            case 54:
                try {
                    String response = (String) result;
                    Logger.e("xxx", "response received");
                    JSONObject root = new JSONObject(response);
                    String code = root.getString("code");
                    // On "200", it requires token and userInfo, stores the same keys as password
                    // login, closes the auth page and finishes. Any other code shows the server
                    // message.
                    if (code.equals("200")) {
                        JSONObject data = root.getJSONObject("data");
                        String token = data.getString("token");
                        JSONObject userInfo = data.getJSONObject("userInfo");

                        String userCode = userInfo.optString("userCode"); // 用户id
                        String userPhone = userInfo.optString("userPhone"); // 手机号
                        String userName = userInfo.optString("userName"); // 用户名称
                        String userUrl = userInfo.optString("userUrl"); // 头像
                        String vipState = userInfo.optString("vipState"); // 是否vip
                        String vipTime = userInfo.optString("vipTime"); // vip到期时间
                        String vipDay = userInfo.optString("vipDay"); // 开通会员天数
                        String gender = userInfo.optString("gender"); // 性别
                        String birthDay = userInfo.optString("birthDay"); // 生日

                        sps.setPreferenceValue("tokenid", token);

                        sps.setPreferenceValue("userCode", userCode);
                        sps.setPreferenceValue("userPhone", userPhone);
                        sps.setPreferenceValue("userName", userName);
                        sps.setPreferenceValue("userUrl", userUrl);
                        sps.setPreferenceValue("vipState", vipState);
                        sps.setPreferenceValue("vipTime", vipTime);
                        sps.setPreferenceValue("vipDay", vipDay);
                        sps.setPreferenceValue("gender", gender);
                        sps.setPreferenceValue("birthDay", birthDay);

                        mPhoneNumberAuthHelper.quitLoginPage();


                        finish();
                        Toast.makeText(this, "登录成功",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, root.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed reply also closes the auth page before showing the generic
                    // failure toast.
                    mPhoneNumberAuthHelper.quitLoginPage();
                    Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onFailure(int requestId, int statusCode, Object error) {
        // The try keeps an exception from dismissing or quitting from escaping the failure
        // callback.
        try {
            DialogMaker.dismissProgressDialog();
            mPhoneNumberAuthHelper.quitLoginPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the package versionName, or an empty string when it is null, empty, or the lookup
     * throws. The exception is only logged.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

}
