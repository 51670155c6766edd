/*
 * Lets the user pick one video, previews it, and crops it to a rectangle typed into four fields,
 * then saves the result to the album. Picking runs selectVideo → doRequestPermission →
 * doPassPermission, which opens the Matisse picker. onActivityResult stores the chosen path in
 * videoPath, and showVideoInfo starts the preview and shows the crop button. toAddWatermark then
 * checks the fields, runs EpEditor behind a progress dialog, copies the output to the album on
 * success and shows a tip dialog. Every step after picking depends on the shared videoPath.
 */
package com.ls2021.androidqushuiyin.activity.video;

import VideoHandle.EpEditor;
import VideoHandle.EpVideo;
import VideoHandle.OnEditorListener;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.CallbackAsyncTask;
import com.ls2021.androidqushuiyin.util.SaveUtils;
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

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.util.List;

public class VideoCutActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the Matisse picker; onActivityResult compares it with the code passed to
     * forResult in doPassPermission.
     */
    private final int REQUEST_VIDEO_CODE = 10;
    private JCVideoPlayerStandard playerStandard;
    /**
     * Stays empty until a video is picked. While it is empty, toAddWatermark refuses to run and
     * showVideoInfo keeps the crop button hidden.
     */
    private String videoPath = "";
    private String resultVideoPath = "";
    private EditText et_text_x,et_text_y,et_text_w,et_text_h;
    private RelativeLayout rl_top;
    private Button btWatermark;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private Handler handler = new Handler();
    private Button selectVideo;
    /**
     * Built anew on each crop run and shared with the editor callbacks, which update it and
     * dismiss it.
     */
    private ProgressDialog mProgressDialog;//弹出框
    private SharedPreferencesSettings sps;

    /**
     * Binds the views and strips the player down to a bare preview. The top and bottom bars, start
     * button, progress bars and back buttons are all hidden, so playback only starts from code in
     * showVideoInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut);
        ZZApplication.getInstance().addActivity(VideoCutActivity.this);
        sps = new SharedPreferencesSettings(VideoCutActivity.this);
        // 沉浸状态栏
        StatusBarCompat.setStatusBarColor(VideoCutActivity.this, this.getResources().getColor(R.color.de_title_bg));

        btWatermark = (Button) findViewById(R.id.btWatermark);
        selectVideo = (Button) findViewById(R.id.selectVideo);
        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);
        playerStandard.thumbImageView.setImageResource(R.drawable.icon_video_cover);
        playerStandard.topContainer.setVisibility(View.GONE);//设置topContainer布局不可见
        playerStandard.bottomContainer.setVisibility(View.GONE);//设置底部条布局不可见
        playerStandard.startButton.setVisibility(View.GONE);//设置开始按钮不可见
        // 不显示进度条
        playerStandard.loadingProgressBar.setVisibility(View.GONE);
        playerStandard.bottomProgressBar.setVisibility(View.GONE);
        playerStandard.backButton.setVisibility(View.GONE);
        // 小窗返回按钮不显示
        playerStandard.tinyBackImageView.setVisibility(View.GONE);

        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        // Tapping the top bar closes the screen through onClick.
        rl_top.setOnClickListener(this);

        et_text_x = (EditText) findViewById(R.id.et_text_x);
        et_text_y = (EditText) findViewById(R.id.et_text_y);
        et_text_w = (EditText) findViewById(R.id.et_text_w);
        et_text_h = (EditText) findViewById(R.id.et_text_h);
    }

    /**
     * Crops the picked video using the typed position and size. Here the four fields only have to
     * be non-empty; each is converted with Integer.parseInt before the edit starts, and a field
     * that is not a decimal integer in int's range ends the run as a failed edit.
     */
    public void toAddWatermark(View view) {
        String x = et_text_x.getText().toString();
        String y = et_text_y.getText().toString();
        String w = et_text_w.getText().toString();
        String h = et_text_h.getText().toString();
        // The checks run in order: video first, then position, then size. Each failure shows one
        // toast and stops.
        if (videoPath.equals("")) {
            Toast.makeText(VideoCutActivity.this, "请选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        if (x.equals("") || y.equals("")) {
            Toast.makeText(VideoCutActivity.this, "请填写开始裁剪的位置", Toast.LENGTH_SHORT).show();
            return;
        }
        if (w.equals("") || h.equals("")) {
            Toast.makeText(VideoCutActivity.this, "请填写裁剪的宽度和高度", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog cannot be cancelled by the user, so it stays open until a bad number,
        // onFailure, or the save after onSuccess, dismisses it. It counts from 0 to 100.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//水平显示
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);//不能取消
        mProgressDialog.setCanceledOnTouchOutside(false);//点外不能取消
        mProgressDialog.setTitle("正在处理");
        mProgressDialog.setProgress(0);//设置初始化进度
        mProgressDialog.show();

        EpVideo epVideo = new EpVideo(videoPath);
        // The argument order is width, height, then the x and y offset. For example, fields x=10,
        // y=20, w=300, h=200 give crop(300, 200, 10, 20).
        try {
            epVideo.crop(Integer.parseInt(w), Integer.parseInt(h), Integer.parseInt(x), Integer.parseInt(y));
        } catch (NumberFormatException e) {
            Toast.makeText(VideoCutActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();//隐藏布局
            return;
        }
        //输出选项，参数为输出路径
        String medioADir = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";//生成的视频存放的文件夹
        // The folder is created, with any missing parents, before the output path is handed to the
        // editor.
        File file = new File(medioADir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Each output is named by the current time in milliseconds; for example, 12345 gives
        // .../EpMedia/12345out.mp4.
        final String path = medioADir + System.currentTimeMillis() + "out.mp4";
        EpEditor.OutputOption outputOption = new EpEditor.OutputOption(path);
        EpEditor.exec(epVideo, outputOption, new OnEditorListener() {
            @Override
            public void onSuccess() {
                //转换成功
                resultVideoPath = path;

                VideoCutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog stays up with a new message while the file is copied to the album.
                        mProgressDialog.setMessage("保存到相册中,请稍后..");
                        // saveVideoToAlbum is called in run(), and OnPostExecute closes the dialog and
                        // shows the completion tip.
                        new CallbackAsyncTask() {
                            @Override
                            public void run() {
                                SaveUtils.saveVideoToAlbum(VideoCutActivity.this, path);
                            }

                            @Override
                            public void OnPostExecute() {
                                // A failing dismiss is only printed, so showTipsDialog still runs.
                                try {
                                    mProgressDialog.dismiss();//隐藏布局
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                showTipsDialog();
                            }
                        }.execute();
                    }
                });
            }
            @Override
            public void onFailure() {
                //转换失败
                VideoCutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoCutActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();//隐藏布局
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                //转换进度，0~1
                mProgressDialog.setProgress((int) (progress * 100));//设置进度
            }
        });
    }

    /**
     * Tells the user the video was saved; the single button only closes the dialog.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoCutActivity.this);
        builder.setTitle("提示");
        builder.setMessage("视频处理完成，已保存到手机相册");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();

    }

    /**
     * Entry point for picking. The picker opens only after storage permission is granted, or
     * straight away on versions that grant it at install.
     */
    public void selectVideo(View view) {
        doRequestPermission();
    }

    /**
     * Posting to handler delays the setup until after onActivityResult has returned. The player is
     * set up with videoPath even when it is empty, but the crop button only appears for a
     * non-empty path.
     */
    private void showVideoInfo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                playerStandard.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                if (!videoPath.equals("")) {
                    btWatermark.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code given to EasyPermission in doRequestPermission, so results
        // returning from that permission flow are passed to EasyPermissionHelper.
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        // Only a confirmed pick that carries data is used. The first URI is turned into a file
        // path; maxSelectable(1) in doPassPermission means there is only one.
        if (requestCode == REQUEST_VIDEO_CODE && resultCode == RESULT_OK && data != null) {
            videoPath = UriUtils.getPath(VideoCutActivity.this,Matisse.obtainResult(data).get(0));
            showVideoInfo();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_top:
                finish();
                break;
        }
    }

    /**
     * releaseAllVideos is static and releases every player, not just playerStandard. The null
     * check only skips it if onCreate never bound the view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    /**
     * On Android 6.0 and newer, storage permissions are requested at run time and the picker opens
     * from onPermissionsAccess. After a denial, onPermissionsDismiss only calls super, so nothing
     * opens. Older versions grant these permissions at install and go straight to the picker.
     */
    public void doRequestPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0以上版本
            EasyPermission.build()
                    .setContext(VideoCutActivity.this)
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
     * Opens the Matisse picker for one video at a time, with camera capture stored through the
     * package's ".provider" authority. The chosen item returns to onActivityResult under
     * REQUEST_VIDEO_CODE. The selection and check listeners only log.
     */
    public void doPassPermission(){

        Matisse.from(VideoCutActivity.this)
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
     * Hands the system's permission answer to EasyPermissionHelper so the result callbacks set in
     * doRequestPermission can be reached.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }


}
