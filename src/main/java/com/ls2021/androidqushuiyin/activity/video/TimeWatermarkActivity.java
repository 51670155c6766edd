/*
 * Lets the user pick one video, burn a time stamp into it at a chosen position, font size and
 * color, and save the result to the photo album. The flow runs from selectVideo through
 * doRequestPermission and doPassPermission into the Matisse picker; onActivityResult then stores
 * videoPath and showVideoInfo previews the video and reveals the watermark button. toAddWatermark
 * checks the inputs, builds an EpVideo and runs EpEditor.exec into a new file, and on success
 * saves it to the album and shows a tips dialog. onCreate copies typeface.ttf out of assets once,
 * and addTime later needs that file at the same path. videoPath, colorIndex and mProgressDialog
 * are the state these steps share.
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
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * The activity is its own listener: onClick handles the back area and onCheckedChanged handles the
 * color radio group.
 */
public class TimeWatermarkActivity extends AppCompatActivity
    implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private ProgressBar progressBar;
    /**
     * The value 10 keeps the picker result apart from the permission request code 1001 in
     * onActivityResult.
     */
    private final int REQUEST_VIDEO_CODE = 10;
    private JCVideoPlayerStandard playerStandard;
    /**
     * An empty string means no video has been chosen yet; toAddWatermark and showVideoInfo both
     * test for it.
     */
    private String videoPath = "";
    private EditText et_text_content;
    private EditText et_text_x, et_text_y;
    private EditText et_text_front;
    /**
     * Set to the output file only after a successful encode.
     */
    private String resultVideoPath = "";
    /**
     * A new dialog is created for each run, and the editor callbacks reach it through this field.
     */
    private ProgressDialog mProgressDialog;
    private Button selectVideo;
    private RelativeLayout rl_top;
    private SharedPreferencesSettings sps;
    private Button btWatermark;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_watermark);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        progressBar = findViewById(R.id.progressBar);
        btWatermark = findViewById(R.id.btWatermark);
        selectVideo = findViewById(R.id.selectVideo);
        playerStandard = findViewById(R.id.playerstandard);
        // Hide every player control so the view works only as a preview of the picked video.
        playerStandard.thumbImageView.setImageResource(R.drawable.icon_video_cover);
        playerStandard.topContainer.setVisibility(View.GONE);
        playerStandard.bottomContainer.setVisibility(View.GONE);
        playerStandard.startButton.setVisibility(View.GONE);
        playerStandard.loadingProgressBar.setVisibility(View.GONE);
        playerStandard.bottomProgressBar.setVisibility(View.GONE);
        playerStandard.backButton.setVisibility(View.GONE);
        playerStandard.tinyBackImageView.setVisibility(View.GONE);
        rl_top = findViewById(R.id.rl_top);
        rl_top.setOnClickListener(this);
        et_text_x = findViewById(R.id.et_text_x);
        et_text_y = findViewById(R.id.et_text_y);
        et_text_front = findViewById(R.id.et_text_front);
        et_text_content = findViewById(R.id.et_text_content);
        RadioGroup rg = findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(this);
        SharedPreferences sp = getSharedPreferences("is", MODE_PRIVATE);
        // The flag defaults to true, so the font copy below runs on first launch and stays off
        // once it succeeds.
        boolean isf = sp.getBoolean("isfer", true);
        // 获取编辑器对象
        SharedPreferences.Editor editor = sp.edit(); // 存储新的数据
        if (isf) {
            editor.putBoolean("isfer", false);
            editor.commit();
            // FileOutputStream cannot create missing parent folders, so the Video directory must
            // exist before the copy.
            File f1 = new File(getExternalFilesDir(null).getAbsolutePath() + "/Video");
            if (!f1.exists()) {
                f1.mkdirs();
            }
            // 将assets中的typeface.ttf复制到应用外部存储的Video目录下
            try {
                InputStream myInput = getResources().getAssets().open("typeface.ttf");                      //AssetsManager读取
                FileOutputStream myOutput = new FileOutputStream(getExternalFilesDir(null).getAbsolutePath() + "/Video/typeface.ttf");
                // Copies in 512-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[512];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
                myOutput.close();
                myInput.close();

                // myInput为来源文件，myOutput为输出文件
            } catch (Exception e) {
                e.printStackTrace();
                // Putting the flag back to true makes the next onCreate retry the copy. The new
                // FileOutputStream truncates any partly written file.
                editor.putBoolean("isfer", true).commit(); // 下次启动再复制
            }
        }
    }

    /**
     * 0 to 3 stand for red, white, black and blue. The default 0 matches the "red" default in
     * toAddWatermark.
     */
    private int colorIndex = 0;

    @Override public void onCheckedChanged(final RadioGroup radioGroup, int checkedId) {
        // Reads the group's current checked id instead of checkedId. An id that matches no case
        // leaves colorIndex unchanged.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radioButton_1:
                colorIndex = 0;
                break;
            case R.id.radioButton_2:
                colorIndex = 1;
                break;
            case R.id.radioButton_3:
                colorIndex = 2;
                break;
            case R.id.radioButton_4:
                colorIndex = 3;
                break;
        }
    }

    /**
     * Inputs are checked in this order: a chosen video, then both position fields, then font size.
     * Only the first missing one is reported.
     */
    public void toAddWatermark(final View v) {
        String x = et_text_x.getText().toString();
        String y = et_text_y.getText().toString();
        String front = et_text_front.getText().toString();
        if (videoPath.equals("")) {
            Toast.makeText(this, "请选择视频", Toast.LENGTH_SHORT).show();
        } else if (x.equals("") || y.equals("")) {
            Toast.makeText(this, "请填写水印位置", Toast.LENGTH_SHORT).show();
        } else if (front.equals("")) {
            Toast.makeText(this, "请填写水印字体大小", Toast.LENGTH_SHORT).show();
        } else {

            // The dialog cannot be cancelled by back or outside touches, so it stays up until a
            // callback dismisses it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setTitle("正在处理");
            mProgressDialog.setProgress(0);
            mProgressDialog.show();

            final EpVideo epVideo = new EpVideo(videoPath);

            String color = "red";
            // Maps colorIndex to the color name passed to addTime, for example index 2 gives
            // "black".
            switch (colorIndex) {
                case 0:
                    color = "red";
                    break;
                case 1:
                    color = "white";
                    break;
                case 2:
                    color = "black";
                    break;
                case 3:
                    color = "blue";
                    break;
            }
            try {
                // Non-numeric text such as "12a" makes parseInt throw. The catch then shows a
                // toast, closes the dialog and returns before any output directory is made. The
                // font path must match the copy target in onCreate.
                epVideo.addTime(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(front), color,
                    getExternalFilesDir(null).getAbsolutePath() + "/Video/typeface.ttf", 2);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "编辑失败", Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
                return;
            }
            // Each result goes under EpMedia in the app's external files directory, which is
            // created here if absent.
            final String outPath = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";

            File file = new File(outPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Adding the current millisecond count before "out.mp4" gives each run its own file
            // name, so earlier results are not overwritten.
            final String path = outPath + System.currentTimeMillis() + "out.mp4";

            EpEditor.exec(epVideo, new EpEditor.OutputOption(path), new OnEditorListener() {
                @Override public void onSuccess() {
                    // Only the path is kept here. The dialog is touched inside runOnUiThread
                    // because it is a view.
                    resultVideoPath = path;

                    TimeWatermarkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.setMessage("保存到相册中,请稍后..");

                            // Saving is done through CallbackAsyncTask. OnPostExecute runs only
                            // after saveVideoToAlbum returns, so the dialog stays up until the
                            // copy is done.
                            new CallbackAsyncTask() {

                                @Override public void run() {
                                    SaveUtils.saveVideoToAlbum(TimeWatermarkActivity.this, path);
                                }

                                @Override public void OnPostExecute() {
                                    // Any exception from dismiss is only logged, so the completion
                                    // dialog still appears.
                                    try {
                                        mProgressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showTipsDialog();
                                }
                            }.execute();
                        }
                    });
                }

                @Override public void onFailure() {

                    TimeWatermarkActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed encode shows the same toast as bad number input and closes
                            // the dialog. No retry is attempted.
                            Toast.makeText(TimeWatermarkActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                            mProgressDialog.dismiss();
                        }
                    });
                }

                @Override public void onProgress(float progress) {
                    // The editor reports a fraction. For example 0.37 becomes 37, which fits the
                    // dialog's max of 100.
                    mProgressDialog.setProgress((int) (100 * progress));
                }
            });
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Its only button has an empty handler, and pressing it just closes the dialog.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("视频添加水印完成，已保存到手机相册");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    public void selectVideo(final View v) {
        doRequestPermission();
    }

    /**
     * Posts the player setup instead of running it inline. It loads and starts videoPath, and
     * shows the watermark button only when a path is set.
     */
    private void showVideoInfo() {
        handler.post(new Runnable() {
            @Override public void run() {
                playerStandard.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                if (!videoPath.equals("")) {
                    btWatermark.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the code given to EasyPermission, possibly for its app-details return. The two
        // checks are independent, so each code reaches only its own handler.
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == REQUEST_VIDEO_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The picker allows one selection, so the first result is the chosen video.
                    Uri selectedUri = Matisse.obtainResult(data).get(0);
                    videoPath = UriUtils.getPath(this, selectedUri);
                    showVideoInfo();
                }
            }
        }
    }

    /**
     * Only the top bar is wired to this listener, and it closes the activity.
     */
    @Override public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rl_top:
                finish();
                break;
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Releases every JC player instance, not only this one, once the activity is gone.
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    // 请求权限
    public void doRequestPermission() {
        // 这里以activity为例
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0 on, storage permissions are requested at runtime with request code
            // 1001. Only a grant opens the picker, and a denial leaves the screen as it is.
            EasyPermission.build().setContext(this).
                mRequestCode(1001).
                mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).
                setAutoOpenAppDetails(true).
                mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.选择共享存储空间的视频文件,进行视频处理时,需要使用存储权限;\n2.拒绝或关闭权限,将会影响功能的正常使用")).
                mResult(new EasyPermissionResult() {
                    @Override public void onPermissionsAccess(int requestCode) {
                        super.onPermissionsAccess(requestCode);
                        //获取权限成功后的逻辑
                        doPassPermission();
                    }

                    @Override public void onPermissionsDismiss(int requestCode, List<String> permissions) {
                        super.onPermissionsDismiss(requestCode, permissions);
                        //权限被拒逻辑
                    }
                }).requestPermission();
        } else {
            //低于6.0 无需动态申请权限，直接选择视频
            doPassPermission();
        }
    }

    /**
     * Opens Matisse limited to videos with a single selection. Camera capture goes through the
     * FileProvider authority packageName.provider. The result comes back to onActivityResult under
     * REQUEST_VIDEO_CODE.
     */
    public void doPassPermission() {
        Matisse.from(this).choose(MimeType.ofVideo(), false)
            .countable(true)
            .captureStrategy(new CaptureStrategy(true, getPackageName() + ".provider"))
            .maxSelectable(1)
            .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .thumbnailScale(0.85f)
            .imageEngine(new GlideEngine())
            .setOnSelectedListener((uriList, pathList) -> {
                // The listener only logs the selection. The path used later comes from
                // onActivityResult.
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
     * Forwards the system result to EasyPermissionHelper so the library can finish the request
     * started in doRequestPermission.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 转发
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
