package com.ls2021.androidqushuiyin.activity.video;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.BaseActivity;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.adapter.MyFragmentAdapter;
import com.ls2021.androidqushuiyin.fragment.ImagesResultFragment;
import com.ls2021.androidqushuiyin.fragment.LiveResultFragment;
import com.ls2021.androidqushuiyin.util.PreventDoubleClickUtil;
import com.ls2021.androidqushuiyin.util.SaveUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.entity.ImageItem;
import com.ls2021.androidqushuiyin.util.entity.LiveItem;
import com.ls2021.androidqushuiyin.util.network.download.DownLoadCallback;
import com.ls2021.androidqushuiyin.util.network.download.DownloadManager;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * 视频去水印链接解析: 粘贴短视频的分享文字, 后台解析出视频地址 (播放, 保存到相册),
 * 或图集 / 动图 (分页显示, 选中后由各自的页面保存到相册)
 */
public class UrlParse_GetVideoNewLiveActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_PARSE = 1;

    private SharedPreferencesSettings sps;
    private EditText et_url;
    private LinearLayout ll_video;
    private TextView tv_video_title;
    private JCVideoPlayerStandard jc_video;
    private ViewPager vp_result;
    private String shareText = "";
    private String videoUrl = "";
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_parse);
        ZZApplication.getInstance().addActivity(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        sps = new SharedPreferencesSettings(this);
        ((TextView) findViewById(R.id.tv_base_title)).setText(R.string.url_parse_title);
        findViewById(R.id.iv_left).setOnClickListener(this);
        findViewById(R.id.btn_parse).setOnClickListener(this);
        findViewById(R.id.btn_save_video).setOnClickListener(this);
        et_url = findViewById(R.id.et_url);
        ll_video = findViewById(R.id.ll_video);
        tv_video_title = findViewById(R.id.tv_video_title);
        jc_video = findViewById(R.id.jc_video);
        vp_result = findViewById(R.id.vp_result);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_parse:
                if (PreventDoubleClickUtil.noDoubleClick() && isLogin()) {
                    shareText = et_url.getText().toString().trim();
                    if (TextUtils.isEmpty(shareText)) {
                        Toast.makeText(this, R.string.url_parse_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DialogMaker.showProgressDialog(this, "解析中, 请稍后...");
                    request(REQUEST_PARSE);
                }
                break;
            case R.id.btn_save_video:
                if (PreventDoubleClickUtil.noDoubleClick() && isLogin() && isVipOrTip()) {
                    EasyPermission.build().mRequestCode(1003).setContext(this)
                            .mPerms(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .mAlertInfo(new PermissionAlertInfo(getString(R.string.permission_tips), getString(R.string.head_permission_desc_save)))
                            .mResult(new EasyPermissionResult() {
                                @Override
                                public void onPermissionsAccess(int requestCode) {
                                    super.onPermissionsAccess(requestCode);
                                    saveVideo();
                                }
                            }).requestPermission();
                }
                break;
            default:
                break;
        }
    }

    private boolean isLogin() {
        if (TextUtils.isEmpty(sps.getPreferenceValue("tokenid", "")) || TextUtils.isEmpty(sps.getPreferenceValue("userPhone", ""))) {
            startActivity(new Intent(this, LoginMainActivity.class));
            return false;
        }
        return true;
    }

    /** 与解析结果页相同: 显示广告时只有会员可以保存 */
    private boolean isVipOrTip() {
        if (ZZApplication.isShowAd && !"1".equals(sps.getPreferenceValue("vipState", ""))) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("开通会员解锁功能").setCancelable(false)
                    .setPositiveButton("去开通", (dialog, which) -> startActivity(new Intent(this, VipPayActivity.class)))
                    .setNegativeButton("取消", null).show();
            return false;
        }
        return true;
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        return action.parseVideoUrl(shareText);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        DialogMaker.dismissProgressDialog();
        try {
            JSONObject json = new JSONObject((String) result);
            if (json.optInt("code") != 200) {
                Toast.makeText(this, json.optString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
            showResult(json.getJSONObject("data"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.url_parse_nothing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        DialogMaker.dismissProgressDialog();
        Toast.makeText(this, "解析失败, 请检查网络后重试", Toast.LENGTH_SHORT).show();
    }

    private void showResult(JSONObject data) throws Exception {
        JCVideoPlayer.releaseAllVideos();
        videoUrl = data.optString("videoUrl");
        ll_video.setVisibility(TextUtils.isEmpty(videoUrl) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(videoUrl)) {
            tv_video_title.setText(data.optString("title"));
            jc_video.setUp(videoUrl, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, data.optString("title"));
            if (!TextUtils.isEmpty(data.optString("cover"))) {
                Glide.with(this).load(data.optString("cover")).into(jc_video.thumbImageView);
            }
        }

        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        JSONArray images = data.optJSONArray("images");
        if (images != null && images.length() > 0) {
            List<ImageItem> items = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                items.add(new ImageItem(images.getString(i)));
            }
            ImagesResultFragment fragment = new ImagesResultFragment();
            fragment.setImages(items);
            fragments.add(fragment);
            titles.add("图集(" + items.size() + ")");
        }
        JSONArray lives = data.optJSONArray("lives");
        if (lives != null && lives.length() > 0) {
            List<LiveItem> items = new ArrayList<>();
            for (int i = 0; i < lives.length(); i++) {
                JSONObject live = lives.getJSONObject(i);
                items.add(new LiveItem(live.optString("imageUrl"), live.getString("liveUrl")));
            }
            LiveResultFragment fragment = new LiveResultFragment();
            fragment.setImages(items);
            fragments.add(fragment);
            titles.add("动图(" + items.size() + ")");
        }
        // 去掉上一次解析的页面, 否则 FragmentPagerAdapter 会按位置取回旧的页面
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment old : fm.getFragments()) {
            transaction.remove(old);
        }
        transaction.commitNowAllowingStateLoss();
        vp_result.setAdapter(new MyFragmentAdapter(fm, fragments, titles));
        vp_result.setVisibility(fragments.isEmpty() ? View.GONE : View.VISIBLE);

        if (TextUtils.isEmpty(videoUrl) && fragments.isEmpty()) {
            Toast.makeText(this, R.string.url_parse_nothing, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveVideo() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("提示");
        mProgressDialog.setMessage("下载中, 请稍后...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        DownloadManager manager = DownloadManager.getInstance(this);
        manager.setDownLoadCallback(new DownLoadCallback() {
            @Override
            public void onSuccess(String url, String filePath) {
                super.onSuccess(url, filePath);
                mProgressDialog.dismiss();
                SaveUtils.saveVideoToAlbum(UrlParse_GetVideoNewLiveActivity.this, filePath);
                new AlertDialog.Builder(UrlParse_GetVideoNewLiveActivity.this).setTitle("提示")
                        .setMessage("视频下载完成，已保存到手机相册").setNegativeButton("知道了", null).show();
            }

            @Override
            public void onFailure(String url, String errorMsg) {
                super.onFailure(url, errorMsg);
                mProgressDialog.dismiss();
                Toast.makeText(UrlParse_GetVideoNewLiveActivity.this, "视频下载失败: " + errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
        manager.addHandler(videoUrl);
    }

    @Override
    public void onBackPressed() {
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
