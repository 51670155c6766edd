/*
 * Lets the user pick one video and one image with the Matisse picker, preview the video, and burn
 * the image into the video at a position and size typed into four fields. selectVideo and
 * selectImage set the type field and request storage permission. doPassPermission then reads type
 * to open the matching picker, and onActivityResult stores the chosen path and refreshes the
 * preview. toAddWatermark runs only once both paths are non-empty. It writes the edited mp4 with
 * EpEditor into the app's external files directory, copies it to the album and shows a completion
 * dialog.
 */
package com.ls2021.androidqushuiyin.activity.video;

import VideoHandle.EpDraw;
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
import android.widget.ImageView;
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

public class ImageWatermarkActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Picker request codes that onActivityResult uses to tell a video pick from an image pick;
     * 1001 is kept separately for the permission helper.
     */
    private final int REQUEST_VIDEO_CODE = 10;
    private final int REQUEST_IMAGE_CODE = 9;
    private ImageView imageView;
    private JCVideoPlayerStandard playerStandard;
    /**
     * An empty string means nothing has been chosen yet; toAddWatermark, showVideoInfo and
     * onActivityResult all test these paths with equals("").
     */
    private String videoPath = "";
    private String imagePath = "";
    private String resultVideoPath = "";
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showVideoInfo and onActivityResult use it to run view updates after the current work.
     */
    private Handler handler = new Handler();
    private ProgressDialog mProgressDialog;
    private RelativeLayout rl_top;
    private Button selectVideo;
    private Button selectWatermark;
    private Button btWatermark;
    private EditText et_text_x;
    private EditText et_text_y;
    private EditText et_text_width;
    private EditText et_text_hight;
    private SharedPreferencesSettings sps;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));

        btWatermark = (Button) findViewById(R.id.btWatermark);
        selectVideo = (Button) findViewById(R.id.selectVideo);
        selectWatermark = (Button) findViewById(R.id.selectWatermark);

        // Every control of the player is hidden so it acts only as a preview surface, showing the
        // cover image until a video is set up.
        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);
        playerStandard.thumbImageView.setImageResource(R.drawable.icon_video_cover);
        playerStandard.topContainer.setVisibility(View.GONE);
        playerStandard.bottomContainer.setVisibility(View.GONE);
        playerStandard.startButton.setVisibility(View.GONE);
        playerStandard.loadingProgressBar.setVisibility(View.GONE);
        playerStandard.bottomProgressBar.setVisibility(View.GONE);
        playerStandard.backButton.setVisibility(View.GONE);//不需要返回按钮
        playerStandard.tinyBackImageView.setVisibility(View.GONE);

        imageView = (ImageView) findViewById(R.id.imageView);
        rl_top=(RelativeLayout) findViewById(R.id.rl_top);
        // Tapping the top bar closes the activity through onClick.
        rl_top.setOnClickListener(this);

        et_text_x=(EditText) findViewById(R.id.et_text_x);
        et_text_y=(EditText) findViewById(R.id.et_text_y);
        et_text_width=(EditText) findViewById(R.id.et_text_width);
        et_text_hight=(EditText) findViewById(R.id.et_text_hight);


    }

    /**
     * Validates in a fixed order (both files chosen, then position, then size) and stops at the
     * first failure with a toast. Only emptiness is checked here; numeric parsing happens later,
     * after the progress dialog is already showing.
     */
    public void toAddWatermark(View view) {
        String xText = et_text_x.getText().toString();
        String yText = et_text_y.getText().toString();
        String width = et_text_width.getText().toString();
        String hight = et_text_hight.getText().toString();

        if (imagePath.equals("") || videoPath.equals("")) {
            Toast.makeText(this, "请选择视频或者水印图片", Toast.LENGTH_SHORT).show();
            return;
        }

        if (xText.equals("") || yText.equals("") ) {
            Toast.makeText(this, "请填写水印图片位置", Toast.LENGTH_SHORT).show();
            return;
        }

        if (width.equals("") || hight.equals("") ) {
            Toast.makeText(this, "请填写水印图片大小", Toast.LENGTH_SHORT).show();
            return;
        }





        // The dialog cannot be cancelled by back or an outside touch, so it stays up until a
        // success, failure or parse-error path dismisses it. The max of 100 matches the scaling in
        // onProgress.
        mProgressDialog = new ProgressDialog(this);
        // 设置进度条风格，风格为长形条
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle("正在处理");
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
        final EpVideo epVideo = new EpVideo(videoPath);
        try {
            // Any field that is not a plain integer (for example "12.5" or a lone "-") throws
            // here. Because the dialog is already showing, it must be dismissed before returning.
            EpDraw epDraw = new EpDraw(imagePath, Integer.parseInt(xText), Integer.parseInt(yText), Integer.parseInt(width),Integer.parseInt(hight), false);
            epVideo.addDraw(epDraw);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "编辑失败", Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();
            return;
        }
        // Output goes to the app-specific external files directory; the result of mkdirs is not
        // checked.
        final String outputDirectory = getExternalFilesDir(null).getAbsolutePath() + "/" + "EpMedia/";
        File file = new File(outputDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Using the millisecond clock as a prefix keeps runs apart, e.g. 1700000000000 gives
        // ".../EpMedia/1700000000000out.mp4".
        final String outputPath = outputDirectory + System.currentTimeMillis() + "out.mp4";
        // onSuccess and onFailure wrap their dialog and toast work in runOnUiThread, so those UI
        // calls run on the main thread whichever thread the editor calls back on.
        EpEditor.exec(epVideo, new EpEditor.OutputOption(outputPath), new OnEditorListener() {
            @Override
            public void onSuccess() {
                resultVideoPath = outputPath;
                ImageWatermarkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same dialog stays open and only its message changes, so the user
                        // stays blocked while the file is copied to the album.
                        mProgressDialog.setMessage("保存到相册中,请稍后..");
                        new CallbackAsyncTask() {
                            @Override
                            public void run() {
                                // The album copy is given the exact file the editor just wrote.
                                SaveUtils.saveVideoToAlbum(ImageWatermarkActivity.this, outputPath);
                            }
                            @Override
                            public void OnPostExecute() {
                                // Any exception from dismiss is caught and printed, so the
                                // completion dialog below is still shown.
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImageWatermarkActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                //这里获取处理进度
                mProgressDialog.setProgress((int) (progress * 100));

            }
        });
    }

    /**
     * Reports that the edit and the album save are done. The button's handler is empty because an
     * AlertDialog button closes the dialog on its own.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("视频添加图片水印完成，已保存到手机相册");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {


            }
        });
        builder.show();
    }

    public void selectVideo(View view) {
        // Type 1 is read later by doPassPermission, which may run only after the user grants
        // permission asynchronously.
        type = 1;
        doRequestPermission();
    }

    public void selectImage(View view) {
        // Any value other than 1 makes doPassPermission open the image picker.
        type = 2;
        doRequestPermission();
    }

    private void showVideoInfo() {
        // Posted to the handler so the player is set up on the main thread after onActivityResult
        // returns. setUp is given an empty title, and startVideo plays the preview at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playerStandard.setUp(videoPath
                        , JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                // The watermark button appears only after both a video and an image are chosen,
                // whichever is picked first.
                if (!imagePath.equals("") && !videoPath.equals("")) {
                    btWatermark.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches mRequestCode in doRequestPermission, so the helper can re-check the grant
        // when the user comes back.
        if (requestCode == 1001) {
            //从设置页面返回，再次处理逻辑
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == REQUEST_VIDEO_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                // Only element 0 is read because both pickers set maxSelectable(1).
                videoPath = UriUtils.getPath(ImageWatermarkActivity.this, Matisse.obtainResult(data).get(0));
                showVideoInfo();
            }

        } else if (requestCode == REQUEST_IMAGE_CODE && resultCode == RESULT_OK) {

            if (data != null) {
                imagePath = UriUtils.getPath(ImageWatermarkActivity.this, Matisse.obtainResult(data).get(0));
                imageView.setVisibility(View.VISIBLE);
                // The preview uses the picker's URI directly, while imagePath holds the resolved
                // file path that EpDraw needs.
                imageView.setImageURI(Matisse.obtainResult(data).get(0));
                // Choosing a new image sets up and restarts the preview when a video is already
                // chosen.
                if (!videoPath.equals("")) {
                    showVideoInfo();
                }

                // This covers picking the image after the video. Showing the button is posted to
                // the handler, like the other view updates.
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
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_top:
                finish();
                break;
        }
    }

    /**
     * Defaults to 1 (video). Only the select methods change it.
     */
    private int type = 1;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerStandard != null) {
            // releaseAllVideos is static, so it stops whatever player instance is active, not only
            // this one.
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    public void doRequestPermission() {
        // Before Android M, storage permissions are granted at install time, so the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build()
                    .setContext(this)
                    .mRequestCode(1001)
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setAutoOpenAppDetails(true)
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.选择共享存储空间的视频或图片,进行处理时,需要使用存储权限;\n2.拒绝或关闭权限,将会影响功能的正常使用"))//自定义弹窗提示内容
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            //允许权限，进入后续操作
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> permissions) {
                            // On denial, nothing beyond the superclass handling happens and no
                            // picker is opened.
                            super.onPermissionsDismiss(requestCode, permissions);
                        }
                    }).requestPermission();
        } else {
            doPassPermission();
        }
    }

    public void doPassPermission() {

        // The two picker setups differ only in media type, originalEnable and the request code
        // that routes the result in onActivityResult.
        if (type == 1) {
            Matisse.from(this)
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermission decide and call the onPermissionsAccess or
        // onPermissionsDismiss callbacks set in doRequestPermission.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
