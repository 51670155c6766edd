/*
 * Entry screen for image watermark removal. A tap on the tip area, or selectVideo from the layout,
 * first checks the stored tokenid and userPhone and opens the login screen if either is empty.
 * Otherwise it asks for storage permission through EasyPermission (API 23+) and then opens a
 * Matisse picker limited to one image. The picked image's path is forwarded to PicEraseAct as the
 * "picPath" extra. Permission results must flow through onRequestPermissionsResult and, for code
 * 1001, onActivityResult into EasyPermissionHelper, so that the mResult callback can fire.
 */
package com.ls2021.androidqushuiyin.activity.image;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.video.UriUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.util.List;

/**
 * 图片去水印
 */
public class PicEraseBeforeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code shared by the Matisse picker in doPassPermission and the check in
     * onActivityResult. Both must use the same value, or the picked image is never handled.
     */
    private final int REQUEST_PICK_IMAGE = 10;
    private Button selectVideo;
    private String picPath = "";
    private String resultVideoPath = "";
    private Handler handler = new Handler();
    private ProgressDialog mProgressDialog;

    /**
     * Preference store read for the login credentials, tokenid and userPhone, before any picker is
     * shown.
     */
    private SharedPreferencesSettings sps;

    private RelativeLayout rl_left_back;
    private ImageView imageView;
    private RelativeLayout rl_tip_select_video;//选择图片上传

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_erase_before);
        ZZApplication.getInstance().addActivity(this);

        sps = new SharedPreferencesSettings(this);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));

        selectVideo = findViewById(R.id.selectVideo);
        imageView = findViewById(R.id.imageView);
        rl_left_back = findViewById(R.id.rl_left_back);
        rl_left_back.setOnClickListener(this);
        rl_tip_select_video = findViewById(R.id.rl_tip_select_video);
        rl_tip_select_video.setOnClickListener(this);
    }

    /**
     * Runs the same login gate as the rl_tip_select_video branch in onClick. An empty string is
     * the default when a key is absent, so a missing value counts as logged out.
     */
    public void selectVideo(View view) {
        //判断是否登录
        String str_tokenid = sps.getPreferenceValue("tokenid", "");
        String str_userPhone = sps.getPreferenceValue("userPhone", "");
        if (TextUtils.isEmpty(str_tokenid) || TextUtils.isEmpty(str_userPhone)) {
            Intent i_login = new Intent(PicEraseBeforeActivity.this, LoginMainActivity.class);
            startActivity(i_login);
        } else {
            doRequestPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code set in doRequestPermission. Only those results are handed to
        // EasyPermissionHelper, and the picker result is checked separately below.
        if (requestCode == 1001) {
            //属于权限申请结果回调
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        //页面结果回调
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // A cancelled or empty result brings no data, and nothing is opened then.
            if (data != null) {
                List<Uri> result = Matisse.obtainResult(data);
                // Only the first URI is used. maxSelectable(1) in doPassPermission limits the
                // picker to one item.
                picPath = UriUtils.getPath(this, result.get(0));
                Intent i_picErase = new Intent(PicEraseBeforeActivity.this, PicEraseAct.class);
                i_picErase.putExtra("picPath", picPath);
                startActivity(i_picErase);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back: {
                finish();
                break;
            }
            case R.id.rl_tip_select_video: {
                //判断是否登录
                String str_tokenid = sps.getPreferenceValue("tokenid", "");
                String str_userPhone = sps.getPreferenceValue("userPhone", "");
                // Both values must be non-empty to count as logged in. For example, a stored token
                // with a blank phone still sends the user to LoginMainActivity.
                if (TextUtils.isEmpty(str_tokenid) || TextUtils.isEmpty(str_userPhone)) {
                    Intent i_login = new Intent(PicEraseBeforeActivity.this, LoginMainActivity.class);
                    startActivity(i_login);
                } else {
                    doRequestPermission();
                }
                break;
            }

            default:
                break;
        }
    }

    //申请图片选择权限
    public void doRequestPermission() {
//申请动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request code 1001 here must match the check in onActivityResult. The prompt
            // explains the storage use before asking, and setAutoOpenAppDetails lets the library
            // send the user to the app's settings.
            EasyPermission.build()//调用工具类
                    .setContext(PicEraseBeforeActivity.this)//关键，上下文为调用点
                    .mRequestCode(1001)//自定义请求码，必须有
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)//要操作的权限
                    .setAutoOpenAppDetails(true)//自动打开应用设置
                    .mAlertInfo(new PermissionAlertInfo(
                            "权限使用说明",
                            "1.选择共享存储空间的图片文件,进行图片处理时,需要使用存储权限;" +
                                    "\n2.拒绝或关闭权限,将会影响功能的正常使用"
                    ))//开启提示弹窗
                    .mResult(new EasyPermissionResult() {//结果回调
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> rejectPermission) {
                            // A denial does nothing further here, so the picker simply never
                            // opens.
                            super.onPermissionsDismiss(requestCode, rejectPermission);
                        }
                    })
                    .requestPermission();//开始请求
        } else {
            // Below API 23, storage permissions are granted at install time, so the picker opens
            // directly.
            doPassPermission();
        }
    }

    //权限-通过
    public void doPassPermission() {
        // Opens the picker for images only, one at a time, in portrait. Camera capture uses the
        // FileProvider authority built from the package name plus ".provider". The selection
        // returns to onActivityResult under REQUEST_PICK_IMAGE, and the two listeners only log.
        Matisse.from(PicEraseBeforeActivity.this)
                .choose(MimeType.ofImage(), false)
                .countable(true)
                .captureStrategy(new CaptureStrategy(true, getPackageName() + ".provider"))
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .setOnSelectedListener((uriList, pathList) -> {
                    Log.e("onSelected", "onSelected: pathList=" + pathList);
                })
                .showSingleMediaType(true)
                .originalEnable(false)
                .maxOriginalSize(10)
                .autoHideToolbarOnSingleTap(true)
                .setOnCheckedListener(isChecked -> {
                    Log.e("isChecked", "onCheck: isChecked=" + isChecked);
                })
                .forResult(REQUEST_PICK_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissionHelper match the result to the pending request and call
        // its onPermissionsAccess or onPermissionsDismiss.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, PicEraseBeforeActivity.this);
    }
}
