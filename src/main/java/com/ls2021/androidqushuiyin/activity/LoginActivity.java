/*
 * Password login screen: it takes a phone number and password, blocks login until the agreement
 * checkbox is ticked, then shows a progress dialog and issues request id 16. The id 16 case in
 * doInBackground calls action.login2 with the phone and password fields captured at click time.
 * The same id in onSuccess parses the JSON reply, saves the token and user profile through
 * SharedPreferencesSettings, and closes the screen. Other taps open the register, agreement page,
 * privacy page, forgot-password and change-password screens.
 */
package com.ls2021.androidqushuiyin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.log.Logger;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;

import org.json.JSONObject;

/**
 * 登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept as fields rather than locals because doInBackground reads them later. They are assigned
     * only after the agreement check passes, just before request(16).
     */
    private String phone;
    private String password;

    private TextView tv_register;
    private TextView tv_protocol, tv_protocol2;
    private TextView tv_forgot_password;
    private Button btn_login;
    private TextView tv_base_title;
    private EditText et_phone;
    private EditText et_password;
    private LinearLayout ll_set_password;
    private TextView tv_right;
    private CheckBox checkBox_check;

    /**
     * Mirrors the agreement checkbox. It starts false, so a login tap does nothing but shake and
     * warn until the user ticks the box.
     */
    private boolean isAgree = false;

    /**
     * Opens a fresh login screen with CLEAR_TOP and SINGLE_TOP, then asks the application to
     * finish every activity it has registered. Any exception is printed and swallowed, so callers
     * never see a failure.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, LoginActivity.class);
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
        setContentView(R.layout.activity_login);

        // Registering here is what lets ZZApplication.finishAll close this screen later.
        ZZApplication.getInstance().addActivity(this);

        handleMaterialStatusBar();
        setStatusBarMode(this, true);

        initView();
        findViewById(R.id.iv_left).setOnClickListener(this);
        initListener();

        // Used only in onSuccess, which can run only after a login tap, so creating it last in
        // onCreate is enough.
        sps = new SharedPreferencesSettings(this);
    }


    /**
     * On API 21 and above, removes the translucent flag and enables system-bar background drawing,
     * which setStatusBarColor needs before the white colour takes effect. Older devices return
     * early and keep the default bar.
     */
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
        // Only acts on API 23 and above; older versions are left unchanged. Passing true ORs in
        // the light-status-bar flag, giving dark icons on the white bar; false masks it out with
        // the bitwise complement. It reads the current visibility first, so other UI flags already
        // set are kept.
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
        checkBox_check = (CheckBox) findViewById(R.id.checkBox_check);
        // Keeps isAgree in step with the checkbox, both on ticking and unticking.
        checkBox_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAgree = isChecked;
            }
        });

        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        tv_protocol2 = (TextView) findViewById(R.id.tv_protocol2);
        tv_forgot_password = (TextView) findViewById(R.id.tv_forgot_password);

        tv_base_title = (TextView) findViewById(R.id.tv_base_title);
        tv_base_title.setText(R.string.user_login);

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_password = (EditText) findViewById(R.id.et_password);

        btn_login = (Button) findViewById(R.id.btn_login);

        tv_register = (TextView) findViewById(R.id.tv_register);
        // Only the register link gets its listener here. The other clickable views get theirs in
        // initListener, and the back arrow gets its listener in onCreate.
        tv_register.setOnClickListener(this);

        ll_set_password = (LinearLayout) findViewById(R.id.ll_set_password);
    }

    private void initListener() {
        tv_right.setOnClickListener(this);
        tv_protocol.setOnClickListener(this);
        tv_protocol2.setOnClickListener(this);
        tv_forgot_password.setOnClickListener(this);
        btn_login.setOnClickListener(this);

        ll_set_password.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            // Both the inline register link and the title-bar right text lead to the same
            // registration screen.
            case R.id.tv_register:
            case R.id.tv_right:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_protocol:

                ProgressWebActivity.start(this, getString(R.string.auth_intro), ZZApplication.YhXieYi);

                break;

            case R.id.tv_protocol2:
                ProgressWebActivity.start(this, getString(R.string.private_intro), ZZApplication.YsXieYi);
                break;

            case R.id.tv_forgot_password:
                startActivity(new Intent(this, PasswordForgotFirstActivity.class));
                break;

            case R.id.btn_login:

                // With no agreement, the agreement row shakes and a toast asks the user to tick
                // it. The return leaves onClick before any input is read.
                if (!isAgree) {
                    Animation shake = AnimationUtils.loadAnimation(getApplicationContext(),  R.anim.shark);//加载动画资源文件
                    findViewById(R.id.ll_yh_ys_root).startAnimation(shake); //给组件播放动画效果
                    Toast.makeText(this, "请勾选并阅读理解平台用户协议和隐私协议",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Trimming means input made only of spaces becomes empty and is rejected by the
                // checks below.
                phone = et_phone.getText().toString().trim();
                password = et_password.getText().toString().trim();

                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                    // A break here leaves the switch without showing the dialog or sending the
                    // request.
                    break;
                }

                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, R.string.please_input_pwd, Toast.LENGTH_SHORT).show();
                    break;
                }

                // The dialog is shown before the request, and both onSuccess and onFailure dismiss
                // it.
                DialogMaker.showProgressDialog(this, getString(R.string.text_load), false);
                request(16);
                break;
            case R.id.ll_set_password:
                startActivity(new Intent(this, PasswordChangeActivity.class));
                break;

        }
    }

    /**
     * Only request id 16 does work here, returning the login2 result built from the stored phone
     * and password. Any other id yields null, which onSuccess ignores.
     */
    @Override
    public Object doInBackground(int requestId, String id) throws HttpException {

        switch (requestId) {
            case 16:
                return action.login2(phone, password);
        }

        return null;
    }

    @Override
    public void onSuccess(int requestId, Object result) {
        DialogMaker.dismissProgressDialog();
        // A null result only clears the dialog; the user gets no message.
        if (null == result) {
            return;
        }

        switch (requestId) {
            case 16:
                try {
                    // Any cast or JSON error in this block lands in the catch below and shows the
                    // generic failure toast.
                    String response = (String) result;
                    Logger.e("xxx","response received");
                    JSONObject root = new JSONObject(response);
                    String code = root.getString("code");
                    // The code is compared as the text "200". Any other value shows the server's
                    // message, and if "message" is absent, getString throws into the catch.
                    if (code.equals("200")) {
                        JSONObject data = root.getJSONObject("data");
                        // The token and userInfo are required, so getString and getJSONObject
                        // throw if they are missing. The profile fields use optString, so a
                        // missing one is stored as an empty string.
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

                        // The session token is saved under the key "tokenid", apart from the
                        // profile fields below.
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

                        // The toast is still shown after finish, because the activity context
                        // stays valid for the rest of this call.
                        finish();
                        Toast.makeText(this, "登录成功",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, root.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * A failed request only removes the progress dialog; the user sees no error text.
     */
    @Override
    public void onFailure(int requestId, int statusCode, Object error) {
        DialogMaker.dismissProgressDialog();

    }

}
