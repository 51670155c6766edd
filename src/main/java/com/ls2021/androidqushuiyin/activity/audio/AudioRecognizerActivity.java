/*
 * Speech-to-text screen: a tap on the microphone or the speaking area checks for a stored login,
 * then checks VIP status when ads are on, then asks for the record-audio permission, and only then
 * starts iFlytek dictation. Sentence-ending results from dictation are appended to the editable
 * text box. The copy button puts that trimmed text on the system clipboard, and either back
 * control closes the screen. Every gate check reads the SharedPreferencesSettings instance created
 * in onCreate, so onCreate must run before any click is handled.
 */
package com.ls2021.androidqushuiyin.activity.audio;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.SpeechUtility;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.BaseAppCompatActivity;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.util.PreventDoubleClickUtil;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.SpeechUtil;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.util.List;

public class AudioRecognizerActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private SharedPreferencesSettings sps;
    private RelativeLayout rl_left_back;
    private ImageView iv_left;
    private TextView tv_base_title;
    private ImageView iv_listener;
    private EditText tv_txt;
    private Button btn_copy;
    private View cl_say;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recognizer);
        ZZApplication.getInstance().addActivity(AudioRecognizerActivity.this);
        StatusBarCompat.setStatusBarColor(AudioRecognizerActivity.this, getResources()
                .getColor(R.color.de_title_bg));
        sps = new SharedPreferencesSettings(this);
        rl_left_back = findViewById(R.id.rl_left_back);
        iv_left = findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        rl_left_back.setOnClickListener(this);
        iv_listener = findViewById(R.id.iv_listener);
        iv_listener.setOnClickListener(this);
        cl_say = findViewById(R.id.cl_say);
        cl_say.setOnClickListener(this);
        tv_txt = findViewById(R.id.tv_txt);
        btn_copy = findViewById(R.id.btn_copy);
        btn_copy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_copy:
                // When noDoubleClick returns false the tap does nothing, so no copy and no toast
                // happen.
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    String text = tv_txt.getText().toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        text = "";
                    }
                    // Text made only of whitespace trims to empty, which shows the 'content to
                    // copy is empty' toast and leaves the clipboard alone.
                    if (TextUtils.isEmpty(text)) {
                        Toast.makeText(this, "可复制的内容为空", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // 将文本内容放到系统剪贴板里
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Label", text));
                    Toast.makeText(this, "复制成功", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.iv_listener:
            case R.id.cl_say:
                // Both a token and a phone number must be stored. If either is empty the login
                // screen opens and dictation does not start.
                String token = sps.getPreferenceValue("tokenid", "");
                String userPhone = sps.getPreferenceValue("userPhone", "");
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userPhone)) {
                    startActivity(new Intent(AudioRecognizerActivity.this, LoginMainActivity.class));
                    return;
                }
                doCheckVip();
                break;
            default:
                break;
        }
    }

    /**
     * The VIP check applies only while ZZApplication.isShowAd is true. In that case a non-VIP user
     * goes to the payment screen and no permission is requested; otherwise everyone goes straight
     * to the permission step.
     */
    public void doCheckVip() {
        if (ZZApplication.isShowAd) {
            if (!isVip()) {
                startActivity(new Intent(this, VipPayActivity.class));
                return;
            }
            doRequestPermission();
        } else {
            doRequestPermission();
        }

    }

    /**
     * A missing or empty vipState counts as "0". Any other stored value, for example "1", counts
     * as VIP.
     */
    public boolean isVip() {
        String vipState = sps.getPreferenceValue("vipState", "");
        if (TextUtils.isEmpty(vipState)) {
            vipState = "0";
        }
        return !"0".equals(vipState);
    }

    public void doRequestPermission() {
        // From API 23 the record permission is requested at runtime under request code 1001, with
        // an explanation dialog. A grant leads to doPassPermission, while a refusal only calls the
        // base handler, so nothing starts. Older versions grant the permission at install and go
        // straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build().setContext(AudioRecognizerActivity.this)//上下文
                    .mRequestCode(1001)//请求码
                    .mPerms(Manifest.permission.RECORD_AUDIO)//申请的权限
                    .setAutoOpenAppDetails(true)
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.语音听写时，需要采集您说的内容，识别成文字,需要使用录音权限;\n2.拒绝或关闭权限,将会影响功能的正常使用"))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> pastPerms) {
                            super.onPermissionsDismiss(requestCode, pastPerms);
                        }
                    }).requestPermission();
        } else {
            doPassPermission();
        }
    }

    /**
     * Each call first initialises the iFlytek SDK and SpeechUtil and then starts a new dictation
     * session.
     */
    public void doPassPermission() {
        // 直接使用SpeechUtility.createUtility(context, appid)接口
        SpeechUtility.createUtility(this, "appid=" + "YOUR_IFLYTEK_APPID");
        SpeechUtil.init(this);
        SpeechUtil.startDictation((String text) -> {
            if (text.isEmpty()) {
                return;
            }
            // Only pieces containing a full-width period, question mark or exclamation mark are
            // kept. For example, "你好。" is appended to the current trimmed text, while a piece
            // without such a mark is dropped.
            if (text.contains("。") || text.contains("？") || text.contains("！")) {
                String txt = tv_txt.getText().toString().trim();
                if (TextUtils.isEmpty(txt)) {
                    txt = "";
                }
                txt += text;
                tv_txt.setText(txt);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded to EasyPermissionHelper so the request started in doRequestPermission can
        // receive its grant result.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the helper sees the return from the app settings screen that
        // setAutoOpenAppDetails may open.
        EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
