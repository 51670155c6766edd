/*
 * Lets the user pick one video, preview it, and write a copy rotated by 90, 180 or 270 degrees,
 * optionally mirrored, which is then saved to the album. Picking goes from selectVideo through
 * doRequestPermission and doPassPermission to the Matisse picker. onActivityResult stores the
 * chosen path in videoPath, and showVideoInfo plays it. Two radio groups share one listener that
 * sets jxIndex (mirror) and xzIndex (angle). toAddWatermark turns those two fields into a rotation
 * on an EpVideo, renders it with EpEditor.exec, and saves the result through the same dialog and
 * background-task chain as the reverse screen. On the first launch, onCreate also copies a bundled
 * font into the app's external files directory.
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
import android.content.res.AssetManager;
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

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

public class RotationActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private SharedPreferencesSettings sps;
    private RelativeLayout rl_top;
    /**
     * Request code given to the picker in doPassPermission and checked in onActivityResult. It
     * must differ from 1001, which onActivityResult routes to the permission helper.
     */
    private final int REQUEST_VIDEO_CODE = 10;
    private ProgressDialog mProgressDialog;
    private JCVideoPlayerStandard playerStandard;
    /**
     * Path of the picked video. The empty string means none has been picked, and toAddWatermark
     * stops with a toast in that case.
     */
    private String videoPath="";
    private String resultVideoPath="";
    private Button selectVideo;
    private Button btWatermark;
    /**
     * Created on the main thread during construction, so showVideoInfo's posted work runs on the
     * UI thread.
     */
    private Handler handler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotation);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        btWatermark=(Button) findViewById(R.id.btWatermark);
        selectVideo=(Button) findViewById(R.id.selectVideo);

        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);
        playerStandard.thumbImageView.setImageResource(R.drawable.icon_video_cover);
        // Hides the player's built-in controls and progress bars, leaving the cover and the video
        // surface.
        playerStandard.topContainer.setVisibility(View.GONE);
        playerStandard.bottomContainer.setVisibility(View.GONE);
        playerStandard.startButton.setVisibility(View.GONE);
        playerStandard.loadingProgressBar.setVisibility(View.GONE);
        playerStandard.bottomProgressBar.setVisibility(View.GONE);
        playerStandard.backButton.setVisibility(View.GONE);
        playerStandard.tinyBackImageView.setVisibility(View.GONE);
        rl_top=(RelativeLayout) findViewById(R.id.rl_top);
        rl_top.setOnClickListener(this);
        RadioGroup rg=(RadioGroup)findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(this);
        // The rotation group uses the same listener as the mirror group. onCheckedChanged tells
        // the two groups apart only by button id, so the ids in the two groups must not overlap.
        RadioGroup rg_xz=(RadioGroup)findViewById(R.id.rg_xz);
        rg_xz.setOnCheckedChangeListener(this);

        // Uses the same "is" file and "isfer" key as ReverseActivity. The flag is committed before
        // the copy, so across both screens the font copy runs at most once.
        SharedPreferences preferences=getSharedPreferences("is", MODE_PRIVATE);
        boolean isFirst = preferences.getBoolean("isfer", true);
        SharedPreferences.Editor editor = preferences.edit();
        if(isFirst){
            editor.putBoolean("isfer", false);
            editor.commit();
            // The Video folder must exist before FileOutputStream opens a file inside it.
            File f=new File(getExternalFilesDir(null).getAbsolutePath()+"/Video");
            if(!f.exists()) {
                f.mkdirs();
            }
            try
            {
                AssetManager assetManager =getResources().getAssets();
                InputStream is =assetManager.open("typeface.ttf");
                FileOutputStream fileOutputStream = new FileOutputStream(getExternalFilesDir(null).getAbsolutePath()+"/Video/typeface.ttf");
                // Copies the asset in 512-byte chunks until read returns -1 at end of stream.
                byte[] buf = new byte[512];
                int len = 0;
                while ((len = is.read(buf)) > 0)
                {
                fileOutputStream.write(buf, 0, len);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                is.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    private int jxIndex = 0;//镜像index  0
    private int xzIndex = 1;//旋转index  -> 1 =90°  2=180° 3=270度
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switches on the group's checked id, so a change in either group updates only the field
        // that belongs to that group. Unlisted ids change nothing.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.radioButton_1:
                jxIndex = 0;
                break;
            case R.id.radioButton_2:
                jxIndex = 1;
                break;
            case R.id.radioButton_xz2:
                xzIndex=1;
                break;
            case R.id.radioButton_xz3:
                xzIndex=2;
                break;
            case R.id.radioButton_xz4:
                xzIndex=3;
                break;
        }
    }

    public void toAddWatermark(View view){
        // Without a picked video, a toast asks the user to choose one and processing does not
        // start.
        if (videoPath.equals("")) {
            Toast.makeText(RotationActivity.this, "请选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fresh dialog that the user cannot dismiss is built for each run. Its 0–100 scale
        // matches the mapping in onProgress.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle("正在处理");
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
        EpVideo epVideo = new EpVideo(videoPath);
        // 旋转和镜像同时使用
        int rotationAngle=90;
        if(xzIndex==1){//90度
            rotationAngle=90;
        }else if(xzIndex==2){
            rotationAngle=180;//180
        }else if(xzIndex==3){
            rotationAngle=270;//270
        }
        boolean mirror;
        // Mirroring is on only when radioButton_2 has set jxIndex to 1.
        if (jxIndex != 1) {
            mirror = false;
        } else {
            mirror = true;
        }
        // The angle and the mirror flag are applied together in one call on epVideo, so a single
        // exec produces both effects.
        epVideo.rotation(rotationAngle, mirror);

        // Output goes to an EpMedia folder under the app's external files directory, which is
        // created if it is missing.
        String dir = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Prefixing the name with the current time in milliseconds gives each run its own output
        // file.
        String outPath = dir + System.currentTimeMillis() + "out.mp4";
        // Renders epVideo, with its rotation, into outPath. The success and failure callbacks move
        // to the UI thread before touching views.
        EpEditor.exec(epVideo, new EpEditor.OutputOption(outPath), new OnEditorListener() {
            @Override
            public void onSuccess() {
                resultVideoPath=outPath;
                RotationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("保存到相册中,请稍后..");
                        // The save runs in the task's run method. OnPostExecute closes the
                        // progress dialog and then shows the completion dialog, so that dialog
                        // appears only after saving.
                        new CallbackAsyncTask() {
                            @Override
                            public void run() {
                                SaveUtils.saveVideoToAlbum(RotationActivity.this,  outPath);
                            }

                            @Override
                            public void OnPostExecute() {
                                // Any exception from dismiss is printed, and the completion dialog
                                // still appears.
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

            @Override
            public void onFailure() {
                // On failure, a toast reports that the edit failed and the progress dialog is
                // closed, so the user can try again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RotationActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                // Progress arrives as a fraction. For example, 0.75 becomes 75 on the 0–100 bar.
                mProgressDialog.setProgress((int) (progress * 100));
            }
        });
    }

    /**
     * Confirms that the video was saved. The button's empty handler means tapping it only closes
     * the dialog.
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
     * Starts the permission-then-picker chain. The picker opens only after access is granted, or
     * straight away before Android M.
     */
    public void selectVideo(View view){
        doRequestPermission();
    }

    /**
     * Runs player setup on the UI thread through the handler. The process button is shown only
     * when videoPath is non-empty.
     */
    private void showVideoInfo(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                playerStandard.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                if(!videoPath.equals("")){
                    btWatermark.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 页面返回结果的回调
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the permission request code from doRequestPermission. The helper receives
        // results from screens it opened.
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        // A cancelled pick or a missing intent leaves videoPath unchanged. Only the first URI is
        // read, which matches maxSelectable(1).
        if (requestCode == REQUEST_VIDEO_CODE && resultCode == RESULT_OK && data != null) {
            List<Uri> mSelected = Matisse.obtainResult(data);
            //获取选择的视频uri的集合
            videoPath = UriUtils.getPath(RotationActivity.this, mSelected.get(0));
            showVideoInfo();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the top bar closes the screen.
            case R.id.rl_top:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player library's playback when the screen is destroyed.
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    /**
     * 请求权限
     */
    public void doRequestPermission() {
        // Runtime permission requests exist only from Android M. Older devices go straight to the
        // picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build()
                    .setContext(this)
                    .mRequestCode(1001)
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setAutoOpenAppDetails(true)
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.选择共享存储空间的视频文件,进行视频处理时,需要使用存储权限;\n" +
                            "2.拒绝或关闭权限,将会影响功能的正常使用"))
                    .mResult(new EasyPermissionResult() {
                        // Only a grant continues to the picker.
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            doPassPermission();
                        }

                        // When permission is refused, nothing more happens, so no picker opens.
                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> permissions) {
                            super.onPermissionsDismiss(requestCode, permissions);
                        }
                    }).requestPermission();
        } else {
            doPassPermission();
        }
    }

    /**
     * 申请权限成功后的下一步
     */
    public void doPassPermission() {
        // Allows one video and no other media type. The capture authority must match a
        // FileProvider that the app declares. The pick returns through onActivityResult with
        // REQUEST_VIDEO_CODE.
        int maxCount = 1;
        Matisse.from(this)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .captureStrategy(new CaptureStrategy(true, getPackageName() + ".provider"))
                .maxSelectable(maxCount)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .setOnSelectedListener((uriList, pathList) -> Log.e("onSelected", "onSelected: pathList=" + pathList))
                .showSingleMediaType(true)
                .originalEnable(false)
                .maxOriginalSize(10)
                .autoHideToolbarOnSingleTap(true)
                .setOnCheckedListener(isChecked -> Log.e("isChecked", "onCheck: isChecked=" + isChecked))
                .forResult(REQUEST_VIDEO_CODE);
    }




    /**
     * Passes permission results to the helper so that the request from doRequestPermission can
     * reach its onPermissionsAccess or onPermissionsDismiss callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


}
