/*
 * Lets the user pick one video after a storage-permission check, previews it, and cuts out a span
 * given as a start second and a length in seconds. The span is written with EpEditor to /EpMedia/
 * under the app's external files directory, then copied to the album, while a progress dialog is
 * shown. showVideoInfo sets videoPath and duration, and toShear reads both, so a video must be
 * picked first. While duration is still 0, any start of zero or more is rejected. Permission
 * handling and the picker both report back through onActivityResult and
 * onRequestPermissionsResult.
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
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import java.io.IOException;
import java.util.List;

/**
 * 简介：视频裁剪
 */
public class ShearActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Preview player. onCreate hides its controls, progress bars and start button, so it only
     * plays what showVideoInfo sets up.
     */
    private JCVideoPlayerStandard playerStandard;
    private RelativeLayout rl_left_back;

    private Button replay;
    private Button selectVideo;
    private Button btShear;
    private Button btn_paly_result;
    private LinearLayout videoInfo;
    private TextView videoTime;
    //手动设置起始时间 前提需要知道视频的总长度在 非合理阈值则toast提示
    private TextView shearTime;
    private EditText timeLength;
    private EditText startTime;


    /**
     * Request code handed to the Matisse picker and matched in onActivityResult. It is kept apart
     * from 1001, which the permission flow uses.
     */
    private final int REQUEST_CODE = 10;

    private SharedPreferencesSettings sps;
    /**
     * A new dialog is built on each toShear call. The editor callbacks update it and dismiss it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Absolute path of the picked video. It stays empty until a picker result arrives.
     */
    private String videoPath = "";
    /**
     * Set only when a clip succeeds. The btn_paly_result button plays it through showVideoInfo.
     */
    private String resultVideoPath = "";
    /**
     * Whole seconds, truncated by integer division in showVideoInfo. For example, 12,800 ms
     * becomes 12. toShear bounds the clip against this value.
     */
    private int duration = 0;//视频的总时长
    private int currentPosition = 0;
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper.
     * showVideoInfo uses it.
     */
    Handler handler = new Handler();

    /**
     * Binds the views, hides the player's built-in controls and registers this class as the click
     * listener. The replay and result-play buttons start hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shear);
        ZZApplication.getInstance().addActivity(this);
        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);
        rl_left_back = (RelativeLayout) findViewById(R.id.rl_left_back);
        replay = (Button) findViewById(R.id.replay);
        selectVideo = (Button) findViewById(R.id.selectVideo);
        btShear = (Button) findViewById(R.id.btShear);
        btn_paly_result = (Button) findViewById(R.id.btn_paly_result);
        videoInfo = (LinearLayout) findViewById(R.id.videoInfo);
        videoTime = (TextView) findViewById(R.id.videoTime);
        shearTime = (TextView) findViewById(R.id.shearTime);
        timeLength = (EditText) findViewById(R.id.timeLength);
        startTime = (EditText) findViewById(R.id.startTime);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        rl_left_back.setOnClickListener(this);
        playerStandard.thumbImageView.setImageResource(R.drawable.icon_video_cover);
        playerStandard.topContainer.setVisibility(View.GONE);
        playerStandard.bottomContainer.setVisibility(View.GONE);
        playerStandard.startButton.setVisibility(View.GONE);
        playerStandard.loadingProgressBar.setVisibility(View.GONE);
        playerStandard.bottomProgressBar.setVisibility(View.GONE);
        playerStandard.backButton.setVisibility(View.GONE);
        playerStandard.tinyBackImageView.setVisibility(View.GONE);
        selectVideo.setOnClickListener(this);
        replay.setOnClickListener(this);
        replay.setVisibility(View.GONE);
        btShear.setOnClickListener(this);
        btn_paly_result.setOnClickListener(this);
        btn_paly_result.setVisibility(View.GONE);
    }

    /**
     * One listener serves the back area and the three buttons, dispatching on view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_left_back://返回
                finish();
                break;
            case R.id.selectVideo:
                selectVideo();
                break;
            case R.id.replay:
                replay();
                break;
            case R.id.btShear:
                toShear();
                break;
            case R.id.btn_paly_result:
                showVideoInfo(resultVideoPath);
                break;
            default:
                break;
        }
    }

    /**
     * Opening the picker goes through the permission request. The picker opens only once access is
     * granted, or at once below Android M.
     */
    public void selectVideo() {
        doRequestPermission();
    }

    public void replay() {

    }

    /**
     * Code 1001 is handed to EasyPermissionHelper, which matches the code doRequestPermission
     * registers. Any other outcome disables replay, including the 1001 return itself, a cancelled
     * picker or a null intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // Takes the first selected Uri. doPassPermission limits the picker to one item, and
            // the Uri is converted to a file path for EpVideo and MediaMetadataRetriever.
            videoPath = UriUtils.getPath(this, Matisse.obtainResult(data).get(0));
            showVideoInfo(videoPath);
        } else {
            replay.setEnabled(false);
        }
    }

    /**
     * Validates the two fields against duration, then starts the clip. Each failed check shows a
     * toast and returns before any dialog or output file is created.
     */
    public void toShear() {
        //开始剪辑视频
        String iStartTime = startTime.getText().toString();
        String iTimeLength = timeLength.getText().toString();
        if (TextUtils.isEmpty(iStartTime)) {
            Toast.makeText(this, "请输入剪辑的起始时间！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(iTimeLength)) {
            Toast.makeText(this, "请输入剪辑多少秒！", Toast.LENGTH_SHORT).show();
            return;
        }
        int sTime, clipLength;
        // Any text that parseInt rejects lands in this catch, not only values too large for an
        // int.
        try {
            sTime = Integer.parseInt(startTime.getText().toString());
            clipLength = Integer.parseInt(iTimeLength);
        } catch (NumberFormatException e) { // 超出 int 的秒数, 必然超过视频长度
            Toast.makeText(this, "剪辑的时间段不符合逻辑，超过了总视频长度！", Toast.LENGTH_SHORT).show();
            return;
        }
        // With duration 30, a start of 30 is rejected here. A start of 25 with length 10 reaches
        // 35 and fails the next check, while 25 with length 5 ends exactly at 30 and is accepted.
        if (sTime >= duration) {
            Toast.makeText(this, "输入剪辑的起始时间不符合逻辑！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sTime + clipLength > duration) {
            Toast.makeText(this, "剪辑的时间段不符合逻辑，超过了总视频长度！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The range is 0–100 to match onProgress, which scales the editor's fraction. The dialog
        // can't be cancelled, so it stays until success or failure dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle("正在处理");
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
        EpVideo epVideo = new EpVideo(videoPath);
        Log.e("xxx", "sTime-->" + sTime);
        Log.e("xxx", "iTimeLength-->" + clipLength);
        // 裁剪 ---> 设置裁剪开始时间、时长
        //sTime裁剪开始的时间 iTimeLength裁剪时长
        epVideo.clip(sTime, clipLength);

        //视频输出路径
        final String outPath = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";
        // Creates the output directory on first use.
        File file = new File(outPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // A current-millisecond prefix plus "out.mp4" gives successive runs distinct file names in
        // the same folder.
        final String outPutVideoPath = outPath + System.currentTimeMillis() + "out.mp4";
        EpEditor.OutputOption outputOption = new EpEditor.OutputOption(outPutVideoPath);
        // Success and failure switch to the UI thread with runOnUiThread before they touch the
        // dialog or views.
        EpEditor.exec(epVideo, outputOption, new OnEditorListener() {
            @Override
            public void onSuccess() {
                // Stored before the UI work so the result button can play the new file.
                resultVideoPath = outPutVideoPath;//视频处理成功的路径
                // 以下为成功之后的逻辑：
                ShearActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("保存到相册中,请稍后..");
                        // run saves the file to the album, and OnPostExecute does the UI cleanup
                        // after that.
                        new CallbackAsyncTask() {
                            @Override
                            public void run() {
                                SaveUtils.saveVideoToAlbum(ShearActivity.this, outPutVideoPath);
                            }

                            @Override
                            public void OnPostExecute() {
                                // An exception from dismiss is only logged, so the fields are
                                // still cleared and the tip still shows.
                                try {
                                    mProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Clearing both fields makes the user enter a new span for the
                                // next clip.
                                startTime.setText("");
                                timeLength.setText("");
                                showTipsDialog();
                            }
                        }.execute();
                    }
                });
            }

            @Override
            public void onFailure() {
                // 失败
                ShearActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShearActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                //进度
                mProgressDialog.setProgress((int) (progress * 100));
            }
        });
    }

    /**
     * Confirmation dialog. Its single button only closes it.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("视频剪辑完成，已保存到手机相册");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 显示视频
     *
     * @param path
     */
    private void showVideoInfo(final String path) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                replay.setEnabled(true);
                playerStandard.setUp(path, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                videoInfo.setVisibility(View.VISIBLE);
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                retr.setDataSource(path);
                duration = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                // release is declared to throw IOException, which is logged and ignored.
                try {
                    retr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                videoTime.setText("视频总时长：" + duration + "秒");
                shearTime.setText("剪切时间:大概从");
            }
        });
    }


    /**
     * Stops and releases every JC player instance when the activity goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }


    /**
     * On M and above, asks for read and write external storage and shows the explanation text. On
     * grant it opens the picker, and on refusal nothing more happens here. Below M, runtime
     * permissions don't exist, so the picker opens directly.
     */
    public void doRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build()
                    .setContext(this)
                    .mRequestCode(1001)
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setAutoOpenAppDetails(true)
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明",
                            "1.选择共享存储空间的视频文件,进行视频处理时,需要使用存储权限;\n" +
                                    "2.拒绝或关闭权限,将会影响功能的正常使用"))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> mNoPerms) {
                            super.onPermissionsDismiss(requestCode, mNoPerms);
                        }
                    })
                    .requestPermission();
        } else {
            doPassPermission();
        }
    }

    /**
     * Opens Matisse for a single video only, with camera capture through the FileProvider
     * authority packageName + ".provider". The two listeners only log. The pick returns to
     * onActivityResult under REQUEST_CODE.
     */
    public void doPassPermission() {
        Matisse.from(this)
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
                .forResult(REQUEST_CODE);
    }

    /**
     * Passes runtime permission results on to EasyPermissionHelper, which then calls the
     * EasyPermissionResult set in doRequestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
