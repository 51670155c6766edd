/*
 * Shows the home screen: an image carousel filled from a banner list fetched off the main thread,
 * plus tiles and buttons that open video and image tools. initView reads the category and sets up
 * the shared preferences helper, routes every tile and button click to this fragment, and sizes
 * the banner. onViewCreated then tints the status bar and issues request 69; doInBackground
 * fetches the banner data for that id and onSuccess parses it into bannerEntities before passing
 * the image URLs to the Banner. Every click first requires a stored token and phone, and some
 * tools are also gated on a stored VIP flag while ads are enabled.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.ProgressWebActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.activity.image.PicEraseBeforeActivity;
import com.ls2021.androidqushuiyin.activity.video.ChangePTSActivity;
import com.ls2021.androidqushuiyin.activity.video.DemuxerActivity;
import com.ls2021.androidqushuiyin.activity.video.ImageWatermarkActivity;
import com.ls2021.androidqushuiyin.activity.video.MD5Activity;
import com.ls2021.androidqushuiyin.activity.video.MergeActivity;
import com.ls2021.androidqushuiyin.activity.video.ReverseActivity;
import com.ls2021.androidqushuiyin.activity.video.RotationActivity;
import com.ls2021.androidqushuiyin.activity.video.ShearActivity;
import com.ls2021.androidqushuiyin.activity.video.SynthesisActivity;
import com.ls2021.androidqushuiyin.activity.video.TextWatermarkActivity;
import com.ls2021.androidqushuiyin.activity.video.TimeWatermarkActivity;
import com.ls2021.androidqushuiyin.activity.video.UrlParse_GetVideoNewLiveActivity;
import com.ls2021.androidqushuiyin.activity.video.VideoCutActivity;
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

public class HomeFragment extends BaseAsyncLazyFragment implements View.OnClickListener {

    private FrameLayout fl_bg;
    /**
     * Starts empty, then initView overwrites it, first from the arguments and then from
     * preferences.
     */
    private String categoryStr = "";
    private Banner banner;
    private RelativeLayout rl_1;
    private RelativeLayout rl_2;
    private RelativeLayout rl_3;
    private RelativeLayout rl_4;

    private Button bt_rotation;
    private Button bt_cut;
    private Button bt_reverse;
    private Button bt_add_img_watermaker;
    private Button bt_add_txt_watermaker;
    private Button bt_add_time_watermaker;
    private Button bt_speed;
    private Button bt_music;
    private Button bt_cover;
    private Button bt_common;
    private Button bt_split;
    private Button bt_md5;

    /**
     * Stores the category under the "category" key, which initView reads back; a saved preference
     * with the same key still takes precedence there.
     */
    public static HomeFragment newInstance(String s) {
        HomeFragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", s);
        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * Created in initView; both the banner listener and onClick read login and VIP state through
     * it, so initView must run before any click is handled.
     */
    private SharedPreferencesSettings sps;
    /**
     * Cleared and refilled in place on each successful load; its order matches the image list
     * given to the banner, so a click position indexes straight into it.
     */
    private List<BannerEntity> bannerEntities = new ArrayList<>();

    @Override
    protected void initView() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString returns null when the key is absent, and that null then becomes the
            // default for the preference lookup below.
            categoryStr = bundle.getString("category");
        }
        sps = new SharedPreferencesSettings(getActivity());
        // The saved preference wins; the argument value is used only when nothing is stored under
        // "category".
        categoryStr = sps.getPreferenceValue("category", categoryStr);
        banner = (Banner) findView(R.id.banner);
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Login state is read on every tap rather than cached, so a login or logout since
                // the last tap is honoured.
                String tk = sps.getPreferenceValue("tokenid", "");
                String ph = sps.getPreferenceValue("userPhone", "");
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    //跳转页面
                    BannerEntity bannerEntity = bannerEntities.get(position);
                    // goType arrives as a string from the server; a non-numeric value throws
                    // NumberFormatException here, which this listener does not catch. Handled
                    // values are 0 (ignored), 1 (in-app web page with remarks as title and
                    // goContent as the URL), 2 (external viewer), 3 (app store page) and 6 (link
                    // parsing screen); any other number does nothing.
                    int type = Integer.parseInt(bannerEntity.getGoType());
                    String goContent = bannerEntity.getGoContent();
                    String goTitle = bannerEntity.getRemarks();
                    if (type == 0) {
                        //针对这个banner不做任何操作
                    } else if (type == 1) {
                        ProgressWebActivity.start(getActivity(), goTitle, goContent);
                    } else if (type == 2) {//第三方链接h5类型
                        // ACTION_VIEW fails when no installed app can open the URI, so the
                        // exception is logged and the tap is simply ignored.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(goContent)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (type == 3) {
                        //针对各类商店
                        if ("yingyongbao".equals(ZZApplication.qudao)) {
                            // For store links goContent holds the target app package. The channel
                            // string picks which store package receives the market URI, checked in
                            // this order so the first match wins; for example a channel containing
                            // "huawei" but not equal to "yingyongbao" takes the second branch.
                            launchAppDetail(goContent, "com.tencent.android.qqdownloader");
                        } else if ("huawei".equals(ZZApplication.qudao) || ZZApplication.qudao.contains("huawei")) {
                            launchAppDetail(goContent, "com.huawei.appmarket");
                        } else if ("honor".equals(ZZApplication.qudao) || ZZApplication.qudao.contains("honor")) {
                            launchAppDetail(goContent, "com.hihonor.appmarket");
                        } else if ("vivo".equals(ZZApplication.qudao)) {
                            launchAppDetail(goContent, "com.bbk.appstore");
                        } else if ("xiaomi".equals(ZZApplication.qudao)) {
                            launchAppDetail(goContent, "com.xiaomi.market");
                        } else if ("app360".equals(ZZApplication.qudao)) {
                            launchAppDetail(goContent, "com.qihoo.appstore");
                        } else {
                            // An empty store package makes launchAppDetail leave the intent
                            // unbound, so the system chooses any app that handles market URIs.
                            launchAppDetail(goContent, "");
                        }
                    } else if (type == 6) {//原生播放器类型
                        // This type ignores goContent and just opens the link parsing screen.
                        Intent intent = new Intent(getActivity(), UrlParse_GetVideoNewLiveActivity.class);
                        startActivity(intent);
                    }


                }

            }
        });
        // fl_bg must be looked up before setBannerHeight, which applies layout params to both it
        // and the banner found above.
        fl_bg = (FrameLayout) findView(R.id.fl_bg);
        setBannerHeight();
        rl_1 = (RelativeLayout) findView(R.id.rl_1);
        rl_2 = (RelativeLayout) findView(R.id.rl_2);
        rl_3 = (RelativeLayout) findView(R.id.rl_3);
        rl_4 = (RelativeLayout) findView(R.id.rl_4);
        // All tiles and buttons share this fragment as listener; onClick tells them apart by view
        // id.
        rl_1.setOnClickListener(this);
        rl_2.setOnClickListener(this);
        rl_3.setOnClickListener(this);
        rl_4.setOnClickListener(this);
        bt_rotation = (Button) findView(R.id.bt_rotation);
        bt_rotation.setOnClickListener(this);
        bt_cut = (Button) findView(R.id.bt_cut);
        bt_cut.setOnClickListener(this);
        bt_reverse = (Button) findView(R.id.bt_reverse);
        bt_reverse.setOnClickListener(this);
        bt_add_img_watermaker = (Button) findView(R.id.bt_add_img_watermaker);
        bt_add_img_watermaker.setOnClickListener(this);
        bt_add_txt_watermaker = (Button) findView(R.id.bt_add_txt_watermaker);
        bt_add_txt_watermaker.setOnClickListener(this);
        bt_add_time_watermaker = (Button) findView(R.id.bt_add_time_watermaker);
        bt_add_time_watermaker.setOnClickListener(this);
        bt_speed = (Button) findView(R.id.bt_speed);
        bt_speed.setOnClickListener(this);
        bt_music = (Button) findView(R.id.bt_music);
        bt_music.setOnClickListener(this);
        bt_cover = (Button) findView(R.id.bt_cover);
        bt_cover.setOnClickListener(this);
        bt_common = (Button) findView(R.id.bt_common);
        bt_common.setOnClickListener(this);
        bt_split = (Button) findView(R.id.bt_split);
        bt_split.setOnClickListener(this);
        bt_md5 = (Button) findView(R.id.bt_md5);
        bt_md5.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class has built the view, so the banner load starts again every time
        // the view is recreated.
        setStatusBar();
        doStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The status bar colour belongs to the activity, so it is reapplied each time this
        // fragment is shown again through show/hide.
        if (!hidden) {
            setStatusBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setStatusBar() {
        // Requires the fragment to be attached; getActivity() would be null otherwise.
        StatusBarCompat.setStatusBarColor(getActivity(), getActivity().getResources().getColor(R.color.de_title_bg));
    }

    public void doStart() {
        // 69 is the request id that doInBackground and onSuccess switch on; all three must keep
        // the same value.
        request(69);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_d;
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Read once per click; empty strings are the defaults, so a missing key counts as logged
        // out.
        String tk = sps.getPreferenceValue("tokenid", "");
        String ph = sps.getPreferenceValue("userPhone", "");
        // Each case sends a logged-out user to the login screen first; ids with no matching case
        // fall through the switch with no effect.
        switch (v.getId()) {
            //去水印和视频提取
            case R.id.rl_1:
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), UrlParse_GetVideoNewLiveActivity.class);
                    startActivity(intent);
                }

                break;
            //视频剪辑
            case R.id.rl_2:
            // The tile and the split button share one case and so open the same cutting screen.
            case R.id.bt_split:
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    // With ads enabled, only a stored vipState of "1" (after trimming, so " 1 "
                    // also passes) opens the tool; any other value, including the empty default,
                    // opens the payment screen. With ads disabled the tool opens directly.
                    if (ZZApplication.isShowAd) {
                        String vipState = sps.getPreferenceValue("vipState", "").trim();
                        if ("1".equals(vipState)) {
                            Intent intent = new Intent(getActivity(), VideoCutActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), VipPayActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), VideoCutActivity.class);
                        startActivity(intent);
                    }

                }
                break;
            case R.id.rl_4:
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), PicEraseBeforeActivity.class);
                    startActivity(intent);
                }

                break;
            //视频旋转
            case R.id.bt_rotation:
                // Rotation is gated only on login, not on VIP state.
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), RotationActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.bt_cut:
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    // Same VIP gate as the cutting tile: ads on plus vipState other than "1" leads
                    // to the payment screen.
                    if (ZZApplication.isShowAd) {
                        String vipState = sps.getPreferenceValue("vipState", "").trim();
                        if ("1".equals(vipState)) {
                            Intent intent = new Intent(getActivity(), ShearActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), VipPayActivity.class);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(getActivity(), ShearActivity.class);
                        startActivity(intent);
                    }


                }
                break;
            case R.id.bt_reverse:
                // Reverse playback needs only a login.
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ReverseActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.bt_add_img_watermaker:
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    // Image watermarking uses the same VIP gate as the cutting tools.
                    if (ZZApplication.isShowAd) {
                        String vipState = sps.getPreferenceValue("vipState", "").trim();
                        if ("1".equals(vipState)) {
                            Intent intent = new Intent(getActivity(), ImageWatermarkActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), VipPayActivity.class);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(getActivity(), ImageWatermarkActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.bt_add_txt_watermaker:
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    // Text watermarking is likewise VIP-gated while ads are enabled.
                    if (ZZApplication.isShowAd) {
                        String vipState = sps.getPreferenceValue("vipState", "").trim();
                        if ("1".equals(vipState)) {
                            Intent intent = new Intent(getActivity(), TextWatermarkActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), VipPayActivity.class);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(getActivity(), TextWatermarkActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.bt_add_time_watermaker:
                // Time watermarking needs only a login.
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), TimeWatermarkActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.bt_speed:
                // Speed change needs only a login.
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(getActivity(), ChangePTSActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.bt_music:
                // Audio extraction needs only a login.
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), DemuxerActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.bt_cover:
                // Synthesis needs only a login.
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), SynthesisActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.bt_common:
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    // Merging uses the same VIP gate as the other paid tools.
                    if (ZZApplication.isShowAd) {
                        String vipState = sps.getPreferenceValue("vipState", "").trim();
                        if ("1".equals(vipState)) {
                            Intent intent = new Intent(getActivity(), MergeActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), VipPayActivity.class);
                            startActivity(intent);
                        }
                    }else {
                        Intent intent = new Intent(getActivity(), MergeActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.bt_md5:
                // MD5 change needs only a login.
                if (TextUtils.isEmpty(tk) || TextUtils.isEmpty(ph)) {
                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MD5Activity.class);
                    startActivity(intent);
                }
                break;

        }
    }

    @Override
    public Object doInBackground(int id, String arg) throws HttpException {
        // Only id 69 does work; an HttpException is logged and swallowed, so the method returns
        // null and onSuccess skips parsing, exactly as for any unknown id.
        switch (id) {
            case 69:
                try {
                    // onSuccess casts this result to String, so the returned value must be the raw
                    // response text.
                    return action.getBannerList();
                } catch (HttpException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    @Override
    public void onSuccess(int id, Object obj) {
        // The progress dialog is dismissed before the null check so it closes even when nothing
        // was loaded.
        DialogMaker.dismissProgressDialog();
        if ((null != obj)) {
            switch (id) {
                case 69:
                    try {
                        String result = (String) obj;
                        // Expects a shape like
                        // {"code":"200","data":[{"id","imgUrl","remarks","goContent","goType"}]};
                        // optString turns a numeric 200 into "200" as well, and yields an empty
                        // string when code is missing, which skips the update.
                        JSONObject dataObj = new JSONObject(result);
                        String code = dataObj.optString("code");
                        if ("200".equals(code)) {
                            JSONArray jsonArray = dataObj.getJSONArray("data");
                            // Cleared only after the code check and the data array lookup succeed.
                            // A missing key in any element makes getString throw JSONException,
                            // which ends the loop; the catch below logs it and get_banner is not
                            // called.
                            bannerEntities.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                BannerEntity bannerEntity = new BannerEntity();
                                String imgUrl = json.getString("imgUrl");
                                String remarks = json.getString("remarks");
                                String goContent = json.getString("goContent");//跳转的内容
                                String goType = json.getString("goType");
                                bannerEntity.setId(json.getString("id"));
                                bannerEntity.setGoContent(goContent);
                                bannerEntity.setGoType(goType);
                                bannerEntity.setImgUrl(imgUrl);
                                bannerEntity.setRemarks(remarks);
                                bannerEntities.add(bannerEntity);
                            }
                            // The carousel is rebuilt only after every element has parsed.
                            get_banner(bannerEntities);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    }

    @Override
    public void onFailure(int id, int code, Object obj) {
        // On failure only the dialog is closed; the banner and bannerEntities keep whatever they
        // held before.
        DialogMaker.dismissProgressDialog();
    }

    private void setBannerHeight() {
        // Height is 40% of the screen width, e.g. 1080 px wide gives 1080 / 2.5 = 432 px,
        // truncated by the int cast.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = (int) (width / 2.5);

        // One LayoutParams instance with 20 px margins on every side is shared by the banner and
        // fl_bg, so both get the same size, and changing it through one view affects the other.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.setMargins(20, 20, 20, 20);
        banner.setLeft(20);
        banner.setRight(20);
        banner.setLayoutParams(layoutParams);
        fl_bg.setLayoutParams(layoutParams);
    }

    private void get_banner(List<BannerEntity> bannerEntities) {
        // Images keep the order of bannerEntities so click positions line up with entries.
        List<String> images = new ArrayList<>();
        for (BannerEntity bannerEntity : bannerEntities) {
            images.add(bannerEntity.getImgUrl());
        }
        // A new loader is set on every load; it only turns each URL string into a Glide request.
        banner.setImageLoader(new MyImageLoader());
        banner.isAutoPlay(true);
        // Slides advance every 4500 ms while autoplay is on.
        banner.setDelayTime(4500);
        banner.setBannerStyle(1);
        //设置图片集合
        banner.setImages(images).start();

    }

    /**
     * Each path given to the banner is one of the image URL strings built in get_banner, hence the
     * cast to String before loading with Glide.
     */
    private class MyImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            //用Glide加载一张网络图片
            Glide.with(HomeFragment.this.getActivity()).load((String) path).into(imageView);
        }
    }

    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg)) return;
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) intent.setPackage(marketPkg);
            // NEW_TASK makes the store open in its own task instead of inside this app's activity
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doCheckVip() {

    }
}
