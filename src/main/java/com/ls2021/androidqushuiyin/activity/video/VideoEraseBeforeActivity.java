/*
 * Start screen for video erasing. It puts video picking behind a stored login, asks for storage
 * permission, opens the Matisse picker and passes the picked path to VideoEraseActivity. The login
 * check reads tokenid and userPhone from SharedPreferencesSettings and opens LoginMainActivity
 * when either is empty. Picking runs doRequestPermission → doPassPermission → onActivityResult,
 * and request codes 1001 and REQUEST_VIDEO_CODE link the steps. A second entry, tv_right, leads to
 * PicEraseBeforeActivity behind a double-click guard, the login check and, when ads are on, a VIP
 * check.
 */
package com.ls2021.androidqushuiyin.activity.video;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.activity.image.PicEraseBeforeActivity;
import com.ls2021.androidqushuiyin.util.PreventDoubleClickUtil;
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

public class VideoEraseBeforeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Code passed to forResult in doPassPermission and checked in onActivityResult.
     */
    private final int REQUEST_VIDEO_CODE = 10;
    private String videoPath = "";
    private String resultVideoPath = "";
    private ImageView imageView;
    private Handler handler = new Handler();
    private Button selectVideo;
    private RelativeLayout rl_tip_select_video,rl_left_back;
    private TextView tv_right;
    private ProgressDialog mProgressDialog;//弹出框
    /**
     * Source of the login values tokenid and userPhone, and of vipState.
     */
    private SharedPreferencesSettings sps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_erase_before);
        ZZApplication.getInstance().addActivity(VideoEraseBeforeActivity.this);
        sps = new SharedPreferencesSettings(VideoEraseBeforeActivity.this);
        // 沉浸状态栏
        StatusBarCompat.setStatusBarColor(VideoEraseBeforeActivity.this, this.getResources().getColor(R.color.de_title_bg));

        selectVideo = (Button) findViewById(R.id.selectVideo);

        imageView = (ImageView) findViewById(R.id.imageView);

        rl_left_back = (RelativeLayout) findViewById(R.id.rl_left_back);
        rl_left_back.setOnClickListener(this);

        rl_tip_select_video = (RelativeLayout) findViewById(R.id.rl_tip_select_video);
        rl_tip_select_video.setOnClickListener(this);

        tv_right = (TextView) findViewById(R.id.tv_right);
        // The underline and antialiasing make tv_right look like a link. It starts GONE, so it
        // takes no taps until it is made visible.
        tv_right.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tv_right.getPaint().setAntiAlias(true);//抗锯齿
        tv_right.setOnClickListener(this);
        tv_right.setVisibility(View.GONE);

    }

    /**
     * Both stored values must be non-empty to count as logged in. Otherwise LoginMainActivity
     * opens and no permission is requested.
     */
    public void selectVideo(View view) {
        String tokenid = sps.getPreferenceValue("tokenid","");
        String userPhone = sps.getPreferenceValue("userPhone","");
        if (!TextUtils.isEmpty(tokenid) && !TextUtils.isEmpty(userPhone)) {
            doRequestPermission();
        }else{
            Intent toLoginIntent = new Intent(VideoEraseBeforeActivity.this, LoginMainActivity.class);
            startActivity(toLoginIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 matches the code given to EasyPermission in doRequestPermission, so results from
        // that flow go to EasyPermissionHelper.
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        // On a confirmed pick, the first URI is turned into a path and sent to VideoEraseActivity
        // under the extra key videoPath. This screen stays underneath it.
        if (requestCode == REQUEST_VIDEO_CODE && resultCode == RESULT_OK && data != null) {
            videoPath = UriUtils.getPath(VideoEraseBeforeActivity.this,Matisse.obtainResult(data).get(0));

            Intent eraseIntent = new Intent(VideoEraseBeforeActivity.this, VideoEraseActivity.class);
            eraseIntent.putExtra("videoPath",videoPath);
            startActivity(eraseIntent);

        }
    }

    /**
     * Both login values are read on every tap, though only the select-video and tv_right branches
     * use them.
     */
    @Override
    public void onClick(View v) {
        String tokenid = sps.getPreferenceValue("tokenid","");
        String userPhone = sps.getPreferenceValue("userPhone","");
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;

            case R.id.rl_tip_select_video:
                if (!TextUtils.isEmpty(tokenid) && !TextUtils.isEmpty(userPhone)) {
                    doRequestPermission();
                }else{
                    Intent toLoginIntent = new Intent(VideoEraseBeforeActivity.this, LoginMainActivity.class);
                    startActivity(toLoginIntent);
                }
                break;

            case R.id.tv_right:

                // Taps that PreventDoubleClickUtil rejects return without doing anything.
                if (!PreventDoubleClickUtil.noDoubleClick()){
                    return;
                }

                if (!TextUtils.isEmpty(tokenid) && !TextUtils.isEmpty(userPhone)) {

                    // When ZZApplication.isShowAd is set, only a trimmed vipState of "1" opens the
                    // picture screen, and any other value shows the VIP dialog. When it is clear,
                    // logged-in users go straight through.
                    if (ZZApplication.isShowAd){
                        String vipState = sps.getPreferenceValue("vipState","").trim();
                        if ("1".equals(vipState)){
                            Intent eraseIntent = new Intent(VideoEraseBeforeActivity.this, PicEraseBeforeActivity.class);
                            startActivity(eraseIntent);
                        }else{
                            showNormalDialog2("开通VIP会员，解锁功能");
                            return;
                        }
                    }else{
                        Intent eraseIntent = new Intent(VideoEraseBeforeActivity.this, PicEraseBeforeActivity.class);
                        startActivity(eraseIntent);
                    }

                }else{
                    Intent toLoginIntent = new Intent(VideoEraseBeforeActivity.this, LoginMainActivity.class);
                    startActivity(toLoginIntent);
                }

                break;
        }
    }

    /**
     * Runs the same flow as in VideoCutActivity. On Android 6.0 and newer it makes a run-time
     * request with code 1001, opens the picker on a grant and does nothing after a denial. Older
     * versions go straight to the picker.
     */
    public void doRequestPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0以上版本
            EasyPermission.build()
                    .setContext(VideoEraseBeforeActivity.this)
                    //设置请求码
                    .mRequestCode(1001)
                    //设置权限，可以添加多个权限
                    .mPerms(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE

                    )
                    .setAutoOpenAppDetails(true)
                    //拒绝后弹出框的提示信息
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明",

                            "1.选择共享存储空间的视频文件,进行视频处理时,需要使用存储权限;\n" +
                                    "2.拒绝或关闭权限,将会影响功能的正常使用"
                    ))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> permissions) {
                            super.onPermissionsDismiss(requestCode, permissions);
                        }

                    })
                    //开始请求权限
                    .requestPermission();
        } else {
            doPassPermission();
        }
    }


    /**
     * Configures Matisse for a single video, with camera capture through the package's ".provider"
     * authority. The pick returns to onActivityResult under REQUEST_VIDEO_CODE, and both listeners
     * only log.
     */
    public void doPassPermission(){

        Matisse.from(VideoEraseBeforeActivity.this)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .captureStrategy(
                        new CaptureStrategy(true, getPackageName() + ".provider"))
                .maxSelectable(1)
                .gridExpectedSize(
                        getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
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
                .forResult(REQUEST_VIDEO_CODE);


    }


    /**
     * Passes permission answers to EasyPermissionHelper so the callbacks set in
     * doRequestPermission can run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    /**
     * A non-cancelable prompt: the back key and outside taps do not close it. The user must pick
     * 去开通, which opens VipPayActivity before dismissing, or 取消, whose empty handler leaves the
     * dialog to close on its own.
     */
    private void showNormalDialog2(String vnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoEraseBeforeActivity.this);
        builder.setTitle("提示");
        builder.setMessage(vnText);
        builder.setCancelable(false);
        builder.setPositiveButton("去开通", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent vipPayIntent = new Intent(VideoEraseBeforeActivity.this,  VipPayActivity.class);
                startActivity(vipPayIntent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

}
