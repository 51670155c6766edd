/*
 * Lets a signed-in user pick one video, copies it into the app's external files folder with two
 * extra bytes appended, and saves that copy to the album, so the copy's MD5 differs from the
 * source's. Tapping the tip area goes through a login check, then a storage-permission request,
 * then the Matisse picker. The picked path returns through onActivityResult and is stored in
 * videoPath. showVideoInfo then plays that video and shows its MD5. toMD5 reads videoPath, does
 * the copy, append and save as a task, and then shows the new file's MD5 and a notice.
 */
package com.ls2021.androidqushuiyin.activity.video;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.util.CallbackAsyncTask;
import com.ls2021.androidqushuiyin.util.SaveUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class MD5Activity extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferencesSettings sps;
    private TextView tv_old_md5, tv_new_md5;
    /**
     * Created when the field is initialised, so it is bound to the thread that builds the
     * activity; showVideoInfo posts its view updates through it.
     */
    private Handler handler = new Handler();
    private ProgressDialog mProgressDialog;  // 加载提示框

    private JCVideoPlayerStandard playerStandard;  //视频播放控件
    private RelativeLayout rl_top, rl_tip_select_video;
    private Button bt_md5, selectVideo;

    private final int REQUEST_VIDEO_CODE = 10;  //视频选择请求码
    /**
     * Stays empty until a video is picked; showVideoInfo only reveals the MD5 button when this is
     * non-empty.
     */
    private String videoPath = "";
    private String resultVideoPath = "";
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_md5);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));

        bt_md5 = (Button) findViewById(R.id.bt_md5);
        selectVideo = (Button) findViewById(R.id.selectVideo);
        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);
        // Hides every control and shows only a cover image, so the player is a plain preview until
        // showVideoInfo sets a source.
        playerStandard.thumbImageView.setImageResource(R.drawable.icon_video_cover);
        playerStandard.topContainer.setVisibility(View.GONE);
        playerStandard.bottomContainer.setVisibility(View.GONE);
        playerStandard.startButton.setVisibility(View.GONE);
        playerStandard.loadingProgressBar.setVisibility(View.GONE);
        playerStandard.bottomProgressBar.setVisibility(View.GONE);
        playerStandard.backButton.setVisibility(View.GONE);
        playerStandard.tinyBackImageView.setVisibility(View.GONE);
        imageView = (ImageView) findViewById(R.id.imageView);
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        rl_top.setOnClickListener(this);

        tv_old_md5 = (TextView) findViewById(R.id.tv_old_md5);
        tv_new_md5 = (TextView) findViewById(R.id.tv_new_md5);
        rl_tip_select_video = (RelativeLayout) findViewById(R.id.rl_tip_select_video);
        rl_tip_select_video.setOnClickListener(this);
    }

    /**
     * Streams the file in 1024-byte chunks into an MD5 digest. It returns null when the path is
     * not a regular file (including an empty path) or when any read fails.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 makes the 16 digest bytes read as a non-negative number. Without it, a first
        // byte of 0x80 or more would print with a minus sign.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        // BigInteger drops leading zero bytes, so a digest starting with 0x0f would print as only
        // 31 digits; %032x pads it back to 32 hex characters.
        return String.format("%032x", bigInt);
    }

    /**
     * 追加内容到文件
     */
    public void appendContent(File file, String content) throws Exception {
        // Opening with "rw" creates the file if it is absent. Seeking to the current length makes
        // the write extend the file instead of overwriting its start.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        long fileLength = raf.length();
        raf.seek(fileLength);
        // writeBytes keeps only the low byte of each char. "01" therefore adds exactly the two
        // bytes 0x30 and 0x31.
        raf.writeBytes(content);
        raf.close();
    }

    /**
     * 复制单个文件
     *
     * @param oldPath$Name 原文件
     * @param newPath$Name 复制后的文件
     * @param isOverlay    目标文件已存在时是否先删除
     * @return 是否完整复制
     */
    public boolean copyfile(File oldPath$Name, File newPath$Name, Boolean isOverlay) {
        // Each failed check returns false before any folder is created or any target file is
        // touched.
        if (!oldPath$Name.exists()) {  // 文件不存在时
            return false;
        } else if (!oldPath$Name.isFile()) {  // 不是文件时
            return false;
        } else if (!oldPath$Name.canRead()) {
            return false;
        }
        // 文件夹不存在时
        if (!newPath$Name.getParentFile().exists()) {
            newPath$Name.getParentFile().mkdirs();
        }
        // The existing target is deleted only when isOverlay is true. Even without the delete,
        // opening the FileOutputStream below truncates the existing file.
        if (newPath$Name.exists() && isOverlay) {
            // 删除存在的文件
            newPath$Name.delete();
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(oldPath$Name);
            FileOutputStream fileOutputStream = new FileOutputStream(newPath$Name);
            byte[] b = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns no more bytes. true is returned only
            // after both streams close without an exception.
            while ((read = fileInputStream.read(b)) > 0) {
                fileOutputStream.write(b, 0, read);
            }
            fileInputStream.close();
            fileOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //点击MD5加密，生成新的文件，并将文件保存到相册中
    public void toMD5(View view) {
        // videoPath is expected to hold the picked video. This method relies on the MD5 button
        // staying hidden until showVideoInfo has set that path.
        final File srcfile = new File(videoPath);//要转码的视频文件
        String pathRecord = getExternalFilesDir("/EpMedia").getAbsolutePath();
        File file = new File(pathRecord);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The millisecond timestamp in the name gives each run its own output file, such as
        // MD5<millis>out.mp4, so earlier results are not reused.
        final String path = pathRecord + File.separator + "MD5" + System.currentTimeMillis() + "out.mp4";
        DialogMaker.showProgressDialog(this, "处理中..", false);
        new CallbackAsyncTask() {
            // Left unset by any early return in run, so a null here covers copy failure, append
            // failure and save failure alike.
            String saved; // 相册中的文件, 复制、追加或保存失败时为 null

            @Override
            public void run() {
                File recordfile1 = new File(path);
                // A failed copy stops before the append, so no partly written file is changed
                // further or saved.
                if (!copyfile(srcfile, recordfile1, true)) {
                    return;
                }
                try {
                    appendContent(recordfile1, "01");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Saves the appended copy from the app folder into the album. Its result is the
                // album entry, or null when saving fails.
                saved = SaveUtils.saveVideoToAlbum(MD5Activity.this, path);
            }

            @Override
            public void OnPostExecute() {
                // The progress dialog opened before execute is closed first, on both the success
                // path and the failure path.
                DialogMaker.dismissProgressDialog();
                if (saved == null) {
                    Toast.makeText(MD5Activity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Hashes the copy at path in the app folder, not the album entry. With the two
                // appended bytes, this value differs from the one shown for the source.
                tv_new_md5.setText(getFileMD5(new File(path)));
                showTipsDialog();
            }
        }.execute();
    }

    /**
     * The single button has an empty listener, so tapping it only closes the dialog.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("视频文件的MD5值已修改成功,修改后的视频文件已保存至相册");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Same gate as the tip-area click: if the stored token or phone is empty, the login screen
     * opens instead of the picker.
     */
    public void selectVideo(View view) {
        String tokenID = sps.getPreferenceValue("tokenid", "");
        String userPhone = sps.getPreferenceValue("userPhone", "");
        if (TextUtils.isEmpty(tokenID) || TextUtils.isEmpty(userPhone)) {
            startActivity(new Intent(this, LoginMainActivity.class));
            return;
        } else {
            doRequestPermission();
        }
    }

    /**
     * 展示选择的视频信息
     */
    private void showVideoInfo() {
        // Posts the view updates through the handler, so they run on the handler's thread after
        // the current message finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                rl_tip_select_video.setVisibility(View.GONE);
                playerStandard.setVisibility(View.VISIBLE);
                playerStandard.setUp(videoPath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");
                playerStandard.startVideo();
                // The source file is hashed here, on the handler's thread, before the MD5 button
                // appears, so this value can be compared with the one toMD5 shows.
                tv_old_md5.setText(getFileMD5(new File(videoPath)));
                if (!videoPath.equals("")) {
                    bt_md5.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code given to EasyPermission in doRequestPermission. Results for it
        // go back to the helper, for example on return from the app settings page it may open.
        if (requestCode == 1001) {
            EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == REQUEST_VIDEO_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    List<Uri> uriList = Matisse.obtainResult(data);
                    // The picker allows only one selection, so the first URI is the whole result.
                    Uri uri = uriList.get(0);
                    // The URI is resolved to a file path because getFileMD5 and the copy in toMD5
                    // both work on File objects.
                    videoPath = UriUtils.getPath(this, uri);
                    showVideoInfo();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_top: // 结束当前activity
                finish();
                break;
            case R.id.rl_tip_select_video:
                String tokenID = sps.getPreferenceValue("tokenid", "");
                String userPhone = sps.getPreferenceValue("userPhone", "");
                // A missing token or phone sends the user to login, and the method returns without
                // requesting permission.
                if (TextUtils.isEmpty(tokenID) || TextUtils.isEmpty(userPhone)) {
                    startActivity(new Intent(this, LoginMainActivity.class));
                    return;
                } else {
                    doRequestPermission();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseAllVideos is static. The null check only confirms that onCreate got far enough to
        // find the player.
        if (playerStandard != null) {
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    /**
     * 获取权限
     */
    public void doRequestPermission() {
        // Below Android M, storage permissions are granted at install time, so the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build()
                    .setContext(MD5Activity.this) //上下文
                    .mRequestCode(1001) //请求码
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) //请求权限
                    .setAutoOpenAppDetails(true) //是否自动打开应用权限设置页面
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.选择共享存储空间的视频文件,进行视频处理时,需要使用存储权限;\n2.拒绝或关闭权限,将会影响功能的正常使用"))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            //权限已通过
                            doPassPermission();
                        }

                        // Only the superclass handling runs on denial, so the picker stays closed.
                        @Override
                        public void onPermissionsDismiss(int requestCode, @NonNull List<String> permission) {
                            super.onPermissionsDismiss(requestCode, permission);
                        }
                    }).requestPermission();
        } else {
            //权限已通过
            doPassPermission();
        }
    }

    /**
     * 通过权限
     */
    public void doPassPermission() {
        // Opens the picker for videos only, with one selection at most. Its result returns to
        // onActivityResult under REQUEST_VIDEO_CODE.
        Matisse.from(MD5Activity.this)
                .choose(MimeType.ofVideo(), false)//表示要显示哪种类型的资源
                .countable(true)  //true:选中后显示数字;false:选中后显示对号
                .captureStrategy(new CaptureStrategy(true, getPackageName() + ".provider")) //参数1 true表示拍照存储在共有目录，false表示存储在私有目录；参数2为FileProvider的authorities
                .maxSelectable(1) //选择的最多数量
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f) //缩略图的比例
                .imageEngine(new GlideEngine())  //使用Glide加载图片
                .originalEnable(false) //是否显示原图选项
                .maxOriginalSize(10) //最大原图选择大小
                .setOnSelectedListener((uriList, pathList) -> {
                    Log.e("onSelected", "onSelected: pathList=" + pathList);
                })
                .showSingleMediaType(true) //true:隐藏类型选择菜单; false:显示类型选择菜单
                .autoHideToolbarOnSingleTap(true)//单击时自动隐藏工具栏
                .setOnCheckedListener(isChecked -> {
                    Log.e("isChecked", "onCheck: isChecked=" + isChecked);
                })
                .forResult(REQUEST_VIDEO_CODE); //请求码
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system's answer for the runtime request to EasyPermissionHelper, which
        // handles the request made with code 1001.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
