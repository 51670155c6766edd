/*
 * Shows the processed photo whose URL arrives as the "url" extra, and saves it to the gallery on
 * request. The save button checks storage permissions. The pass callback builds a progress dialog,
 * sets a DownLoadCallback on the DownloadManager singleton and requests srcPath with addHandler.
 * Progress reports show and update the dialog. Success decodes the downloaded file into a bitmap
 * sized by the screen and inserts it into MediaStore, while failure shows the error text.
 */
package com.ls2021.androidqushuiyin.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.FileToBitmap;
import com.ls2021.androidqushuiyin.util.PermissionsUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.log.Logger;
import com.ls2021.androidqushuiyin.util.network.download.DownLoadCallback;
import com.ls2021.androidqushuiyin.util.network.download.DownloadManager;

import java.io.File;

public class ImageResultActivity extends Activity implements View.OnClickListener {

    ImageView iv_logo;
    Button btn_save;
    /**
     * URL of the result image, read once from the "url" extra; both the Glide preview and the
     * download use it.
     */
    String srcPath;


    private TextView tv_base_title;
    private ImageView iv_left;
    private SharedPreferencesSettings sps;
    /**
     * Created fresh on each permitted save and shared by the three callback methods; only
     * onLoading shows it, and only onSuccess or onFailure dismiss it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_detail);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(this);
        srcPath = getIntent().getStringExtra("url");
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);

        tv_base_title = (TextView) findViewById(R.id.tv_base_title);
        tv_base_title.setText("证件照制作结果");
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);

        // The preview loads straight from the URL; saving fetches the same URL separately through
        // DownloadManager.
        Glide.with(this)
                .load(srcPath)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iv_logo);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;

            case R.id.btn_save:
                String[] mPermissionList = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Saving writes to shared storage, so the download starts only from passPermissons
                // once both permissions are held.
                PermissionsUtils.getInstance().chekPermissions(this, mPermissionList, permissionsResult);
                break;
        }
    }

    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void passPermissons() {
            mProgressDialog = new ProgressDialog(ImageResultActivity.this);
            mProgressDialog.setTitle("提示");
            mProgressDialog.setMessage("下载中, 请稍后...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the user cannot dismiss it while the download runs.
            mProgressDialog.setCancelable(false);

            DownloadManager mManager = DownloadManager.getInstance();
            // The callback is set before addHandler requests the URL, so the first progress report
            // already reaches it.
            mManager.setDownLoadCallback(new DownLoadCallback() {
                @Override
                public void onLoading(String url, int bytesWritten, int totalSize) {
                    super.onLoading(url, bytesWritten, totalSize);
                    Logger.e("xxx", "bytesWritten/totalSize=" + bytesWritten + "/" + totalSize);

                    // Max and progress are both in bytes, e.g. 51200 written of 204800 fills a
                    // quarter of the bar. show is called on every report, and the first call makes
                    // the dialog visible.
                    mProgressDialog.setMax(totalSize);
                    mProgressDialog.show();
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgress(bytesWritten);
                }

                @Override
                public void onSuccess(String url, String filePath) {
                    super.onSuccess(url, filePath);
                    try {
                        mProgressDialog.dismiss();
                        // Screen width and height in pixels are passed to FileToBitmap as the
                        // target size for decoding the downloaded file.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int screenWidth = dm.widthPixels;
                        int screenHeight = dm.heightPixels;
                        Bitmap newBitmap = FileToBitmap.getBitmapFromFile(new File(filePath), screenWidth, screenHeight);
                        // Named from the current time in milliseconds, so saves made at different
                        // moments get different titles.
                        final String fname = System.currentTimeMillis() + ".jpg";
                        // insertImage copies the bitmap into the system image store. Its returned
                        // URI string is not used. Any exception on this path is printed and told
                        // to the user instead of the saved toast.
                        String newImageUri = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), newBitmap, fname, "");
                        Toast.makeText(getApplicationContext(), "已保存到手机相册", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFailure(String url, String e) {
                    super.onFailure(url, e);
                    // The failure message from the download layer is shown to the user as is, then
                    // the dialog closes.
                    Toast.makeText(getApplicationContext(), e, Toast.LENGTH_SHORT).show();
                    Logger.e("xxx", "onFailure=" + url + "/" + e);
                    mProgressDialog.dismiss();
                }
            });

            mManager.addHandler(srcPath);

        }

        @Override
        public void forbitPermissons() {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


}
