/*
 * Lets the user pick one video, preview it, and burn a line of text into it at a typed position,
 * size and colour, then save the result to the phone album. Choosing a video first goes through a
 * storage permission request in doRequestPermission, then the Matisse picker, whose result comes
 * back through onActivityResult into videoPath and the preview player. toAddWatermark reads the
 * four text fields and colorIndex, builds an EpVideo with the font copied from assets in onCreate,
 * and runs EpEditor.exec. Its listener drives mProgressDialog, then saves to the album in a
 * background task and shows a completion dialog.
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

public class TextWatermarkActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Passed to Matisse.forResult and matched in onActivityResult to recognise the picker's
     * result.
     */
    private final int REQUEST_VIDEO_CODE = 10; // 选择视频 requestCode

    private Button selectVideo;
    private JCVideoPlayerStandard playerStandard;
    private RelativeLayout rl_top;
    private EditText et_text_x; // 水印x坐标
    private EditText et_text_y; // 水印y坐标
    private EditText et_text_front; // 文字大小
    private EditText et_text_content; // 水印内容
    private Button btWatermark;

    /**
     * An empty string means no video has been chosen; toAddWatermark refuses to run and
     * showVideoInfo keeps the watermark button hidden while it stays empty.
     */
    private String videoPath = "";

    private String resultVideoPath = "";

    /**
     * Created during activity construction on the main thread, so runnables posted here run on the
     * UI thread.
     */
    private Handler handler = new Handler();

    // 水印颜色
    private int colorIndex = 0;
    /**
     * Replaced by a new dialog on every toAddWatermark call; the editor callbacks always reach the
     * latest one through this field.
     */
    private ProgressDialog mProgressDialog;

    private SharedPreferencesSettings sps;

    /**
     * Binds the views, registers the activity with ZZApplication, and on first launch copies
     * typeface.ttf out of assets so addText can load it later from a file path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_watermark);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        // 沉浸式
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        btWatermark = findViewById(R.id.btWatermark);
        selectVideo = findViewById(R.id.selectVideo);
        playerStandard = findViewById(R.id.playerstandard);
        // Hides the player's controls and buttons so it works only as a preview of the chosen
        // video.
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

        // 首次启动时把字体文件从 assets 复制到外部存储
        SharedPreferences sp = getSharedPreferences("is", MODE_PRIVATE);
        // Defaults to true, so a fresh install, where the key is absent, performs the copy.
        final boolean isfer = sp.getBoolean("isfer", true);
        SharedPreferences.Editor editor = sp.edit();
        // The flag is cleared before copying; the catch block sets it back to true, so a failed
        // copy is retried on the next launch.
        if (isfer) {
            editor.putBoolean("isfer", false);
            editor.commit();
            // FileOutputStream does not create missing parent folders, so the Video directory must
            // exist before the font is written into it.
            File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/Video");
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                InputStream is = getResources().getAssets().open("typeface.ttf");
                FileOutputStream fos = new FileOutputStream(getExternalFilesDir(null).getAbsolutePath() + "/Video/typeface.ttf");
                // Copies the font in chunks of up to 512 bytes; read returns -1 at end of stream,
                // which ends the loop.
                byte[] buffer = new byte[512];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                editor.putBoolean("isfer", true).commit(); // 下次启动再复制
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the four radio buttons to colorIndex 0 to 3. An id outside these four leaves the
        // previous index, initially 0, unchanged.
        switch (group.getCheckedRadioButtonId()) {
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
     * 添加水印
     */
    public void toAddWatermark(View view) {
        // The checks run in order and only the first empty field is reported. For example, with no
        // video and blank coordinates, the user sees only the video prompt.
        final String x = et_text_x.getText().toString();
        final String y = et_text_y.getText().toString();
        final String front = et_text_front.getText().toString();
        final String content = et_text_content.getText().toString();

        if (videoPath.equals("")) {
            Toast.makeText(this, "请选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        if (x.equals("") || y.equals("")) {
            Toast.makeText(this, "请填写水印位置", Toast.LENGTH_SHORT).show();
            return;
        }

        if (front.equals("")) {
            Toast.makeText(this, "请填写水印字体大小", Toast.LENGTH_SHORT).show();
            return;
        }

        if (content.equals("")) {
            Toast.makeText(this, "请填写水印内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // The maximum of 100 matches onProgress, which scales the editor's fraction by 100.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle("正在处理");
        mProgressDialog.setProgress(0);
        mProgressDialog.show();

        final EpVideo epVideo = new EpVideo(videoPath);
        // Index 0 red, 1 white, 2 black, 3 blue. Any other index keeps the initial red.
        String color = "red";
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
        // parseInt accepts only whole numbers in int range, so input such as "12.5" or an
        // empty-looking value that is not a number lands in the catch block. There the dialog is
        // closed and no export starts.
        try {
            // The font path is the file copied in onCreate; the arguments are x, y, font size,
            // colour name, font file and text.
            epVideo.addText(Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(front), color, getExternalFilesDir(null).getAbsolutePath() + "/Video/typeface.ttf", content);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "编辑失败", Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();
            return;
        }
        // The output folder is created on demand under the app's external files directory.
        String outPath = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";
        File file = new File(outPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Prefixing the millisecond clock keeps names distinct between runs, e.g. a clock of 1234
        // gives 1234out.mp4 in EpMedia.
        final String path = outPath + System.currentTimeMillis() + "out.mp4";
        EpEditor.exec(epVideo, new EpEditor.OutputOption(path), new OnEditorListener() {
            @Override
            public void onSuccess() {
                // Set only after the editor reports success; the same path is then handed to the
                // album save.
                resultVideoPath = path;

                // The dialog update and the task launch are moved onto the UI thread; the album
                // save itself runs in CallbackAsyncTask.run, and OnPostExecute closes the dialog.
                TextWatermarkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("保存到相册中,请稍后..");
                        new CallbackAsyncTask() {

                            @Override
                            public void run() {
                                // 添加到图库
                                SaveUtils.saveVideoToAlbum(TextWatermarkActivity.this, path);
                            }

                            @Override
                            public void OnPostExecute() {
                                // Closing the dialog is guarded so that an exception here is only
                                // printed, and the completion dialog is still shown.
                                try {
                                    mProgressDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                showTipsDialog();
                            }

                        }.execute();
                    }
                });

            }

            @Override
            public void onFailure() {
                // Failure is reported on the UI thread with the same message as bad number input,
                // and the progress dialog is closed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TextWatermarkActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                    }
                });
            }

            // A fraction such as 0.456 becomes (int) 45.6, that is 45 of the dialog's 100.
            @Override
            public void onProgress(float progress) {
                //这里获取处理进度
                mProgressDialog.setProgress((int) (progress * 100));
            }
        });
    }

    /**
     * The single button has an empty handler; pressing it only closes the dialog.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("视频添加水印完成，已保存到手机相册");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 选择视频
     *
     * @param view
     */
    public void selectVideo(View view) {
        // Picking a video always starts with the permission step, which opens the picker once it
        // passes.
        doRequestPermission();
    }

    /**
     * 显示视频信息
     */
    private void showVideoInfo() {

        // Posting defers the setup to the main thread's queue. startVideo begins preview playback,
        // and the watermark button appears only when a path was resolved.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playerStandard.setUp(videoPath
                        , JCVideoPlayer.SCREEN_LAYOUT_NORMAL
                        , "");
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
        // 1001 is the request code given to EasyPermission in doRequestPermission, so those
        // results are forwarded to its helper.
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        // Only a picker result that was accepted with RESULT_OK and carries data replaces
        // videoPath.
        if (requestCode == REQUEST_VIDEO_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                List<Uri> uris = Matisse.obtainResult(data);
                // 视频路径
                videoPath = UriUtils.getPath(this, uris.get(0));

                showVideoInfo();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the top bar is handled, and tapping it closes the activity.
        switch (v.getId()) {
            case R.id.rl_top:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the player's playback when the screen is destroyed.
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    /**
     * 请求权限
     */
    public void doRequestPermission() {
        // Below Android M no runtime request is made and the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build()
                    .setContext(this)
                    .mRequestCode(1001)
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setAutoOpenAppDetails(true)
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.选择共享存储空间的视频文件,进行视频处理时,需要使用存储权限;\n2.拒绝或关闭权限,将会影响功能的正常使用"))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            // Once both storage permissions are granted, the flow continues to the
                            // picker.
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> permission) {
                            // A denial adds nothing beyond the library's default handling, so the
                            // picker does not open.
                            super.onPermissionsDismiss(requestCode, permission);
                        }
                    }).requestPermission();
        } else {
            doPassPermission();
        }
    }

    /**
     * 跳转到选择视频
     */
    public void doPassPermission() {
        // Configured for videos only with a single selection; the choice returns to
        // onActivityResult under REQUEST_VIDEO_CODE.
        Matisse.from(this)
                //选择视频
                .choose(MimeType.ofVideo(), false)
                .countable(true) // --------》设置是否显示数目
                .captureStrategy(
                        new CaptureStrategy(true, getPackageName() + ".provider"))
                .maxSelectable(1)
                .gridExpectedSize(
                        getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .setOnSelectedListener((uriList, pathList) -> {
                    // Logs the selection only; the path actually used comes from onActivityResult.
                    Log.e("onSelected", "onSelected: pathList=" + pathList);
                })
                .showSingleMediaType(true)
                .originalEnable(false)
                .maxOriginalSize(10)
                .autoHideToolbarOnSingleTap(true)
                .setOnCheckedListener(isChecked -> {
                    // Logs the checkbox state only.
                    Log.e("isChecked", "onCheck: isChecked=" + isChecked);
                })
                .forResult(REQUEST_VIDEO_CODE);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's permission result to EasyPermissionHelper so it can settle the
        // request started in doRequestPermission.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
