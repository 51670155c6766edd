/*
 * Lets the user set or change a password by typing it twice. The inputs are checked locally before
 * anything is sent. Request code 68 ties request, doInBackground and onSuccess together: the
 * background step sends the password through action.updatePwd. The JSON reply either finishes the
 * screen on code "200" or shows the server's message.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;

import org.json.JSONObject;

public class PasswordChangeActivity extends BaseActivity implements View.OnClickListener{
    private ImageView iv_left;
    private TextView tv_right,tv_base_title;
    private EditText et_password,et_password_new;
    private Button btn_password_forget;

    private String password,password_new;

    private SharedPreferencesSettings sps;

    /**
     * SINGLE_TOP with CLEAR_TOP reuses an instance on top of the task, and otherwise clears any
     * activities stacked above an existing one.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, PasswordChangeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forget);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        handleMaterialStatusBar();
        setStatusBarMode(this,true);
        initView();
        initListener();
    }

    /**
     * Gives the status bar an opaque white fill on API 21+; the translucent flag is cleared and
     * the bar-background flag added because setStatusBarColor has no effect without them.
     */
    private void handleMaterialStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }

    /**
     * With true, the light-status-bar flag makes the system icons dark, which keeps them visible
     * on the white bar; other visibility bits are kept by the bitwise update.
     */
    public static void setStatusBarMode(Activity activity, boolean lightStatusBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //android6.0以后可以对状态栏文字颜色和图标进行修改
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (lightStatusBar) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

    private void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.GONE);
        tv_base_title = (TextView) findViewById(R.id.tv_base_title);
        tv_base_title.setText("设置密码/修改密码");

        et_password = (EditText) findViewById(R.id.et_password);
        et_password_new = (EditText) findViewById(R.id.et_password_new);

        btn_password_forget = (Button) findViewById(R.id.btn_password_forget);

    }

    private boolean flag = false;
    private void initListener() {
        tv_right.setOnClickListener(this);
        btn_password_forget.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_password_forget:
                // Inputs are trimmed, so " abc " and "abc" count as the same password.
                password = et_password.getText().toString().trim();
                password_new = et_password_new.getText().toString().trim();
                if(TextUtils.isEmpty(password)){
                    Toast.makeText(this,R.string.password_limit,Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(password_new)){
                    Toast.makeText(this,R.string.password_again_limit,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The comparison is case-sensitive, so "Abc" and "abc" are rejected as a mismatch.
                if(!password.equals(password_new)){
                    Toast.makeText(this,R.string.double_password_limit,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress dialog shown here is dismissed in both onSuccess and onFailure.
                DialogMaker.showProgressDialog(this,getString(R.string.text_load),false);
                request(68);
                break;
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case 68:
                // Only the first field is sent; after validation it equals the second.
                return action.updatePwd(password);
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        DialogMaker.dismissProgressDialog();
        // A null result only dismisses the dialog and leaves the screen open.
        if (result != null) {
            switch (requestCode) {
                case 68:
                    try {
                        String responseStr = (String) result;
                        JSONObject json = new JSONObject(responseStr);
                        // org.json getString turns a numeric code into text as well, so 200 and
                        // "200" both match; a missing key throws and is caught below.
                        String status = json.getString("code");
                        if(status.equals("200")){
                            Toast.makeText(this,"设置密码/修改密码成功",Toast.LENGTH_SHORT).show();
                            finish();
                        }else {
                            Toast.makeText(this,json.getString("message"),Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Failure only dismisses the dialog, so the inputs stay and the user can submit again.
        DialogMaker.dismissProgressDialog();
    }
}
