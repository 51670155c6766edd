/*
 * Settings screen that opens the agreement, privacy and ICP pages in ProgressWebActivity and
 * offers password change and account removal. Login state is judged on each click from the stored
 * tokenid and userPhone values. Account removal goes through a confirmation dialog, which copies
 * the phone number into a field and calls request(84). doInBackground then calls
 * action.removeAccount, and on code "200" onSuccess empties the stored user values, calls
 * finishAll and opens the login screen.
 */
package com.ls2021.androidqushuiyin.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;

import org.json.JSONObject;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back;
    private TextView tv_agreement, tv_private, tv_icp, tv_change_password, tv_delete_account;
    private SharedPreferencesSettings sps;
    /**
     * Phone number sent by the removal request; it is set just before request(84).
     */
    private String userPhone;

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an instance already in the task and clears the activities
     * above it, instead of stacking a new copy.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ZZApplication.getInstance().addActivity(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.main_bg));
        StatusBarCompat.changeToLightStatusBar(this);
        sps = new SharedPreferencesSettings(this);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_agreement = (TextView) findViewById(R.id.tv_agreement);
        tv_agreement.setOnClickListener(this);
        tv_private = (TextView) findViewById(R.id.tv_private_setting);
        tv_private.setOnClickListener(this);
        tv_change_password = (TextView) findViewById(R.id.tv_change_password);
        tv_change_password.setOnClickListener(this);
        tv_delete_account = (TextView) findViewById(R.id.tv_delete_account);
        tv_delete_account.setOnClickListener(this);
        tv_icp = (TextView) findViewById(R.id.tv_icp);
        tv_icp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both values are reread on every click, so a login or logout made elsewhere is seen here.
        // An empty value in either counts as logged out.
        String userToken = sps.getPreferenceValue("tokenid", "");
        String userPhone = sps.getPreferenceValue("userPhone", "");
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_change_password:
                // A logged-out user is sent to the login screen instead of the password screen.
                if (TextUtils.isEmpty(userToken) || TextUtils.isEmpty(userPhone)) {
                    startActivity(new Intent(this, LoginMainActivity.class));
                } else {
                    startActivity(new Intent(this, PasswordChangeActivity.class));
                }
                break;
            case R.id.tv_delete_account:
                if (TextUtils.isEmpty(userToken) || TextUtils.isEmpty(userPhone)) {
                    Toast.makeText(this, "您还没有登录，请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("注销账号的行为是不可逆的行为，一旦您注销账号，我们将停止为您提供相关服务，并依照您的要求删除有关您账号的一切信息或对相关信息进行匿名化处理，但法律法规另有规定的除外。是否在线注销账号？");
                    // The positive button carries the cancel label and only closes the dialog; the
                    // negative button starts the removal.
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setNegativeButton("立即注销", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Copied into the field because doInBackground reads the field, not
                            // the local userPhone of onClick.
                            SettingActivity.this.userPhone = sps.getPreferenceValue("userPhone", "");
                            // Not cancelable, so the dialog stays until onSuccess or onFailure
                            // dismisses it.
                            DialogMaker.showProgressDialog(SettingActivity.this, getString(R.string.text_load), false);
                            request(84);
                        }
                    });
                    builder.show();

                }
                break;
            case R.id.tv_icp:
                ProgressWebActivity.start(this, "ICP备案查询", "https://beian.miit.gov.cn");
                break;
            case R.id.tv_agreement:
                ProgressWebActivity.start(this, getString(R.string.auth_intro), ZZApplication.YhXieYi);
                break;
            case R.id.tv_private_setting:
                ProgressWebActivity.start(this, getString(R.string.private_intro), ZZApplication.YsXieYi);
                break;
        }
    }

    /**
     * Single-button notice whose button only closes the dialog.
     */
    private void showTipsDialog(String msg) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public Object doInBackground(int what, String method) throws HttpException {
        switch (what) {
            case 84:
                // Uses the userPhone field set in the dialog handler.
                return action.removeAccount(userPhone);
        }
        return null;
    }

    @Override
    public void onSuccess(int what, Object result) {
        DialogMaker.dismissProgressDialog();
        if (null != result) {
            String json = (String) result;
            switch (what) {
                case 84:
                    try {
                        JSONObject object = new JSONObject(json);
                        // getString throws when code is absent; the catch only prints the error,
                        // so no toast appears in that case.
                        String code = object.getString("code");
                        if (code.equals("200")) {
                            // Each stored user value is set to an empty string, which the checks
                            // in onClick treat as logged out.
                            sps.setPreferenceValue("tokenid", "");
                            sps.setPreferenceValue("userCode", "");
                            sps.setPreferenceValue("userPhone", "");
                            sps.setPreferenceValue("userName", "");
                            sps.setPreferenceValue("userUrl", "");
                            sps.setPreferenceValue("vipState", "");
                            sps.setPreferenceValue("vipTime", "");
                            sps.setPreferenceValue("gender", "");
                            sps.setPreferenceValue("birthDay", "");
                            Toast.makeText(this, "您的账号已注销成功", Toast.LENGTH_SHORT).show();
                            // Calls finishAll on the application, which holds the activities
                            // registered through addActivity. It then opens the login screen and
                            // finishes this one.
                            ZZApplication.getInstance().finishAll();
                            Intent pushIntent = new Intent(this, LoginMainActivity.class);
                            startActivity(pushIntent);
                            finish();
                        } else {
                            Toast.makeText(this, "注销账号时碰到问题，您可以通过联系客服进行注销", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    @Override
    public void onFailure(int what, int state, Object result) {
        // Only closes the progress dialog; no message is shown on failure.
        DialogMaker.dismissProgressDialog();
    }

}
