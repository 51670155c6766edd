/*
 * Lets the user pick one video and one image, both behind a storage-permission check, and shows
 * them. It then runs an ffmpeg command that loops the image as the background and overlays the
 * video, scaled to 500x320, at its centre. The output is cut to the video's whole-second length,
 * saved under /EpMedia/ and copied to the album. The type field tells the shared permission path
 * which picker to open, so it must be set before doRequestPermission runs. videoPath and imagePath
 * are filled from picker results, and both must be non-empty before synthesis runs or the
 * watermark button appears.
 */
package com.ls2021.androidqushuiyin.activity.video;

import Jni.FFmpegCmd;
import VideoHandle.OnEditorListener;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.io.IOException;
import java.util.List;

/**
 * 视频与图片合成
 */
public class SynthesisActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Progress indicator shown while ffmpeg runs and hidden on success or failure. It shows no
     * numbers, because onProgress does nothing.
     */
    private ProgressBar progressBar;
    /**
     * Made visible once both an image and a video have been chosen.
     */
    private Button btWatermark;
    private Button selectVideo;
    private Button selectImage;
    private JCVideoPlayerStandard playerStandard;
    private ImageView imageView;
    private RelativeLayout rl_top;
    private SharedPreferencesSettings sps;

    /**
     * The two picker request codes let onActivityResult tell a video result from an image result.
     */
    private final int REQUEST_VIDEO_CODE = 10;
    private final int REQUEST_IMAGE_CODE = 9;

    /**
     * The empty string means "not chosen yet". toSynthesis, showVideoInfo and onActivityResult all
     * test for it.
     */
    private String videoPath = "";
    private String imagePath = "";
    private String resultVideoPath = "";

    private Handler handler = new Handler();

    /**
     * Only rl_top is registered here. selectVideo, selectImage and toSynthesis are public methods
     * that take the clicked View.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synthesis);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btWatermark = (Button) findViewById(R.id.btWatermark);
        selectVideo = (Button) findViewById(R.id.selectVideo);
        selectImage = (Button) findViewById(R.id.selectImage);
        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);
        imageView = (ImageView) findViewById(R.id.imageView);
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        rl_top.setOnClickListener(this);
    }

    /**
     * Runs only when both paths are set. Otherwise it shows a toast and does nothing else.
     */
    public void toSynthesis(View view) {
        if (!imagePath.equals("") && !videoPath.equals("")) {
            progressBar.setVisibility(View.VISIBLE);
            //视频输出路径
            final String outPath = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";
            File file = new File(outPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Current milliseconds plus "out.mp4" give each run its own file name in /EpMedia/.
            final String outPutVideoPath = outPath + System.currentTimeMillis() + "out.mp4";
            //1.获取视频的时长（秒）
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(videoPath);
            int duration = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            try {
                retr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //2.将图片叠加到视频中心位置 (参数逐个传入: 路径中可以有空格)
            String[] cmds = {"ffmpeg", "-loop", "1",
                    "-i", imagePath,
                    "-i", videoPath,
                    "-filter_complex", "[1:v]scale=500:320[fg];[0:v][fg]overlay=(W-w)/2:(H-h)/2",
                    "-b:v", "2000k",
                    "-t", "" + duration,//输出时间必须小于等于原本的视频长度
                    outPutVideoPath};

            // Runs the argument array through FFmpegCmd and reports through the same
            // OnEditorListener interface EpEditor uses.
            FFmpegCmd.exec(cmds, 0, new OnEditorListener() {
                @Override
                public void onSuccess() {
                    //合成视频成功
                    resultVideoPath = outPutVideoPath;
                    // run copies the file to the album, and OnPostExecute hides the bar and shows
                    // the tip dialog after that.
                    new CallbackAsyncTask() {
                        @Override
                        public void run() {
                            SaveUtils.saveVideoToAlbum(SynthesisActivity.this, outPutVideoPath);
                        }

                        @Override
                        public void OnPostExecute() {
                            try {
                                progressBar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            showTipsDialog();
                        }
                    }.execute();
                }

                @Override
                public void onFailure() {
                    // Switches to the UI thread before showing the toast and hiding the bar.
                    SynthesisActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SynthesisActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onProgress(float progress) {
                }
            });
        } else {
            Toast.makeText(this, "请选择视频或者图片", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirmation dialog. Its only button just closes it.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
     * Sets type before the permission request, because doPassPermission reads it later, possibly
     * after the permission callback.
     */
    public void selectVideo(View view) {
        type = 1;
        doRequestPermission();
    }

    /**
     * 1 opens the video picker, and any other value opens the image picker.
     */
    int type = 1;

    public void selectImage(View view) {
        type = 2;
        doRequestPermission();
    }

    /**
     * 显示视频
     *
     */
    private void showVideoInfo() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                playerStandard.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                if (!imagePath.equals("") && !videoPath.equals("")) {
                    btWatermark.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Code 1001 goes to EasyPermissionHelper. Video and image results are told apart by request
     * code, and each takes the first selected Uri.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_VIDEO_CODE && resultCode == RESULT_OK && data != null) {
            videoPath = UriUtils.getPath(this, Matisse.obtainResult(data).get(0));
            showVideoInfo();
        } else if (requestCode == REQUEST_IMAGE_CODE && resultCode == RESULT_OK && data != null) {
            imagePath = UriUtils.getPath(this, Matisse.obtainResult(data).get(0));
            imageView.setVisibility(View.VISIBLE);
            // The preview loads straight from the Uri, while imagePath keeps the converted file
            // path for ffmpeg.
            imageView.setImageURI(Matisse.obtainResult(data).get(0));
            //显示视频
            if (!videoPath.equals("")) {
                // Picking an image after a video calls showVideoInfo again, which restarts the
                // video preview.
                showVideoInfo();
            }
            if (!imagePath.equals("") && !videoPath.equals("")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        btWatermark.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Only the top bar is routed here, and it closes the screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_top:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Releases all JC player instances when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    /**
     * On M and above, asks for read and write storage and opens the picker on grant. On refusal
     * nothing further happens here. Below M it opens the picker directly.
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
                            "1.选择共享存储空间的视频或图片,进行处理时,需要使用存储权限;\n" +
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
     * Both branches limit Matisse to one item of a single media type. The image picker allows
     * originals and the video picker does not. Results come back under the matching request code.
     */
    public void doPassPermission() {
        if (type == 1) {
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
                    .forResult(REQUEST_VIDEO_CODE);
        } else {
            Matisse.from(this)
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
                    .originalEnable(true)
                    .maxOriginalSize(10)
                    .autoHideToolbarOnSingleTap(true)
                    .setOnCheckedListener(isChecked -> {
                        Log.e("isChecked", "onCheck: isChecked=" + isChecked);
                    })
                    .forResult(REQUEST_IMAGE_CODE);

        }
    }

    /**
     * Forwards runtime permission results to EasyPermissionHelper, which calls the result
     * callbacks set in doRequestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
