/*
 * Runs user registration: it collects a phone number, a password entered twice and an SMS code,
 * validates them, and sends two requests identified by the numbers 65 and 67. onClick validates
 * the input, stores it in fields, shows a progress dialog and calls request with an id.
 * doInBackground switches on the same id to call the send-SMS or register action, and onSuccess or
 * onFailure then dismisses the dialog and handles the response for that id. Both actions are
 * blocked until the agreement checkbox is ticked. The SMS response supplies smsNo, which the later
 * register call sends, so smsNo stays null unless a code request succeeded first.
 */
package com.ls2021.androidqushuiyin.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Mirrors the agreement checkbox through its listener and gates both the SMS and register
     * buttons.
     */
    private boolean isAgree = false;
    private RadioGroup rg_sexy;
    private RadioButton rb_nan;
    private RadioButton rb_nv;
    private EditText et_nickname;
    private EditText et_phone;
    private EditText et_password;
    private EditText et_password_comfirm;
    private EditText et_sms;
    private Button btn_register;
    private ImageView iv_left;
    private TextView tv_protocol;
    private TextView tv_protocol2;
    private TextView tv_base_title;
    private TextView tv_right;
    private String sms;

    private String imgCode;
    private String phone;
    private String nickname;
    private String password;
    private String password_comfirm;
    /**
     * 1 for rb_nan and 2 for rb_nv. It stays 1 if the radio group never changes, and it is sent as
     * the string "1" or "2".
     */
    private int sexy=1;
    /**
     * Set only from the data field of a successful 65 response; null until then.
     */
    private String smsNo;
    private TextView btn_getsms;
    private CountDownTimerUtils countDownTimerUtils;
    private String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ZZApplication.getInstance().addActivity(this);
        handleMaterialStatusBar();
        setStatusBarMode(this, true);
        // If the version lookup throws, versionName stays null and is passed to register as null.
        try {
            versionName = CommonUtil.getVersionName(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        iv_left = findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        initView();
        initListener();
    }
    /**
     * 5.0以上设置白色状态栏
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleMaterialStatusBar() {
        // Below Lollipop nothing changes. From Lollipop on, translucency is cleared and the window
        // draws its own status bar background in white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }

    /**
     * 设置状态栏黑色文字、图标（6.0以上版本）
     */
    public static void setStatusBarMode(Activity activity, boolean statusBarFontIconDark) {
        // 6.0以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Applies only on Android M and above; on older versions the status bar icons keep
            // their default color.
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (statusBarFontIconDark) {
                    // OR sets only the light-status-bar bit and AND-NOT clears only that bit, so
                    // the other UI visibility flags are kept.
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

    private void initView() {
        checkBox_check = findViewById(R.id.checkBox_check);
        checkBox_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("xxx","isChecked->"+isChecked);
                isAgree=isChecked;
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
        et_password=findViewById(R.id.et_password);
        et_password_comfirm=findViewById(R.id.et_password_comfirm);
        et_sms = findViewById(R.id.et_sms);

        btn_register = findViewById(R.id.btn_register);
    }

    private void initListener() {
        rg_sexy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the two buttons leaves sexy unchanged.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_nan:
                        sexy=1;
                        break;
                    case R.id.rb_nv:
                        sexy=2;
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

    private CheckBox checkBox_check;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_getsms:
                // Without agreement, the agreement row shakes and a toast is shown; no request is
                // made.
                if (!isAgree) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shark);
                    findViewById(R.id.ll_yh_ys_root).startAnimation(animation);
                    Toast.makeText(this, "请勾选并阅读理解平台用户协议和隐私协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                phone = et_phone.getText().toString().trim();
                // An empty number and a number that fails isMobile both get the same toast and
                // stop here.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                    return;
                }else if (!CommonUtil.isMobile(phone)){
                    Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Non-cancelable progress dialog; it is dismissed in onSuccess or onFailure.
                DialogMaker.showProgressDialog(this, getString(R.string.text_load), false);
                request(65);
                break;
            case R.id.btn_register:
                if (!isAgree) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shark);
                    findViewById(R.id.ll_yh_ys_root).startAnimation(animation);
                    Toast.makeText(this, "请勾选并阅读理解平台用户协议和隐私协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                nickname = et_nickname.getText().toString().trim();
                // The typed nickname is replaced by the app name, so the empty-nickname check
                // below tests that string. The value actually sent is set again to the masked
                // phone once validation passes.
                nickname = getResources().getString(R.string.app_name);//默认昵称

                phone = et_phone.getText().toString().trim();
                password = et_password.getText().toString().trim();
                password_comfirm = et_password_comfirm.getText().toString().trim();
                sms = et_sms.getText().toString().trim();
               // Checks run in order: phone, nickname, password, confirmation, then match and SMS
               // code. The first failure shows its toast and returns, and passwords are compared
               // after trimming.
               if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, R.string.please_input_phone_limit_pwd, Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(nickname)) {
                    Toast.makeText(this, R.string.nickname_limit,Toast.LENGTH_SHORT).show();
                    return;
               }else if (TextUtils.isEmpty(password)) {
                   Toast.makeText(this, R.string.password_limit,Toast.LENGTH_SHORT).show();
                   return;
               }else if (TextUtils.isEmpty(password_comfirm)) {
                   Toast.makeText(this, R.string.password_again_limit,Toast.LENGTH_SHORT).show();
                   return;
               }else if (!password.equals(password_comfirm)) {
                   Toast.makeText(this, R.string.double_password_limit,Toast.LENGTH_SHORT).show();
                   return;
               }else if (TextUtils.isEmpty(sms)) {
                    Toast.makeText(this, R.string.sms_limit,Toast.LENGTH_SHORT).show();
                    return;
            }
                // The registered nickname is the masked form of the phone number.
                nickname = CommonUtil.phoneMobileMask(phone);//用掩码后的手机号作昵称
                DialogMaker.showProgressDialog(this, getString(R.string.text_load), false);
                request(67);
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_protocol2:
                // Both agreement links open the same web screen, each with its own title and URL.
                ProgressWebActivity.start(this,getString(R.string.private_intro),  ZZApplication.YsXieYi);
                break;
            case R.id.tv_protocol:
                ProgressWebActivity.start(this, getString(R.string.auth_intro), ZZApplication.YhXieYi);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it no longer updates btn_getsms after the activity is destroyed.
        if (countDownTimerUtils != null) {
            countDownTimerUtils.cancel();
        }
    }

    @Override
    public Object doInBackground(int id, String from) throws HttpException {
        // Returns the raw response for the id; an unknown id returns null, which onSuccess
        // ignores.
        switch (id) {
            case 65:
                // The second argument 2 is passed as given to the SMS action.
                return action.sendSms(phone,2);
            case 67:
                // sexy+"" converts the int to "1" or "2"; smsNo comes from the earlier SMS
                // response.
                return action.register( phone, password, nickname, sms,smsNo,sexy+"", ZZApplication.platSign, versionName);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onSuccess(int id, Object result) {
        DialogMaker.dismissProgressDialog();
        // A null result only dismisses the dialog, with no message shown.
        if (result == null) {
            return;
        }
        switch (id) {
            case 65:
                try {
                    String callback = (String) result;
                    JSONObject json = new JSONObject(callback);
                    // "code" is compared as a string. On "200", the data field becomes smsNo and a
                    // 120 * 1000 = 120000 ms countdown starts on btn_getsms with 1000 ms ticks, so
                    // it counts down 120 seconds.
                    if (json.getString("code").equals("200")) {
                         smsNo = json.getString("data");//短信标识号,验证时需要
                        //验证码变为倒计时
                        countDownTimerUtils = new CountDownTimerUtils(btn_getsms, 120 * 1000L, 1000L);
                        countDownTimerUtils.start();
                        Toast.makeText(this, getString(R.string.sms_ok), Toast.LENGTH_SHORT).show();
                    } else {
                        // A non-200 code shows the server's message. A cast or JSON error falls to
                        // the catch and shows a generic send-failure toast.
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "验证码发送失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case 67: {
                try {
                    String callback = (String) result;
                    JSONObject json = new JSONObject(callback);
                    // Only a "200" code closes the screen; any other code keeps the form open and
                    // shows the server message.
                    if (json.getString("code").equals("200")) {
                        Toast.makeText(this, getString(R.string.register_ok), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "注册失败", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int id, int state, Object result) {
        DialogMaker.dismissProgressDialog();
    }
}
