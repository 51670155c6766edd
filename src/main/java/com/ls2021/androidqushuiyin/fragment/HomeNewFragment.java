/*
 * Builds a home screen that shows a carousel of server-supplied banners and a set of tool tiles,
 * and routes taps to other activities, a login screen or an app-store page. After the view is
 * created, the fragment fires request 69; doInBackground fetches the banner list on that id, and
 * onSuccess parses the JSON into bannerEntities and hands their image URLs to the carousel. The
 * carousel click handler reads bannerEntities by position, so the list and the image list must
 * stay in the same order. Login is judged at tap time: both the "tokenid" and "userPhone"
 * preferences must be non-empty.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.ProgressWebActivity;
import com.ls2021.androidqushuiyin.activity.audio.AudioRecognizerActivity;
import com.ls2021.androidqushuiyin.activity.image.ImageOcrActivity;
import com.ls2021.androidqushuiyin.activity.image.PicEraseBeforeActivity;
import com.ls2021.androidqushuiyin.activity.video.MD5Activity;
import com.ls2021.androidqushuiyin.activity.video.UrlParse_GetVideoNewLiveActivity;
import com.ls2021.androidqushuiyin.activity.video.VideoMainActivity;
import com.ls2021.androidqushuiyin.util.PreventDoubleClickUtil;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.entity.BannerEntity;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNewFragment extends BaseAsyncLazyFragment implements View.OnClickListener {
    /**
     * Starts empty, takes the "category" argument if one was given, and is then replaced by the
     * stored "category" preference, with the argument serving only as its default.
     */
    private String categoryStr = "";
    private Banner banner;
    private FrameLayout fl_bg;
    private LinearLayout ll_get_video;
    private LinearLayout ll_get_text;
    private LinearLayout ll_get_image_text;
    private LinearLayout ll_get_md5;
    private LinearLayout ll_get_audio_from_video;
    private LinearLayout ll_tools_speek;
    private SharedPreferencesSettings sps;
    /**
     * Filled in the order of the server's "data" array and cleared before each refill; carousel
     * positions index straight into it because get_banner builds its image list in the same order.
     */
    private List<BannerEntity> bannerEntities = new ArrayList<>();
    private LinearLayout ll_tools;
    /**
     * Stores the category under the "category" key in the arguments bundle, which initView reads
     * back.
     */
    public static HomeNewFragment newInstance(String category) {
        HomeNewFragment fragment = new HomeNewFragment();
        Bundle args = new Bundle();
        args.putString("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_d_new;
    }



    @Override
    protected void initView() {
        // Arguments are null when the fragment is built without newInstance, in which case
        // categoryStr keeps its empty default.
        if (null != getArguments()) {
            categoryStr = getArguments().getString("category");
        }
        sps = new SharedPreferencesSettings(getActivity());
        // A stored preference wins over the argument; the argument is used only when nothing is
        // stored under "category".
        categoryStr = sps.getPreferenceValue("category", categoryStr);

        banner = findView( R.id.banner);
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // A tap is handled only when PreventDoubleClickUtil.noDoubleClick() returns true.
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    String tokenStr = sps.getPreferenceValue("tokenid", "");
                    String phoneStr = sps.getPreferenceValue("userPhone", "");
                    // Either credential being empty counts as logged out and sends the user to the
                    // login screen instead of following the banner.
                    if (TextUtils.isEmpty(tokenStr) || TextUtils.isEmpty(phoneStr)) {
                        Intent it = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it);
                    } else {
                        BannerEntity bannerEntity = bannerEntities.get(position);
                        // goType arrives as a string from the server and is parsed here; only 1,
                        // 2, 3 and 6 lead anywhere, while 0 and any other value do nothing.
                        int goType = Integer.parseInt(bannerEntity.getGoType());
                        String goContent = bannerEntity.getGoContent();
                        String remarks = bannerEntity.getRemarks();
                        if (goType == 0) {
                            //功能

                        } else if (goType == 1) {
                            // Opens the in-app web screen with the banner's remarks and goContent.
                            ProgressWebActivity.start(getActivity(), remarks, goContent);
                        } else if (goType == 2) {
                            // goContent is treated as a URI and handed to any app that can view
                            // it; if none can, startActivity throws ActivityNotFoundException,
                            // which is caught and only printed.
                            try {
                                // 指定网页的路径
                                Uri uri = Uri.parse(goContent);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (goType == 3) {
                            // For this type goContent holds a package name, which the dialog
                            // passes on to launchAppDetail.
                            showJumpOtherAppTipDialog(goContent, "去APP应用市场下载体验?");
                        }else if(goType == 6){
                            Intent skipIntent = new Intent(getActivity(), UrlParse_GetVideoNewLiveActivity.class);
                            startActivity(skipIntent);
                        }
                    }
                }
            }
        });
        fl_bg = findView(  R.id.fl_bg);
        // Must run after banner and fl_bg are found, since it sets layout params on both.
        setBannerHeight();

        ll_get_video = findView(  R.id.ll_get_video);
        ll_get_text = findView( R.id.ll_get_text);
        ll_get_image_text = findView( R.id.ll_get_image_text);
        ll_get_md5 = findView(  R.id.ll_get_md5);

        ll_get_audio_from_video= findView( R.id.ll_get_audio_from_video);
        ll_tools_speek= findView( R.id.ll_tools_speek);


        ll_get_video.setOnClickListener(this);
        ll_get_text.setOnClickListener(this);
        ll_get_image_text.setOnClickListener(this);
        ll_get_md5.setOnClickListener(this);

        ll_get_audio_from_video.setOnClickListener(this);
        ll_tools_speek.setOnClickListener(this);

        ll_tools = findView( R.id.ll_tools);
        ll_tools.setOnClickListener(this);

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recolours the status bar whenever the view is created; onHiddenChanged repeats this when
        // the fragment is shown again.
        setStatusBar();
        // Starts the banner request as soon as the view exists; the result arrives later through
        // doInBackground and onSuccess.
        doStart();
    }
    @Override
    protected void initData() {

    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setStatusBar();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    private void setStatusBar() {
        StatusBarCompat.setStatusBarColor(getActivity(), Color.WHITE);
        StatusBarCompat.changeToLightStatusBar(getActivity());
    }

    /**
     * 请求轮播图数据
     */
    public void doStart() {
        // Id 69 is the key that both doInBackground and onSuccess check, so all three must use the
        // same number.
        request(69);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // 获取数据
        String tokenStr = sps.getPreferenceValue("tokenid", "");
        String phoneStr = sps.getPreferenceValue("userPhone", "");
        switch (v.getId()) {
            case R.id.ll_get_video:
                // 视频去水印链接解析
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    Intent skipIntent = new Intent(getActivity(), UrlParse_GetVideoNewLiveActivity.class);
                    startActivity(skipIntent);
                }
                break;
            case R.id.ll_get_text:
                // Unlike the other tiles, this one has no double-click guard and no login check;
                // each tap opens the download prompt.
                showJumpOtherAppTipDialog("com.leshi.wenantiqu",
                        "一款支持链接转文字，视频转文字，语音转文字，图片转文字，文件转文字等各种功能于一体的强大文案提取软件。可以快速、轻松的帮助短视频创作者实现文案的提取。现在去应用市场下载体验一下？");
                break;
            case R.id.ll_get_image_text:
                // 图片多语 识字
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    Intent skipIntent = new Intent(getActivity(), ImageOcrActivity.class);
                    startActivity(skipIntent);
                }
                break;
            case R.id.bt_md5:
            // Two view ids share this branch and open the MD5 screen.
            case R.id.ll_get_md5:
                // 校验MD5
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    Intent skipIntent = new Intent(getActivity(), MD5Activity.class);
                    startActivity(skipIntent);
                }
                break;

            case R.id.ll_get_audio_from_video:
            // Both ids lead to PicEraseBeforeActivity, but only for a logged-in user; otherwise
            // the login screen opens.
            case R.id.bt_music:
                // 图片去加文字水印
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenStr) || TextUtils.isEmpty(phoneStr)) {
                        Intent it = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it);
                    } else {
                        Intent skipIntent = new Intent(getActivity(), PicEraseBeforeActivity.class);
                        startActivity(skipIntent);
                    }
                }
                break;

            case R.id.ll_tools_speek:
                // 语音识别
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    Intent skipIntent = new Intent(getActivity(), AudioRecognizerActivity.class);
                    startActivity(skipIntent);
                }
                break;
            // Opens VideoMainActivity for a logged-in user, or the login screen when either
            // credential is missing.
            case R.id.ll_tools:
                //开始录制
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenStr) || TextUtils.isEmpty(phoneStr)) {
                        Intent it = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it);
                    } else {
                        Intent skipIntent = new Intent(getActivity(), VideoMainActivity.class);
                        startActivity(skipIntent);
                    }
                }
                break;
        }
    }

    @Override
    public Object doInBackground(int requestId, String data) throws HttpException {
        Object obj = null;
        // Any other request id yields null, and a failed banner fetch is caught and also yields
        // null; onSuccess ignores null responses.
        if (requestId == 69) {
            try {
                obj = action.getBannerList();
            } catch (HttpException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    @Override
    public void onSuccess(int taskId, Object response) {
        // The progress dialog is dismissed before any checks, so it closes even when the response
        // is null or unparseable.
        DialogMaker.dismissProgressDialog();
        if (response != null) {
            if (taskId == 69) {
                try {
                    // The response is expected to be the raw JSON text; a body whose "code" is not
                    // the string "200" leaves the current banners and carousel untouched.
                    String str = (String) response;
                    JSONObject jsonObj = new JSONObject(str);
                    String code = jsonObj.optString("code");

                    if ("200".equals(code)) {
                        // getJSONArray and getString throw on a missing key; the catch below then
                        // stops parsing, and get_banner is not reached, so the carousel is not
                        // rebuilt.
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        // Clearing first keeps repeated requests from stacking duplicate entries.
                        bannerEntities.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tmpObj = jsonArray.getJSONObject(i);
                            BannerEntity bannerEntity = new BannerEntity();

                            String imgUrl = tmpObj.getString("imgUrl");
                            String remarks = tmpObj.getString("remarks");
                            String goContent = tmpObj.getString("goContent");
                            String goType = tmpObj.getString("goType");

                            bannerEntity.setId(tmpObj.getString("id"));
                            bannerEntity.setGoContent(goContent);
                            bannerEntity.setGoType(goType);
                            bannerEntity.setImgUrl(imgUrl);
                            bannerEntity.setRemarks(remarks);
                            bannerEntities.add(bannerEntity);
                        }
                        get_banner(bannerEntities);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onFailure(int taskId, int statusCode, Object response) {
        DialogMaker.dismissProgressDialog();
    }


    private void setBannerHeight() {
        //获取屏幕尺寸分辨率和像素密度，它们都随着屏幕的大小而变化
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The banner is 2.5 times as wide as it is tall; for example, a 1080-pixel-wide screen
        // gives 1080 / 2.5 = 432 pixels.
        int height = (int) (width / 2.5);

        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
        // Margins are raw pixels, not dp, so the visible gap shrinks on denser screens.
        mParams.setMargins(15, 15, 15, 15);
        banner.setLeft(15);
        banner.setRight(15);
        banner.setLayoutParams(mParams);
        // The same params object goes to both views, so the background frame always matches the
        // banner's size and margins.
        fl_bg.setLayoutParams(mParams);
    }

    /**
     * Adapts the carousel's loader to Glide, with each path taken as a URL string; the load is
     * tied to the hosting activity.
     */
    private class MyImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            Glide.with(HomeNewFragment.this.getActivity()).load((String) path).into(imageView);
        }
    }

    /**
     * Rebuilds the carousel from scratch on each call, re-setting the loader, autoplay, interval,
     * style and images before start() shows them.
     */
    private void get_banner(List<BannerEntity> bannerEntities) {
        List<String> images = new ArrayList<>();
        for (BannerEntity bannerEntity : bannerEntities) {
            images.add(bannerEntity.getImgUrl());
        }
        //图片加载
        banner.setImageLoader(new MyImageLoader());
        //是否自动轮播
        banner.isAutoPlay(true);
        //轮播时间间隔
        banner.setDelayTime(4500);
        //样式
        banner.setBannerStyle(1);
        //设置图片集合
        banner.setImages(images);
        banner.start();
    }


    /**
     * 跳转到商店应用详情页面
     *
     * @param pkgPrimary    需要跳转的apk包名
     * @param marketPackage 包名对应的渠道
     */
    public void launchAppDetail(String pkgPrimary, String marketPackage) {
        try {
            if (TextUtils.isEmpty(pkgPrimary)) {
                return;
            }
            Uri uri = Uri.parse("market://details?id=" + pkgPrimary);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPackage)) {
                intent.setPackage(marketPackage);
            }
            // NEW_TASK makes the store open in its own task rather than on top of this app's back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + pkgPrimary));
            // Checking resolveActivity first keeps the fallback from throwing a second, uncaught
            // ActivityNotFoundException.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                // 尝试用浏览器打开应用宝网页
                intent.setData(Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=" + pkgPrimary));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            e.printStackTrace();
        }
    }


    /**
     * Asks before leaving the app; the dialog cannot be cancelled by tapping outside it, so the
     * user must press a button, and the negative button only closes it.
     */
    private void showJumpOtherAppTipDialog(final String pkgName, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("提示");
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The app's channel string picks which store app to pin the intent to. The
                // exact-match checks run first, and the honor branch also accepts any channel
                // containing "honor". An unmatched channel passes an empty store package, so the
                // intent is not pinned to any store.
                String packageName = pkgName;
                //xiaomi,vivo,huawei,oppo,honor,yingyongbao
                if ("yingyongbao".equals(ZZApplication.qudao)) {//应用宝
                    launchAppDetail(packageName, "com.tencent.android.qqdownloader");
                } else if ("huawei".equals(ZZApplication.qudao)) {
                    launchAppDetail(packageName, "com.huawei.appmarket");
                } else if ("honor".equals(ZZApplication.qudao) || ZZApplication.qudao.contains("honor")) {
                    launchAppDetail(packageName, "com.hihonor.appmarket");
                } else if ("vivo".equals(ZZApplication.qudao)) {
                    launchAppDetail(packageName, "com.bbk.appstore");
                } else if ("xiaomi".equals(ZZApplication.qudao)) {
                    launchAppDetail(packageName, "com.xiaomi.market");
                } else if ("app360".equals(ZZApplication.qudao)) {
                    launchAppDetail(packageName, "com.qihoo.appstore");
                } else {
                    launchAppDetail(packageName, "");
                }
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

}
