/*
 * Launch screen that gates startup on privacy consent, fetches a remote ad switch and then opens
 * NewMainActivity. onCreate checks a stored consent flag: without it a modal consent dialog is
 * shown, and only after agreement is the SDK initialised and request code 8 issued; with it, both
 * happen at once. The work for that code is the getAppAd call in doInBackground, and its outcome
 * arrives in onSuccess or onFailure. These either parse the switch and call start, or reveal the
 * hint text and retry button. The retry button repeats the same consent-or-request branch, and
 * start sets ZZApplication.isShowAd before moving to the main screen and finishing this activity.
 */
package com.ls2021.androidqushuiyin.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.ScreenUtil;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements OnClickListener {

    private TextView tv_hint;
    private Button btn_refresh;
    private SharedPreferencesSettings sps;

    /**
     * Starts a fresh splash with SINGLE_TOP and CLEAR_TOP, then calls the application's finishAll;
     * startActivity returns before the new instance runs onCreate, where it registers itself
     * through addActivity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ZZApplication.getInstance().finishAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spalash);
        ZZApplication.getInstance().addActivity(this);
        this.sps = new SharedPreferencesSettings(this);
        tv_hint = findViewById(R.id.tv_hint);
        // The hint and retry button stay hidden until a request fails or returns unusable data.
        tv_hint.setVisibility(View.GONE);
        btn_refresh = findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(this);
        btn_refresh.setVisibility(View.GONE);
        // The consent flag defaults to false, so a first launch or cleared preferences always
        // lands in the dialog, and the SDK is not initialised before consent.
        if (!sps.getPreferenceValue("IS_AGREE_PRIVACY_PROTOCOL", false)) {
            showPrivacyProtocolDialog();
        } else {
            ZZApplication.getInstance().initSDK();
            request(8);
        }
    }

    /**
     * finish removes the splash from the back stack, so Back from the main screen does not return
     * here.
     */
    public void startJumpActivity() {
        startActivity(new Intent(this, NewMainActivity.class));
        finish();
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case 8:
                return action.getAppAd();
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        if (result == null) {
            tv_hint.setVisibility(View.VISIBLE);
            btn_refresh.setVisibility(View.VISIBLE);
            return;
        }
        switch (requestCode) {
            case 8:
                try {
                    String json = (String) result;
                    JSONObject obj = new JSONObject(json);
                    if (obj.getInt("code") == 200) {
                        JSONArray array = obj.getJSONArray("data");
                        if (array.length() > 0) {
                            JSONObject dataObj = array.getJSONObject(0);
                            String switchStatus = dataObj.getString("switchStatus");//0 关闭广告, 1 打开广告
                            // switchUrl is optional; if it is absent, empty or the text null in
                            // any letter case, it becomes an empty string, which later fails to
                            // parse in start.
                            String url = "";
                            if (dataObj.has("switchUrl")) {
                                url = dataObj.getString("switchUrl");
                                if (TextUtils.isEmpty(url) || "null".equals(url.toLowerCase())) {
                                    url = "";
                                }
                            }
                            // switchRemark falls back to "1" under the same rules and is saved to
                            // preferences whatever switchStatus is.
                            String switchRemark = "1";
                            if (dataObj.has("switchRemark")) {
                                switchRemark = dataObj.getString("switchRemark");
                                if (TextUtils.isEmpty(switchRemark) || "null".equals(switchRemark.toLowerCase())) {
                                    switchRemark = "1";
                                }
                            }
                            sps.setPreferenceValue("switchRemark", switchRemark);
                            // Any switchStatus other than exactly "1", including "0", turns ads
                            // off.
                            if ("1".equals(switchStatus)) {
                                this.start(true, url);
                            } else {
                                this.start(false, url);
                            }
                        } else {
                            tv_hint.setVisibility(View.VISIBLE);
                            btn_refresh.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tv_hint.setVisibility(View.VISIBLE);
                        btn_refresh.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    tv_hint.setVisibility(View.VISIBLE);
                    btn_refresh.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        tv_hint.setVisibility(View.VISIBLE);
        btn_refresh.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the retry views and passes an empty URL, which keeps the version sentinel, so the flag
     * equals isShowAd unless the version code is 100000000.
     */
    public void start(boolean isShowAd) {
        tv_hint.setVisibility(View.GONE);
        btn_refresh.setVisibility(View.GONE);
        this.start(isShowAd, "");
    }

    public void start(boolean isShowAd, String versionOfURL) {
        // The URL field is used as a version code: when ads are on and it parses to this app's
        // versionCode, ads are switched off for this build. Example: switchUrl "42" with
        // versionCode 42 and status "1" sets isShowAd false, while with versionCode 43 it stays
        // true. An unparsable value keeps 100000000.
        int versionApp = getAppVersionCode(this);
        int adveds = 100000000;
        try {
            adveds = Integer.parseInt(versionOfURL);
        } catch (Exception e) {

        }
        if (isShowAd && adveds == versionApp) {
            ZZApplication.isShowAd = false;
        } else {
            ZZApplication.isShowAd = isShowAd;
        }
        startJumpActivity();
    }

    public int getAppVersionCode(Context context) {
        // Falls back to 1 and logs if the package lookup throws.
        int versionCode = 1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

    /**
     * Kept so that a second call while the dialog is showing returns early instead of stacking
     * another dialog.
     */
    private Dialog mDialog;

    public void showPrivacyProtocolDialog() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                return;
            }
            mDialog = new Dialog(this, R.style.dialog_default_style);
            View view = LayoutInflater.from(this).inflate(
                    R.layout.customview_privacy_protocol, null);
            mDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(this.getResources().getColor(R.color.transparent)));
            mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(view);
            mDialog.getWindow().setWindowAnimations(R.style.AppBaseTheme);
            WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The dialog cannot be closed by Back or an outside touch, so the user must press
            // agree or decline.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            LinearLayout ll_layout = (LinearLayout) mDialog
                    .findViewById(R.id.ll_layout);
            ViewGroup.LayoutParams params = ll_layout.getLayoutParams();
            ScreenUtil.init(this);
            params.width = ScreenUtil.getDialogWidth();
            ll_layout.setLayoutParams(params);
            TextView content = mDialog.findViewById(R.id.content);
            // Two extra leading characters are painted transparent by the span over range 0 to 2,
            // so they take up width and indent the first line without being visible.
            SpannableStringBuilder builder = new SpannableStringBuilder("缩进" + getText(R.string.privacy_protocol_content));
            ForegroundColorSpan transparentSpan = new ForegroundColorSpan(Color.TRANSPARENT);
            builder.setSpan(transparentSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            content.setText(builder);
            // ScrollingMovementMethod lets the long protocol text scroll inside its TextView.
            content.setMovementMethod(ScrollingMovementMethod.getInstance());
            TextView content1 = mDialog.findViewById(R.id.privacy_protocol_content1);
            content1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // Each underlined link opens ProgressWebActivity with its matching title string and a
            // ZZApplication constant, leaving the dialog in place.
            content1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressWebActivity.start(SplashActivity.this, getString(R.string.privacy_protocol_content1), ZZApplication.YhXieYi);
                }
            });
            TextView content2 = mDialog.findViewById(R.id.privacy_protocol_content2);
            content2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            content2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressWebActivity.start(SplashActivity.this, getString(R.string.privacy_protocol_content2), ZZApplication.YsXieYi);
                }
            });
            TextView btn_yes = ((TextView) mDialog.findViewById(R.id.yes));
            btn_yes.setText(getString(R.string.privacy_protocol_agree));
            mDialog.findViewById(R.id.yes).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agreement is saved first so a later launch or retry skips the dialog; SDK
                    // init and the request then follow the same order as in onCreate.
                    sps.setPreferenceValue("IS_AGREE_PRIVACY_PROTOCOL", true);
                    ZZApplication.getInstance().initSDK();
                    request(8);
                    mDialog.dismiss();
                }
            });
            mDialog.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
            TextView btn_cancel = ((TextView) mDialog.findViewById(R.id.cancel));
            btn_cancel.setText(getString(R.string.privacy_protocol_unagree));
            mDialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining saves nothing and closes the splash, so the dialog appears again
                    // on the next launch.
                    mDialog.dismiss();
                    finish();
                }
            });
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_refresh:
                if (!sps.getPreferenceValue("IS_AGREE_PRIVACY_PROTOCOL", false)) {
                    showPrivacyProtocolDialog();
                } else {
                    ZZApplication.getInstance().initSDK();
                    request(8);
                }
                break;
        }
    }
}
