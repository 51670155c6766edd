/*
 * Phone sign-in screen where the user enters a phone number, asks for an SMS code and then submits
 * that code to log in. A click in onClick checks the input, shows a progress dialog and calls
 * request with a numeric id; doInBackground maps that id to a network call, and onSuccess or
 * onFailure closes the dialog and handles the JSON reply for the same id. The code reply fills
 * smsNo and starts a countdown on the code button, and the login call later sends smsNo. A
 * successful login saves the token and profile fields to preferences and closes the screen.
 */
package com.ls2021.androidqushuiyin.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * 短信登录
 */
public class LoginSmsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference store that receives the token and the userInfo fields after a successful login.
     */
    private SharedPreferencesSettings sps;
    private ImageView iv_left;
    private TextView tv_base_title, tv_right;
    private TextView btn_getsms, tv_protocol, tv_protocol2;
    /**
     * Stays null until a code request succeeds; onDestroy cancels it only when it was created.
     */
    private CountDownTimerUtils countDownTimerUtils;
    private String imgCode;
    private Button btn_register;
    private EditText et_nickname, et_sms, et_password_comfirm, et_password, et_phone;
    private RadioGroup rg_sexy;
    private RadioButton rb_nan, rb_nv;
    /**
     * Gender code sent with the login as a string: 1 for rb_nan, 2 for rb_nv, and 1 if the group
     * is never touched.
     */
    private int sexy = 1;
    /**
     * smsNo is taken from the "data" field of a successful code reply and passed to smsLogin; it
     * stays null until such a reply arrives.
     */
    private String nickname, sms, password_comfirm, password, phone, smsNo, versionName;
    private CheckBox checkBox_check;
    /**
     * Mirrors the agreement checkbox; the login click does nothing but show a toast while this is
     * false.
     */
    private boolean isAgree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_login);
        ZZApplication.getInstance().addActivity(this);
        // The status bar is painted white first and then switched to light mode, so its icons are
        // drawn dark and stay visible on white.
        handleMaterialStatusBar();
        setStatusBarMode(this, true);
        sps = new SharedPreferencesSettings(this);

        // A failure here is only printed, so the screen still opens; versionName then stays null
        // and is passed as it is to smsLogin.
        try {
            versionName = CommonUtil.getVersionName(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        initView();
        initListener();
    }

    private void handleMaterialStatusBar() {
        // setStatusBarColor exists only from Lollipop, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Window window = getWindow();
        // Translucent mode must be cleared and system bar backgrounds enabled, or the colour set
        // below has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }

    public static void setStatusBarMode(Activity activity, boolean bLightStatusBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android6.0以后可以对状态栏文字颜色和图标进行修改
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                // Only the light-status-bar bit is changed and all other visibility flags are
                // kept; for example vis 0 with true becomes just SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
                int vis = decorView.getSystemUiVisibility();
                if (bLightStatusBar) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }


    private void initView() {

        checkBox_check = (CheckBox) findViewById(R.id.checkBox_check);
        checkBox_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("xxx", "isChecked->" + isChecked);
                // The box starts unchecked, so isAgree starts false to match it.
                isAgree = isChecked;
            }
        });
        btn_getsms = findViewById(R.id.btn_getsms);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_title.setText(R.string.user_regiter);
        tv_right = findViewById(R.id.tv_right);
        tv_right.setVisibility(View.GONE);
        tv_protocol = findViewById(R.id.tv_protocol);
        tv_protocol.setOnClickListener(this);
        tv_protocol2 = findViewById(R.id.tv_protocol2);
        tv_protocol2.setOnClickListener(this);
        rg_sexy = findViewById(R.id.rg_sexy);
        rb_nan = findViewById(R.id.rb_nan);
        rb_nv = findViewById(R.id.rb_nv);
        et_nickname = findViewById(R.id.et_nickname);
        et_phone = findViewById(R.id.et_phone);
        et_password = findViewById(R.id.et_password);
        et_password_comfirm = findViewById(R.id.et_password_comfirm);
        et_sms = findViewById(R.id.et_sms);
        btn_register = findViewById(R.id.btn_register);
    }

    private void initListener() {
        rg_sexy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current checked id rather than the checkedId argument; any
                // other id leaves sexy as it was.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_nan:
                        sexy = 1;
                        break;
                    case R.id.rb_nv:
                        sexy = 2;
                        break;
                    default:
                        break;
                }

            }
        });
        btn_register.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        btn_getsms.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_getsms://获取短信验证码
                phone = et_phone.getText().toString().trim();//手机号
                // An empty number and one rejected by CommonUtil.isMobile give the same toast, and
                // no request is made in either case.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                } else {
                    if (CommonUtil.isMobile(phone)) {
                        // The dialog opened here is closed again in onSuccess or onFailure for the
                        // request.
                        DialogMaker.showProgressDialog(LoginSmsActivity.this, getString(R.string.text_load), false);
                        request(65);
                    } else {
                        Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_register://确认注册
                // The agreement is checked before any field is read, so an unchecked box blocks
                // the login even when every field is filled.
                if (isAgree == false) {
                    Toast.makeText(this, "请勾选并阅读理解平台用户协议和隐私协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                nickname = et_nickname.getText().toString().trim();//昵称
                // The typed nickname is overwritten by the app name here and later by the masked
                // phone, so the nickname that is sent never comes from et_nickname.
                nickname = getResources().getString(R.string.app_name);
                phone = et_phone.getText().toString().trim();//手机号
                password = et_password.getText().toString().trim();//密码
                password_comfirm = et_password_comfirm.getText().toString().trim();//确认密码
                // Both password values are replaced with empty strings, so the login always sends
                // an empty password.
                password = "";
                password_comfirm = "";
                sms = et_sms.getText().toString().trim();//短信验证码
                Log.e("xxx", "TextUtils.isEmpty(phone)==>" + TextUtils.isEmpty(phone));
                // Checks run in order and only the first one that fails shows a toast; the
                // nickname check can fail only if the app name is empty.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(nickname)) {
                    Toast.makeText(this, R.string.nickname_limit, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(sms)) {
                    Toast.makeText(this, R.string.sms_limit, Toast.LENGTH_SHORT).show();
                } else {
                    // The nickname sent with the login is the masked form of the phone number.
                    nickname = CommonUtil.phoneMobileMask(phone);
                    DialogMaker.showProgressDialog(LoginSmsActivity.this, getString(R.string.text_load), false);
                    request(83);
                }
                break;
            case R.id.iv_left://返回
                finish();
                break;
            case R.id.tv_protocol:
                ProgressWebActivity.start(this, getString(R.string.auth_intro), ZZApplication.YhXieYi);
                break;
            case R.id.tv_protocol2:
                ProgressWebActivity.start(this, getString(R.string.private_intro), ZZApplication.YsXieYi);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the code-button countdown together with the screen; the timer exists only after a
        // code reply succeeded.
        if (countDownTimerUtils != null) {
            countDownTimerUtils.cancel();
        }
    }


    // 在后台执行网络请求
    @Override
    public Object doInBackground(int id, String key) throws HttpException {
        // Ids match those passed to request in onClick; any other id returns null, which onSuccess
        // ignores.
        switch (id) {
            case 65:// 获取短信验证码
                return action.sendSms(phone, 2);
            case 83:// 短信登录
                // Uses the fields set by the last click and by the code reply: phone, the empty
                // password, the masked nickname, the code and smsNo.
                return action.smsLogin(phone, password, nickname, sms, smsNo, String.valueOf(sexy), ZZApplication.platSign, versionName);
            default:
                break;
        }
        return null;
    }

    // 请求成功时回调，id与doInBackground一致
    @Override
    public void onSuccess(int id, Object obj) {
        DialogMaker.dismissProgressDialog();
        // A null result only closes the dialog and shows nothing.
        if (obj != null) {
            switch (id) {
                case 65://获取短信验证码
                    String smsResponse = (String) obj;
                    try {
                        JSONObject json = new JSONObject(smsResponse);
                        String code = json.getString("code");
                        // Only the code "200" counts as success; any other code shows the server's
                        // "message" text.
                        if (code.equals("200")) {
                            String data = json.getString("data");
                            smsNo = data;
                            // Counts down 120000 ms in 1000 ms steps, so the code button runs for
                            // 120 one-second ticks.
                            countDownTimerUtils = new CountDownTimerUtils(btn_getsms, 120000, 1000);
                            countDownTimerUtils.start();
                            Toast.makeText(LoginSmsActivity.this, getString(R.string.sms_ok), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginSmsActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Bad JSON, or a missing "code", "data" or "message" key, ends here with a
                        // generic failure toast and no countdown.
                        e.printStackTrace();
                        Toast.makeText(LoginSmsActivity.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 83://短信登录
                    String loginResponse = (String) obj;
                    try {
                        JSONObject json = new JSONObject(loginResponse);
                        String code = json.getString("code");
                        if (code.equals("200")) {
                            // "data" must be an object holding "token" and "userInfo"; if either
                            // is missing, a JSONException skips every save below and the catch
                            // shows the failure toast.
                            JSONObject jsonData = json.getJSONObject("data");
                            String tokenid = jsonData.getString("token");
                            JSONObject jsonuserInfo = jsonData.getJSONObject("userInfo");
                            // optString returns an empty string for an absent key, so missing
                            // profile fields are saved as empty strings rather than failing the
                            // login.
                            String userCode = jsonuserInfo.optString("userCode");
                            String userPhone = jsonuserInfo.optString("userPhone");
                            String userName = jsonuserInfo.optString("userName");
                            String userUrl = jsonuserInfo.optString("userUrl");
                            String vipState = jsonuserInfo.optString("vipState");
                            String vipTime = jsonuserInfo.optString("vipTime");
                            String vipDay = jsonuserInfo.optString("vipDay");
                            String gender = jsonuserInfo.optString("gender");
                            String birthDay = jsonuserInfo.optString("birthDay");
                            // The token is written first, under the key "tokenid", together with
                            // each profile field under its own JSON name.
                            sps.setPreferenceValue("tokenid", tokenid);
                            sps.setPreferenceValue("userCode", userCode);
                            sps.setPreferenceValue("userPhone", userPhone);
                            sps.setPreferenceValue("userName", userName);
                            sps.setPreferenceValue("userUrl", userUrl);
                            sps.setPreferenceValue("vipState", vipState);
                            sps.setPreferenceValue("vipTime", vipTime);
                            sps.setPreferenceValue("vipDay", vipDay);
                            sps.setPreferenceValue("gender", gender);
                            sps.setPreferenceValue("birthDay", birthDay);
                            // The toast uses this activity as its context and still shows after
                            // finish, since finish only schedules the close.
                            finish();
                            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginSmsActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(LoginSmsActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                default:
                    break;
            }
        }

    }

    // 实现doInBackground后，有异常回调到onFailure
    @Override
    public void onFailure(int id, int state, Object obj) {
        // Only the dialog is closed: no message is shown, no countdown starts and smsNo keeps its
        // old value, so the user can press the button again.
        DialogMaker.dismissProgressDialog();
    }

}
