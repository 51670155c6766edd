/*
 * Lets the user pick one photo from the gallery or camera, choose a background color, and send
 * both to WXAIPhotoAPI, then opens ImageResultActivity with the returned path. Tapping the preview
 * first checks storage permissions. The pass callback then starts ImageSelector with request code
 * 1. onActivityResult takes the first selected path and dealwithPhoto stores it in srcPath and
 * shows it. The radio group keeps colorId current, and the button reads srcPath, id and colorId
 * together inside a CallbackAsyncTask.
 */
package com.ls2021.androidqushuiyin.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.CallbackAsyncTask;
import com.ls2021.androidqushuiyin.util.PermissionsUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.WXAIPhotoAPI;

import java.io.File;
import java.util.ArrayList;

public class ImageDetailActivity extends Activity implements View.OnClickListener {
    ImageView iv_logo;
    Button btn_login;
    /**
     * Background color key sent with the upload; starts as "blue", the same value the
     * radioGroupButton0 choice sets, and is replaced whenever the radio selection changes.
     */
    String colorId = "blue";
    /**
     * Overwritten in onCreate by the launching Intent's "id" extra and passed unchanged as the
     * second argument of getIdPhotoMakeImageUrl.
     */
    String id = "1";
    /**
     * Path of the chosen photo, set only by dealwithPhoto; the upload button reads it, so a photo
     * has to be picked before uploading.
     */
    String srcPath;
    /**
     * Filled by the task with the value getIdPhotoMakeImageUrl returns, then handed to
     * ImageResultActivity as the "url" extra.
     */
    String targetPath = "";
    private SharedPreferencesSettings sps;

    private TextView tv_base_title;
    private ImageView iv_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(this);
        // getStringExtra returns null when the caller sent no "id" extra, and that null replaces
        // the "1" default.
        id = getIntent().getStringExtra("id");
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The id read from the group is the same one passed as checkedId; any id not
                // listed below leaves colorId as it was.
                int indexId = group.getCheckedRadioButtonId();
                switch (indexId) {
                    case R.id.radioGroupButton0:

                        colorId = "blue";
                        break;

                    case R.id.radioGroupButton1:

                        colorId = "red";
                        break;
                    case R.id.radioGroupButton2:

                        colorId = "white";
                        break;
                    case R.id.radioGroupButton3:

                        colorId = "blue_gradual";
                        break;
                    case R.id.radioGroupButton4:

                        colorId = "red_gradual";
                        break;
                    case R.id.radioGroupButton5:

                        colorId = "gray_gradual";
                        break;

                    default:
                        break;
                }
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_logo:
                String[] mPermissionList = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The picker opens only from passPermissons in permissionsResult, so it never
                // starts before both storage permissions are held.
                PermissionsUtils.getInstance().chekPermissions(this, mPermissionList, permissionsResult);
                break;
            case R.id.btn_login:
                if (srcPath == null) {
                    Toast.makeText(this, "请先选择图片", Toast.LENGTH_SHORT).show();
                    break;
                }

                final WXAIPhotoAPI api_test = new WXAIPhotoAPI();
                // Both File objects wrap the same srcPath, so the chosen photo is passed as the
                // API's input file and as its dstFile argument.
                final File imageFile = new File(srcPath);
                final File dstFile = new File(srcPath);

                // run makes the API call and OnPostExecute follows it, starting the result screen
                // and finishing this one so Back does not return here; a failed call leaves
                // targetPath empty and shows the error instead.
                new CallbackAsyncTask(ImageDetailActivity.this, true) {
                    String error;

                    @Override
                    public void run() {
                        try {
                            targetPath = api_test.getIdPhotoMakeImageUrl(imageFile, ImageDetailActivity.this.id, colorId, dstFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            error = e.getMessage();
                        }
                    }

                    @Override
                    public void OnPostExecute() {
                        if (TextUtils.isEmpty(targetPath)) {
                            Toast.makeText(ImageDetailActivity.this, "制作失败: " + error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(ImageDetailActivity.this, ImageResultActivity.class);
                        intent.putExtra("url", targetPath);
                        startActivity(intent);
                        finish();
                    }
                }.execute();

                break;
        }
    }

    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            // setSingle(true) limits the picker to one image despite the max count of 9; the
            // request code 1 given to start is the one onActivityResult checks.
            ImageSelector.builder()
                    .useCamera(true) // 设置是否使用拍照
                    .setSingle(true)  //设置是否单选
                    .onlyImage(true)
                    .isTagging(false)
                    .setMaxSelectCount(9) // 图片的最大选择数量
                    .setViewImage(true) //是否点击放大图片查看
                    .start(ImageDetailActivity.this, 1); // 打开相册
        }

        // Nothing happens when permission is refused, so the picker simply does not open.
        @Override
        public void forbitPermissons() {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionsUtils can decide between passPermissons and forbitPermissons
        // once the system permission dialog closes.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* 处理图片选择的结果 */
        if (requestCode == 1 && data != null) {
            // The picker returns its choices under "select_result"; with single selection only
            // index 0 is used, and a missing or empty list shows a cancel toast instead.
            ArrayList<String> images = data.getStringArrayListExtra("select_result");
            Boolean isCamera = data.getBooleanExtra("is_camera_image", false);
            if (images != null && images.size() > 0) {
                String path = images.get(0);
                dealwithPhoto(path);
            } else {
                Toast.makeText(this, "取消", Toast.LENGTH_SHORT).show();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void dealwithPhoto(String path) {
        // Storing the path here is what gives the upload button its input; Glide then loads the
        // file into the preview with a cross-fade.
        srcPath = path;
        Glide.with(this)
                .load(path)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv_logo);


    }

}
