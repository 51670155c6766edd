/*
 * Lets the user pick one image, sends it to the backend with a chosen language for text
 * recognition, and shows the result so it can be copied. Picking goes through Matisse.
 * onActivityResult turns the returned Uri into a file path, previews it with Glide and starts
 * recognition at once. recognize maps the radio choice to a language string, shows a blocking
 * dialog and issues ACTION_OCR. doInBackground uploads the file, and onSuccess or onFailure close
 * the dialog and report the outcome.
 */
package com.ls2021.androidqushuiyin.activity.image;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.BaseActivity;
import com.ls2021.androidqushuiyin.activity.video.UriUtils;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.Utils;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import org.json.JSONObject;

import java.io.File;

/**
 * 图片多语识字: 选一张图片, 上传到后台识别其中的文字, 显示并可复制
 */
public class ImageOcrActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Matisse result code, matched in onActivityResult. ACTION_OCR is the only code this screen
     * sends through request, which is why doInBackground does not switch on the code.
     */
    private static final int REQUEST_PICK_IMAGE = 12;
    private static final int ACTION_OCR = 1;

    private ImageView iv_image;
    private RadioGroup rg_language;
    private TextView tv_result;

    /**
     * imagePath is set only after a path resolves. language is set by recognize just before each
     * request and is then read on the worker thread.
     */
    private String imagePath;
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_ocr);
        ZZApplication.getInstance().addActivity(this);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(this);

        ((TextView) findViewById(R.id.tv_base_title)).setText("图片多语识字");
        findViewById(R.id.iv_left).setOnClickListener(this);
        iv_image = findViewById(R.id.iv_image);
        iv_image.setOnClickListener(this);
        rg_language = findViewById(R.id.rg_language);
        tv_result = findViewById(R.id.tv_result);
        findViewById(R.id.btn_ocr).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_image:
                Matisse.from(this)
                        .choose(MimeType.ofImage(), false)
                        .maxSelectable(1)
                        .forResult(REQUEST_PICK_IMAGE);
                break;
            case R.id.btn_ocr:
                recognize();
                break;
            case R.id.btn_copy:
                String text = tv_result.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    Utils.toast("没有可复制的文字");
                } else {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("识别结果", text));
                    Utils.toast("已复制到剪贴板");
                }
                break;
        }
    }

    private void recognize() {
        if (TextUtils.isEmpty(imagePath)) {
            Utils.toast("请先选择图片");
            return;
        }
        switch (rg_language.getCheckedRadioButtonId()) {
            case R.id.rb_chi:
                language = "chi_sim";
                break;
            case R.id.rb_eng:
                language = "eng";
                break;
            // When no radio button is checked, or an id not listed above is, the choice falls back
            // to the combined string chi_sim+eng.
            default:
                language = "chi_sim+eng";
                break;
        }
        DialogMaker.showProgressDialog(this, "识别中，请稍后...", false);
        request(ACTION_OCR);
    }

    @Override
    public Object doInBackground(int requestCode, String id) {
        return action.imageOcr(new File(imagePath), language);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        DialogMaker.dismissProgressDialog();
        try {
            // result is cast to String. A null or non-JSON reply throws and is caught below as a
            // recognition failure.
            JSONObject json = new JSONObject((String) result);
            if (json.getInt("code") != 200) {
                Utils.toast(json.optString("message", "识别失败"));
                return;
            }
            // optString returns an empty string when data is missing, so that case shows the
            // no-text toast instead of failing.
            String text = json.optString("data").trim();
            tv_result.setText(text);
            if (text.isEmpty()) {
                Utils.toast("没有识别到文字");
            }
        } catch (Exception e) {
            Utils.toast("识别失败");
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        DialogMaker.dismissProgressDialog();
        Utils.toast("识别失败，请检查网络后重试");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result other than OK, which leaves the previous image and
        // text as they were.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            String path = UriUtils.getPath(this, Matisse.obtainResult(data).get(0));
            if (TextUtils.isEmpty(path)) {
                Utils.toast("图片读取失败");
                return;
            }
            imagePath = path;
            // Clears the old text first, so the copy button cannot copy a result that belongs to
            // the previous image.
            tv_result.setText("");
            Glide.with(this).load(path).into(iv_image);
            recognize();
        }
    }
}
