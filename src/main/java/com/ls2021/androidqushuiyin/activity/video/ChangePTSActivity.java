/*
 * Lets the user pick one video, preview it, choose one of six playback speeds, and re-encode it
 * with EpEditor.changePTS into the app's external EpMedia folder, then saves the output to the
 * album. Control runs selectVideo → doRequestPermission → doPassPermission → onActivityResult →
 * showVideoInfo, and then toAddWatermark when the now-visible button is pressed. State shared
 * across these steps is videoPath, set by the picker, selectIndex, set by the radio group, and
 * mProgressDialog, created per run and closed by the editor callbacks. On first launch only,
 * onCreate also copies the typeface.ttf asset into the app's external Video folder.
 */
package com.ls2021.androidqushuiyin.activity.video;

import VideoHandle.EpEditor;
import VideoHandle.EpVideo;
import VideoHandle.OnEditorListener;

import android.Manifest;
import android.app.Activity;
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
import android.widget.RadioGroup;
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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class ChangePTSActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private final int REQUEST_VIDEO_CODE = 10;
    private Button btWatermark;
    private Button selectVideo;
    /**
     * Stays "" until a video is picked. toAddWatermark checks it against "" to refuse processing,
     * and showVideoInfo uses it to reveal the action button.
     */
    private String videoPath = "";
    private String resultVideoPath = "";
    private JCVideoPlayerStandard playerStandard;
    private Handler handler = new Handler();
    private ProgressDialog mProgressDialog;
    /**
     * Defaults to 1, which maps to 1x speed in toAddWatermark until the radio group reports
     * another choice.
     */
    private int selectIndex = 1;

    private SharedPreferencesSettings sps;

    private RelativeLayout rl_top;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pts);
        ZZApplication.getInstance().addActivity(this);

        sps = new SharedPreferencesSettings(this);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));

        btWatermark = (Button) findViewById(R.id.btWatermark);
        selectVideo = (Button) findViewById(R.id.selectVideo);
        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);

        // Hides all of the player's controls and overlays, so the preview shows only the cover
        // image and then the playing video.
        playerStandard.thumbImageView.setImageResource(R.drawable.icon_video_cover);
        playerStandard.topContainer.setVisibility(View.GONE);
        playerStandard.bottomContainer.setVisibility(View.GONE);
        playerStandard.startButton.setVisibility(View.GONE);
        playerStandard.loadingProgressBar.setVisibility(View.GONE);
        playerStandard.bottomProgressBar.setVisibility(View.GONE);
        playerStandard.backButton.setVisibility(View.GONE);
        playerStandard.tinyBackImageView.setVisibility(View.GONE);

        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        rl_top.setOnClickListener(this);

        ((RadioGroup) findViewById(R.id.rg)).setOnCheckedChangeListener(this);


        //实例化SharedPreferences对象（参数1：存储节点文件名称，参数2：读写方式）
        SharedPreferences mySharePreferences = getSharedPreferences("is", Activity.MODE_PRIVATE);

        //实例化SharedPreferences.Editor对象
        SharedPreferences.Editor editor = mySharePreferences.edit();
        // The "isfer" flag in the "is" preferences defaults to true and is committed as false
        // before the copy. Only the first launch copies the font, and a failed copy is not retried
        // on later launches.
        boolean fer = mySharePreferences.getBoolean("isfer", true);
        if (fer) {
            fer = false;
            editor.putBoolean("isfer", fer);
            editor.commit();
        } else {
            // Returning here skips only the font copy. All views and listeners above are already
            // wired.
            return;
        }

        // getExternalFilesDir(null) is the app-specific external folder. mkdirs also creates any
        // missing parents before the file is opened.
        File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/Video");
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            InputStream myInput;
            myInput = this.getAssets().open("typeface.ttf");
            java.io.OutputStream myOutput = new FileOutputStream(getExternalFilesDir(null).getAbsolutePath() + "/Video/typeface.ttf");
            byte[] buffer = new byte[512];
            int length;
            // read returns -1 at end of stream, which ends the loop. Each pass writes exactly the
            // bytes read, up to 512.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            //清空缓存，关闭输入输出流
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The id is read back from the group, not from checkedId. An unknown id leaves selectIndex
        // unchanged.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.radioButton_0:
                selectIndex = 0;
                break;
            case R.id.radioButton_1:
                selectIndex = 1;
                break;
            case R.id.radioButton_2:
                selectIndex = 2;
                break;
            case R.id.radioButton_3:
                selectIndex = 3;
                break;
            case R.id.radioButton_4:
                selectIndex = 4;
                break;
            case R.id.radioButton_5:
                selectIndex = 5;
                break;
            default:
                break;
        }
    }

    public void toAddWatermark(View view) {

        if (videoPath.equals("")) {
            Toast.makeText(this, "请选择视频", Toast.LENGTH_SHORT).show();
        } else {
            // A new non-cancellable dialog is built per run, with a 0–100 scale that onProgress
            // fills. The user cannot dismiss it while the editor works.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setTitle("正在处理");
            mProgressDialog.setProgress(0);
            mProgressDialog.show();

            EpVideo epVideo = new EpVideo(videoPath);
            // Index to speed is 0.5 × (index + 1). For example, index 3 gives 2.0 and index 5
            // gives 3.0. Any index outside 0–5 keeps the default 1.
            double speed = 1;
            if (selectIndex == 0) {
                speed = 0.5;
            } else if (selectIndex == 1) {
                speed = 1;
            } else if (selectIndex == 2) {
                speed = 1.5;
            } else if (selectIndex == 3) {
                speed = 2;
            } else if (selectIndex == 4) {
                speed = 2.5;
            } else if (selectIndex == 5) {
                speed = 3;
            }
            // Output goes under the app's external files in EpMedia, created on demand.
            String outputDir = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";
            final File outputFile = new File(outputDir);
            if (!outputFile.exists()) {
                outputFile.mkdirs();
            }
            // The name is the current time in milliseconds followed by "out.mp4", so successive
            // runs produce distinct files.
            final String path = outputDir + System.currentTimeMillis() + "out.mp4";
            // The chosen speed is narrowed to float for changePTS, with EpEditor.PTS.ALL passed as
            // given. The three callbacks below drive the dialog.
            EpEditor.changePTS(videoPath, path, (float) speed, EpEditor.PTS.ALL, new OnEditorListener() {
                @Override
                public void onSuccess() {
                    // The output path is recorded only when encoding succeeds.
                    resultVideoPath = path;
                    ChangePTSActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.setMessage("保存到相册中,请稍后..");
                            new CallbackAsyncTask() {
                                @Override
                                public void run() {
                                    // Copies the encoded file into the device album. The dialog stays up
                                    // with the "saving" message until OnPostExecute.
                                    SaveUtils.saveVideoToAlbum(ChangePTSActivity.this, path);
                                }

                                @Override
                                public void OnPostExecute() {
                                    try {
                                        // Any exception from dismiss is caught and logged, so the
                                        // completion dialog is still shown.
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

                @Override
                public void onFailure() {
                    // Failure handling is posted to the UI thread before touching the toast and
                    // dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChangePTSActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                            mProgressDialog.dismiss();
                        }
                    });
                }

                @Override
                public void onProgress(float progress) {
                    // Progress is scaled to the dialog's 0–100 range. For example, 0.42 becomes
                    // 42, and the int cast drops the fraction.
                    mProgressDialog.setProgress((int) (progress * 100));
                }
            });

        }
    }

    /**
     * Purely informational. The button's listener is empty, so pressing it only closes the dialog.
     */
    private void showTipsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage("视频处理完成，已保存到手机相册");
        dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.show();
    }

    /**
     * Unlike the image screen, no login check happens here before asking for permission.
     */
    public void selectVideo(View view) {
        doRequestPermission();
    }

    private void showVideoInfo() {
        // Posted through handler, which was created with the activity, so the player is set up on
        // the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playerStandard.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                // The button that starts processing appears only once a non-empty path is known.
                if (!videoPath.equals(""))
                    btWatermark.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the picker's REQUEST_VIDEO_CODE is handled. A cancelled or
        // empty result leaves videoPath as it was.
        if (requestCode == REQUEST_VIDEO_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                List<Uri> result = Matisse.obtainResult(data);
                // Only the first URI is used, since the picker allows one selection. The resolved
                // path replaces any previous video.
                videoPath = UriUtils.getPath(this, result.get(0));
                showVideoInfo();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_top: {
                finish();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseAllVideos is static. The null check only skips it when onCreate never found the
        // player view.
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    //申请选择视频权限
    public void doRequestPermission() {
//申请动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1001 identifies this permission request. Only on grant does
            // onPermissionsAccess open the picker, and a denial does nothing further.
            EasyPermission.build()//调用工具类
                    .setContext(ChangePTSActivity.this)//关键，上下文为调用点
                    .mRequestCode(1001)//自定义请求码，必须有
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)//要操作的权限
                    .setAutoOpenAppDetails(true)//自动打开应用设置
                    .mAlertInfo(new PermissionAlertInfo(
                            "权限使用说明",
                            "1.选择共享存储空间的视频文件,进行视频处理时,需要使用存储权限;" +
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
        // Picker limited to one video in portrait, with camera capture through the package's
        // ".provider" FileProvider. The result comes back to onActivityResult under
        // REQUEST_VIDEO_CODE.
        Matisse.from(ChangePTSActivity.this)
                .choose(MimeType.ofVideo(), false)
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
                .forResult(REQUEST_VIDEO_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is what lets EasyPermission match the result to the request and call the
        // mResult callback set in doRequestPermission.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, ChangePTSActivity.this);
    }
}
