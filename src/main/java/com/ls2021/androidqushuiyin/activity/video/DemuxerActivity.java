/*
 * 音视频分离: the user picks one video; toDemuxer checks that it has a sound track (VideoUtils.findTrack),
 * writes the sound alone as an mp3 (EpEditor.demuxer), copies it to the phone's music folder and shows a
 * tip dialog. Same steps as the other edit screens: selectVideo → doRequestPermission → doPassPermission →
 * onActivityResult → showVideoInfo.
 */
package com.ls2021.androidqushuiyin.activity.video;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaExtractor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.CallbackAsyncTask;
import com.ls2021.androidqushuiyin.util.SaveUtils;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.VideoUtils;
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

public class DemuxerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the Matisse picker, matched in onActivityResult. It is separate from 1001,
     * the permission request code.
     */
    private final int REQUEST_VIDEO_CODE = 10;
    private JCVideoPlayerStandard playerStandard;
    /**
     * An empty string means no video has been picked yet; toDemuxer and showVideoInfo test for it
     * with equals("").
     */
    private String videoPath = "";
    private RelativeLayout rl_top;
    private Button btWatermark;
    private Button selectVideo;
    /**
     * The Handler is created while the activity is constructed on the main thread, so runnables
     * posted to it run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * A new dialog is created on each toDemuxer call; the editor callbacks update it and dismiss
     * it.
     */
    private ProgressDialog mProgressDialog;//弹出框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demuxer);
        // Added to ZZApplication's list so that finishAll can close this screen together with the
        // others.
        ZZApplication.getInstance().addActivity(DemuxerActivity.this);
        // 沉浸状态栏
        StatusBarCompat.setStatusBarColor(DemuxerActivity.this, this.getResources().getColor(R.color.de_title_bg));

        btWatermark = (Button) findViewById(R.id.btWatermark);
        selectVideo = (Button) findViewById(R.id.selectVideo);
        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);
        playerStandard.thumbImageView.setImageResource(R.drawable.icon_video_cover);
        // The player serves as a bare preview: its title bar, controls, start button, progress
        // bars and back buttons are all hidden, so playback starts only from showVideoInfo.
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
        rl_top.setOnClickListener(this);
    }

    /**
     * 分离出音频, 保存为mp3
     */
    public void toDemuxer(View view) {
        // Checked first, so no extractor or dialog is created while no video is picked.
        if (videoPath.equals("")) {
            Toast.makeText(DemuxerActivity.this, "请选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        // 没有音频轨道的视频无法分离
        int audioTrack = -1;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);
            audioTrack = VideoUtils.findTrack(extractor, "audio/");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally, so the extractor is freed on the success path and the exception
            // path alike; only the track index is needed afterwards.
            extractor.release();
        }
        // audioTrack is still -1 when setDataSource or findTrack throws, so an unreadable file
        // gets the same no-audio message as a silent video.
        if (audioTrack == -1) {
            Toast.makeText(DemuxerActivity.this, "该视频没有音频", Toast.LENGTH_SHORT).show();
            return;
        }
        // This dialog cannot be cancelled, so it stays up until the save step after onSuccess, or
        // onFailure, dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//水平显示
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);//不能取消
        mProgressDialog.setCanceledOnTouchOutside(false);//点外不能取消
        mProgressDialog.setTitle("正在处理");
        mProgressDialog.setProgress(0);//设置初始化进度
        mProgressDialog.show();

        // The output is first written into an EpMedia subfolder of the app-specific external files
        // folder; the subfolder is created if it is absent.
        String medioADir = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";//生成的音频存放的文件夹
        File file = new File(medioADir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Prefixing the current time in milliseconds gives each run its own file name, with
        // out.mp3 appended directly after the digits.
        final String path = medioADir + System.currentTimeMillis() + "out.mp3";
        // onSuccess and onFailure post their dialog and toast work through runOnUiThread, so that
        // work runs on the UI thread whichever thread the editor reports from.
        EpEditor.demuxer(videoPath, path, EpEditor.Format.MP3, new OnEditorListener() {
            @Override
            public void onSuccess() {
                //分离成功
                DemuxerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("保存到手机中,请稍后..");
                        // run() copies the mp3 into the music folder, and OnPostExecute follows
                        // it, so the tip dialog appears only after SaveUtils has finished.
                        new CallbackAsyncTask() {
                            @Override
                            public void run() {
                                SaveUtils.saveAudioToMusic(DemuxerActivity.this, path);
                            }

                            @Override
                            public void OnPostExecute() {
                                // Any exception from dismiss is only logged, so showTipsDialog is
                                // still reached.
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
                //分离失败
                DemuxerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a toast is shown on failure; videoPath is kept, so the user can tap
                        // again and retry the same video.
                        Toast.makeText(DemuxerActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();//隐藏布局
                    }
                });
            }

            // progress runs from 0 to 1 and is scaled to the dialog's maximum of 100. For example,
            // 0.42 shows 42, and because the cast truncates, 0.999 shows 99.
            @Override
            public void onProgress(float progress) {
                //分离进度，0~1
                mProgressDialog.setProgress((int) (progress * 100));//设置进度
            }
        });
    }

    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DemuxerActivity.this);
        builder.setTitle("提示");
        builder.setMessage("音频分离完成，已保存到手机的音乐文件夹");
        // The button only closes the dialog; the file has already been saved at this point.
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void selectVideo(View view) {
        // Picking goes through the permission step first; doPassPermission opens the picker once
        // storage access is granted or is not needed.
        doRequestPermission();
    }

    private void showVideoInfo() {
        // Posted through handler, so the player is set up on the UI thread after onActivityResult
        // has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playerStandard.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                // The action button is shown only once a non-empty path has been set.
                if (!videoPath.equals("")) {
                    btWatermark.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code given to EasyPermission; results for that code are forwarded to
        // the permission helper.
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == REQUEST_VIDEO_CODE && resultCode == RESULT_OK && data != null) {
            // The picker is limited to one item, so only the first Uri is read and resolved to the
            // file path that the extractor and editor use.
            videoPath = UriUtils.getPath(DemuxerActivity.this, Matisse.obtainResult(data).get(0));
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseAllVideos is a static call; the null check only confirms that onCreate got as far
        // as finding the player.
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    public void doRequestPermission() {

        // Below Android 6.0, permissions are granted at install time, so the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0以上版本
            EasyPermission.build()
                    .setContext(DemuxerActivity.this)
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
                            // Only the granted path opens the picker; on a refusal the base
                            // handler runs and nothing is picked.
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

    public void doPassPermission() {

        // Capture uses the FileProvider authority <package>.provider, which has to match a
        // provider declared in the manifest. maxSelectable(1) is what lets onActivityResult read
        // only index 0.
        Matisse.from(DemuxerActivity.this)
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The runtime permission answer is passed to EasyPermissionHelper, which reports it to the
        // EasyPermissionResult set in doRequestPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
