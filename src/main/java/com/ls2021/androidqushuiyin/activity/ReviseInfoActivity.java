/*
 * Lets the user change their avatar, nickname and gender. initView fills the form from values
 * stored in SharedPreferencesSettings. Tapping the header asks for storage permission and opens
 * the Matisse picker. onActivityResult checks the picked file, then a Handler message starts a
 * multipart upload whose reply sets imageUrl. The save button checks the nickname, turns the
 * gender label back into a code in sexy and calls request(55); doInBackground sends nickname, sexy
 * and imageUrl through action.updateUserData, and onSuccess closes the screen on code "200". The
 * fields nickname, sexy and imageUrl are state shared by the click handler, the upload callback
 * and doInBackground.
 */
package com.ls2021.androidqushuiyin.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.video.UriUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.CircleImageView;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 编辑资料
 */
public class ReviseInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_base_title, tv_right;
    private RelativeLayout mHeaderLayout;
    private RelativeLayout genderlayout;
    private EditText mNickname;
    private RelativeLayout mNicknameLayout;
    private TextView mTvEditGender;
    private Button mBtnEditSave;
    private CircleImageView mSrivEditHeader;
    /**
     * Local file path of the picked image; it stays empty until a pick succeeds and is reset to
     * empty when the resolved path has no file.
     */
    private String imagePath = "";
    /**
     * Starts as the displayed nickname; each save click replaces it with the trimmed text, which
     * doInBackground sends.
     */
    private String nickname = "";
    private String base64Face = "";
    private SharedPreferencesSettings sps;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_info);
        ZZApplication.getInstance().addActivity(this);
        sps = new SharedPreferencesSettings(this);
        tv_base_title = findViewById(R.id.tv_base_title);
        tv_base_title.setText(R.string.edit_info);
        tv_right = findViewById(R.id.tv_right);
        tv_right.setVisibility(View.GONE);
        iv_left = findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(this);
        initView();
    }

    /**
     * Binds views and listeners, then fills the form from stored values, so it must run after
     * setContentView and after sps is created.
     */
    private void initView() {
        mSrivEditHeader = findViewById(R.id.sriv_edit_header);
        mHeaderLayout = findViewById(R.id.headerLayout);
        mNickname = findViewById(R.id.nickname);
        mNicknameLayout = findViewById(R.id.nicknameLayout);
        mTvEditGender = findViewById(R.id.tv_edit_gender);
        mBtnEditSave = findViewById(R.id.btn_edit_save);
        genderlayout = findViewById(R.id.genderlayout);
        genderlayout.setOnClickListener(this);
        mBtnEditSave.setOnClickListener(this);
        mNicknameLayout.setOnClickListener(this);
        mHeaderLayout.setOnClickListener(this);
        // Each stored value defaults to an empty string when absent.
        String userUrl = sps.getPreferenceValue("userUrl", "");
        String userName = sps.getPreferenceValue("userName", "");
        String gender = sps.getPreferenceValue("gender", "");
        String userCode = sps.getPreferenceValue("userCode", "");

        try {
            // When the stored avatar URL fails to load, Glide shows the error drawable instead.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .error(R.drawable.mine_image_defaul_n)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this).load(userUrl).apply(options).into(mSrivEditHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        nickname = userName;
        // With no stored name, the nickname becomes the app name with the user code appended: a
        // userCode of "1024" gives the app name followed by "1024".
        if (TextUtils.isEmpty(userName)) {
            nickname = getString(R.string.app_name) + userCode;
        }
        mNickname.setText(nickname);
        // Maps the stored code to a label: "0" to the literal unknown label, "1" to text_nan, "2"
        // to text_niv. Any other value leaves the layout's default text. The save click reverses
        // this mapping by comparing label text.
        if ("0".equals(gender)) {
            mTvEditGender.setText("未知");
        } else if ("1".equals(gender)) {
            mTvEditGender.setText(getResources().getString(R.string.text_nan));
        } else if ("2".equals(gender)) {
            mTvEditGender.setText(getResources().getString(R.string.text_niv));
        }
    }


    /**
     * Every clickable view routes here by id; only the save branch reads the form.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headerLayout:
                // Changing the avatar starts with the permission check; the picker opens only once
                // access is granted.
                doRequestPermission();
                break;
            case R.id.genderlayout:
                showDilogMenu(ReviseInfoActivity.this);
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_edit_save:
                nickname = mNickname.getText().toString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    Toast.makeText(this, getString(R.string.must_nickname), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog stays up until onSuccess or onFailure dismisses it.
                DialogMaker.showProgressDialog(this, getString(R.string.text_upload), true);
                String sex = mTvEditGender.getText().toString().trim();
                // Reverses the mapping in initView: text_niv gives "2", text_nan gives "1", and
                // anything else, including the unknown label, gives "0".
                sexy = "0";
                if (getResources().getString(R.string.text_niv).equals(sex)) {
                    sexy = "2";
                }
                if (getResources().getString(R.string.text_nan).equals(sex)) {
                    sexy = "1";
                }
                // 55 is the code that doInBackground and onSuccess switch on. imageUrl is sent as
                // it stands at this moment, which is empty if no upload has succeeded.
                request(55);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one doPassPermission passes to Matisse.forResult.
        switch (requestCode) {
            case 1:
                // A null intent, as when the picker closes without a choice, changes nothing.
                if (data != null) {
                    List<Uri> images = Matisse.obtainResult(data);
                    // Only the first Uri is read; the picker is limited to one selection.
                    imagePath = UriUtils.getPath(this, images.get(0));
                    if (new File(imagePath).exists()) {
                        File file = new File(imagePath);
                        // Decoding the whole file checks that it is a readable image.
                        // BitmapFactory returns null otherwise, and then nothing is uploaded.
                        Bitmap faceBitmap = file2Bitmap(imagePath);
                        if (null == faceBitmap) {
                            Toast.makeText(ReviseInfoActivity.this, "图片不适合设置为头像，请更换图片", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e("xxx", "faceBitmap-->" + faceBitmap);
                            // The Handler shows the progress dialog and starts the upload. The
                            // Glide preview below runs right after, so the local file shows before
                            // any server reply.
                            mHandle.sendEmptyMessage(1);

                            try {
                                RequestOptions options = new RequestOptions()
                                        .centerCrop()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                                Glide.with(this).load(imagePath).apply(options).into(mSrivEditHeader);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        imagePath = "";
                        Toast.makeText(this, R.string.header_obtain_err, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 1001:
                // 1001 is the request code that doRequestPermission gives EasyPermission, so its
                // results are forwarded to that helper.
                EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Built without a Looper argument, it binds to the looper of the thread constructing the
     * activity, the main thread. Message 1 is the only one handled.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    DialogMaker.showProgressDialog(ReviseInfoActivity.this, getString(R.string.text_loading), true);
                    startUploadImageFile();
                    break;
            }
        }
    };

    /**
     * Gender code sent with the save request; it is set again on each save click.
     */
    String sexy = "0";
    /**
     * Server URL of the uploaded avatar. Only the upload success callback fills it; otherwise it
     * stays empty.
     */
    String imageUrl = "";

    /**
     * Runs the call for the code given to request; codes other than 55 return null.
     */
    @Override
    public Object doInBackground(int what, String method) throws HttpException {
        switch (what) {
            case 55:
                // The third argument is always an empty string.
                return action.updateUserData(nickname, sexy, "", imageUrl);
        }
        return null;
    }

    @Override
    public void onSuccess(int what, Object result) {
        DialogMaker.dismissProgressDialog();
        // A null result only closes the progress dialog. A reply that is not valid JSON is
        // printed, and the screen stays open.
        if (null != result) {
            String json = (String) result;
            switch (what) {
                case 55:
                    try {
                        JSONObject object = new JSONObject(json);
                        String code = object.optString("code", "");
                        // Only code "200" closes the screen; any other code shows the server's
                        // message text.
                        if (code.equals("200")) {
                            finish();
                        } else {
                            Toast.makeText(this, object.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onFailure(int what, int state, Object result) {
        super.onFailure(what, state, result);
        DialogMaker.dismissProgressDialog();
    }


    /**
     * Reads imagePath, so it must run after onActivityResult has set it to an existing file.
     */
    public void startUploadImageFile() {
        RequestParams params = new RequestParams();
        File fileFirst = new File(imagePath);
        // The file is sent as the multipart body part named "file".
        params.addBodyParameter("file", fileFirst);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, "" + ZZApplication.serverUrl + "file/uploadFile?", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                DialogMaker.dismissProgressDialog();
                String result = responseInfo.result;
                Log.e("xxx", "responseInfo.result-->" + result);
                JSONArray data = null;
                try {
                    // Expects a data array whose first object holds fileUrl. If the array is
                    // missing, data is null, the next line throws, and the catch shows the failure
                    // toast with imageUrl unchanged.
                    data = new JSONObject(result).optJSONArray("data");
                    JSONObject jsonObject = data.getJSONObject(0);
                    imageUrl = jsonObject.getString("fileUrl");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ReviseInfoActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(com.lidroid.xutils.exception.HttpException error, String s) {
                // On failure the dialog is closed and the library's message is shown; imageUrl
                // keeps its previous value.
                DialogMaker.dismissProgressDialog();
                Toast.makeText(ReviseInfoActivity.this, s, Toast.LENGTH_SHORT).show();
                Log.e("xxx", "ReviseInfoActivity.startUploadImageFile.onFailure s" + s);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
            }
        });
    }


    /**
     * Offers only two labels, so a stored unknown gender can be changed but not chosen again. A
     * choice changes only the label text until save reads it.
     */
    private void showDilogMenu(Context context) {
        final String[] items = new String[]{getString(R.string.text_nan), getString(R.string.text_niv)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择性别：");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        mTvEditGender.setText(getString(R.string.text_nan));
                        break;
                    case 1:
                        mTvEditGender.setText(getString(R.string.text_niv));
                        break;
                }
            }
        });
        builder.show();
    }


    /**
     * Compresses to JPEG at quality 100 and encodes with Base64.DEFAULT, which breaks the output
     * into lines.
     */
    public String bitmap2StrByBase64(Bitmap bit) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bytes = bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Returns null when the file is missing or is not a decodable image, and onActivityResult
     * treats that as an unusable picture.
     */
    public Bitmap file2Bitmap(String fileDir) {
        return BitmapFactory.decodeFile(fileDir);
    }


    public void doRequestPermission() {
        // Before Android 6.0 storage permissions are granted at install, so the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build()
                    .setContext(this)
                    .mRequestCode(1001)
                    .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setAutoOpenAppDetails(true)
                    .mAlertInfo(new PermissionAlertInfo("权限使用说明", "1.选择相册（共享媒体库）图片设为头像时,需要使用存储权限;\n2.拒绝或关闭权限,将会影响功能的正常使用"))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            doPassPermission();
                        }

                        @Override
                        public void onPermissionsDismiss(int requestCode, List<String> permission) {
                            super.onPermissionsDismiss(requestCode, permission);
                        }
                    })
                    .requestPermission();
        } else {
            doPassPermission();
        }
    }

    public void doPassPermission() {
        // Opens an image-only picker limited to one item. Its camera option shares captured files
        // through the FileProvider authority made of the package name plus ".provider", and the
        // result comes back with request code 1.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .capture(true)
                .captureStrategy(new CaptureStrategy(true, getPackageName() + ".provider"))
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .setOnSelectedListener((uriList, pathList) -> {
                    // Both listeners only log.
                    Log.e("onSelected", "onSelected: pathList=" + pathList);
                })
                .showSingleMediaType(true)
                .originalEnable(true)
                .maxOriginalSize(10)
                .autoHideToolbarOnSingleTap(true)
                .setOnCheckedListener(isChecked -> {
                    Log.e("isChecked", "onCheck: isChecked=" + isChecked);
                })
                .forResult(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system result to EasyPermission so that the callbacks set in
        // doRequestPermission can run.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, ReviseInfoActivity.this);
    }

}
