/*
 * A tools screen that acts as a menu: each button opens one video or image editing activity, gated
 * by login and, for some tools, a VIP check. initView reads the category, creates the preferences
 * helper and attaches this fragment as click listener to the back row and every tool button;
 * onClick then reads the token and phone from those preferences on each click. Every tool case
 * first passes PreventDoubleClickUtil.noDoubleClick, then sends users without a stored token and
 * phone to LoginMainActivity. Cut, shear, image and text watermark, merge and split also require a
 * VIP state of "1" when ZZApplication.isShowAd is set, and otherwise show an upgrade dialog.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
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
import com.ls2021.androidqushuiyin.activity.video.VideoEraseBeforeActivity;
import com.ls2021.androidqushuiyin.util.PreventDoubleClickUtil;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;

/**
 * description：功能页面
 */
public class ToolsFragment extends BaseAsyncLazyFragment implements View.OnClickListener {
    /**
     * Preferences helper created in initView; onClick reads the token, phone and VIP state through
     * it, so clicks must not arrive before initView has run.
     */
    private SharedPreferencesSettings sps;
    /**
     * Starts empty, then takes the "category" argument, then any stored "category" preference,
     * which wins over the argument.
     */
    private String categoryStr = "";

    /**
     * Factory that stores the type under the "category" key of the argument bundle, which initView
     * reads back; use it instead of the constructor so the category survives fragment recreation.
     */
    public static ToolsFragment newInstance(String type) {
        ToolsFragment fragment = new ToolsFragment();
        Bundle args = new Bundle();
        args.putString("category", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Header views; only rl_left_back is looked up and used in this class.
     */
    private RelativeLayout rl_left_back;
    private TextView tv_base_title;
    private ImageView iv_left;

    /**
     * Runs before any click can be handled, because it both creates sps and registers the
     * listeners that read it.
     */
    @Override
    protected void initView() {
        // With no arguments categoryStr stays "", which then becomes the default passed to the
        // preference lookup below.
        Bundle args = getArguments();
        if (args != null) {
            categoryStr = args.getString("category");
        }
        sps = new SharedPreferencesSettings(getActivity());
        // The current value is the default, so for example an argument of "video" with no stored
        // preference stays "video", while a stored "image" replaces it.
        categoryStr = sps.getPreferenceValue("category", categoryStr);

        // The back row gets this fragment as listener, then is hidden with GONE, so it takes no
        // space or clicks while hidden; if shown, a click finishes the host activity.
        rl_left_back = findView(R.id.rl_left_back);
        rl_left_back.setOnClickListener(this);
        rl_left_back.setVisibility(View.GONE);

        // Each tool button is looked up from activity_video_main and routed to onClick, which
        // tells them apart by view id.
        bt_rotation = findView(R.id.bt_rotation);
        bt_rotation.setOnClickListener(this);//旋转
        bt_cut = findView(R.id.bt_cut);
        bt_cut.setOnClickListener(this);//裁剪
        bt_reverse = findView(R.id.bt_reverse);
        bt_reverse.setOnClickListener(this);//翻转
        bt_add_img_watermaker = findView(R.id.bt_add_img_watermaker);
        bt_add_img_watermaker.setOnClickListener(this);//图片水印
        bt_add_txt_watermaker = findView(R.id.bt_add_txt_watermaker);
        bt_add_txt_watermaker.setOnClickListener(this);//文本水印
        bt_add_time_watermaker = findView(R.id.bt_add_time_watermaker);
        bt_add_time_watermaker.setOnClickListener(this);//时间水印
        bt_speed = findView(R.id.bt_speed);
        bt_speed.setOnClickListener(this);//变速
        bt_music = findView(R.id.bt_music);
        bt_music.setOnClickListener(this);//视频音频分离
        bt_cover = findView(R.id.bt_cover);
        bt_cover.setOnClickListener(this);//视频合成、音频添加
        bt_common = findView(R.id.bt_common);
        bt_common.setOnClickListener(this);//视频合并
        bt_split = findView(R.id.bt_split);
        bt_split.setOnClickListener(this);//视频分离
        bt_md5 = findView(R.id.bt_md5);
        bt_md5.setOnClickListener(this);//MD5修改
        bt_cachu = findView(R.id.bt_cachu);
        bt_cachu.setOnClickListener(this);//视频去水印
        bt_pic_cachu = findView(R.id.bt_pic_cachu);
        bt_pic_cachu.setOnClickListener(this);//图片去水印
    }

    /**
     * Button fields assigned in initView; their ids, not these references, select the case in
     * onClick.
     */
    private Button bt_rotation;//旋转
    private Button bt_cut;//裁剪
    private Button bt_reverse;//翻转
    private Button bt_add_img_watermaker;//图片水印
    private Button bt_add_txt_watermaker;//文字水印
    private Button bt_add_time_watermaker;//时间水印
    private Button bt_speed;//变速
    private Button bt_music;//音频视频分离
    private Button bt_cover;//视频合成
    private Button bt_common;//视频合并
    private Button bt_split;//视频分离
    private Button bt_md5;//MD5修改
    private Button bt_cachu;//去水印
    private Button bt_pic_cachu;//图片去水印

    /**
     * Applies the title-bar status bar color once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBar();
    }

    /**
     * Hide and show on a fragment do not call onViewCreated again, so the color is reapplied here
     * each time the fragment becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setStatusBar();
        }
    }

    /**
     * Sets the host activity's status bar to the de_title_bg color through StatusBarCompat; needs
     * an attached activity, as getActivity and getResources are used.
     */
    private void setStatusBar() {
        StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.de_title_bg));
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Layout inflated by the base class; it must contain every view id looked up in initView.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_main;
    }

    /**
     * Token and phone are read fresh on each click, so a login or logout elsewhere takes effect at
     * the next tap without rebuilding the fragment.
     */
    @Override
    public void onClick(View view) {
        // Both values default to "", and TextUtils.isEmpty treats null and "" alike, so a missing
        // key counts as logged out.
        String strToken = sps.getPreferenceValue("tokenid", "");//Token
        String userPhoneTxt = sps.getPreferenceValue("userPhone", "");//手机号码
        // All tool cases follow the same shape: debounce check, then login check, then either the
        // target activity or LoginMainActivity; a click rejected by noDoubleClick does nothing.
        switch (view.getId()) {
            // Needs only login, no VIP check.
            case R.id.bt_md5://MD5修改
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_md5 = new Intent(getActivity(), MD5Activity.class);
                        startActivity(it_md5);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Needs only login; opens the video URL parsing screen.
            case R.id.rl_1://去水印
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_url_video = new Intent(getActivity(), UrlParse_GetVideoNewLiveActivity.class);
                        startActivity(it_url_video);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Same VIP-gated flow as bt_cut, but opens VideoCutActivity.
            case R.id.rl_2:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        // When isShowAd is false the VIP check is skipped entirely and any
                        // logged-in user reaches the tool.
                        if (ZZApplication.isShowAd) {
                            // Trimmed before comparing, so a stored " 1 " also unlocks; an absent
                            // key gives "", which fails the check.
                            String getVipstate = sps.getPreferenceValue("vipState", "").trim();
                            // Only the exact string "1" unlocks; any other value, such as "0" or
                            // "", shows the upgrade dialog instead of starting the tool.
                            if ("1".equals(getVipstate)) {
                                Intent it_cut = new Intent(getActivity(), VideoCutActivity.class);
                                startActivity(it_cut);
                            } else {
                                // The dialog offers a button that opens VipPayActivity; the
                                // requested tool is not started in this case.
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent it_cut = new Intent(getActivity(), VideoCutActivity.class);
                            startActivity(it_cut);
                        }
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Needs only login; opens the picture watermark-erase screen, the same target as
            // bt_pic_cachu.
            case R.id.rl_4:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_main = new Intent(getActivity(), PicEraseBeforeActivity.class);
                        startActivity(it_main);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Finishes the whole host activity, not just this fragment; no debounce or login check
            // applies.
            case R.id.rl_left_back:
                getActivity().finish();
                break;
            // Needs only login; opens RotationActivity.
            case R.id.bt_rotation://旋转
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_rotation = new Intent(getActivity(), RotationActivity.class);
                        startActivity(it_rotation);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // VIP-gated: logged in plus, when isShowAd is set, vipState "1"; opens ShearActivity.
            case R.id.bt_cut://裁剪
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        // Example: isShowAd true, token and phone set, vipState "0" leads to the
                        // dialog; the same user with isShowAd false goes straight to
                        // ShearActivity.
                        if (ZZApplication.isShowAd) {
                            String getVipstate = sps.getPreferenceValue("vipState", "").trim();
                            if ("1".equals(getVipstate)) {
                                Intent it_cut = new Intent(getActivity(), ShearActivity.class);
                                startActivity(it_cut);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent it_cut = new Intent(getActivity(), ShearActivity.class);
                            startActivity(it_cut);
                        }
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Needs only login; opens ReverseActivity.
            case R.id.bt_reverse://翻转
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_reverse = new Intent(getActivity(), ReverseActivity.class);
                        startActivity(it_reverse);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // VIP-gated the same way as bt_cut; opens ImageWatermarkActivity.
            case R.id.bt_add_img_watermaker:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        if (ZZApplication.isShowAd) {
                            String getVipstate = sps.getPreferenceValue("vipState", "").trim();
                            if ("1".equals(getVipstate)) {
                                Intent it_add_img_watermaker = new Intent(getActivity(), ImageWatermarkActivity.class);
                                startActivity(it_add_img_watermaker);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent it_add_img_watermaker = new Intent(getActivity(), ImageWatermarkActivity.class);
                            startActivity(it_add_img_watermaker);
                        }
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // VIP-gated the same way as bt_cut; opens TextWatermarkActivity.
            case R.id.bt_add_txt_watermaker:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        if (ZZApplication.isShowAd) {
                            String getVipstate = sps.getPreferenceValue("vipState", "").trim();
                            if ("1".equals(getVipstate)) {
                                Intent it_add_txt_watermaker = new Intent(getActivity(), TextWatermarkActivity.class);
                                startActivity(it_add_txt_watermaker);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent it_add_txt_watermaker = new Intent(getActivity(), TextWatermarkActivity.class);
                            startActivity(it_add_txt_watermaker);
                        }
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }

                break;
            // Needs only login; opens TimeWatermarkActivity.
            case R.id.bt_add_time_watermaker:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_add_time_watermaker = new Intent(getActivity(), TimeWatermarkActivity.class);
                        startActivity(it_add_time_watermaker);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Needs only login; opens ChangePTSActivity.
            case R.id.bt_speed://变速
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_speed = new Intent(getActivity(), ChangePTSActivity.class);
                        startActivity(it_speed);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Needs only login; opens DemuxerActivity.
            case R.id.bt_music://音视频分离
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_music = new Intent(getActivity(), DemuxerActivity.class);
                        startActivity(it_music);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Needs only login; opens SynthesisActivity.
            case R.id.bt_cover://视频合成、音频添加
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_cover = new Intent(getActivity(), SynthesisActivity.class);
                        startActivity(it_cover);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // VIP-gated the same way as bt_cut; opens MergeActivity.
            case R.id.bt_common:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        if (ZZApplication.isShowAd) {
                            String getVipstate = sps.getPreferenceValue("vipState", "").trim();
                            if ("1".equals(getVipstate)) {
                                Intent it_cover = new Intent(getActivity(), MergeActivity.class);
                                startActivity(it_cover);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent it_cover = new Intent(getActivity(), MergeActivity.class);
                            startActivity(it_cover);
                        }
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // VIP-gated the same way as bt_cut; opens VideoCutActivity, the same screen as the
            // rl_2 case.
            case R.id.bt_split://视频分离
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        if (ZZApplication.isShowAd) {
                            String getVipstate = sps.getPreferenceValue("vipState", "").trim();
                            if ("1".equals(getVipstate)) {
                                Intent it_split = new Intent(getActivity(), VideoCutActivity.class);
                                startActivity(it_split);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent it_split = new Intent(getActivity(), VideoCutActivity.class);
                            startActivity(it_split);
                        }
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Needs only login; opens VideoEraseBeforeActivity.
            case R.id.bt_cachu://视频去水印
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_cachu = new Intent(getActivity(), VideoEraseBeforeActivity.class);
                        startActivity(it_cachu);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Needs only login; opens PicEraseBeforeActivity.
            case R.id.bt_pic_cachu://图片去水印
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (!TextUtils.isEmpty(strToken) && !TextUtils.isEmpty(userPhoneTxt)) {
                        Intent it_cachu_pic = new Intent(getActivity(), PicEraseBeforeActivity.class);
                        startActivity(it_cachu_pic);
                    } else {
                        Intent it_login = new Intent(getActivity(), LoginMainActivity.class);
                        startActivity(it_login);
                    }
                }
                break;
            // Ids with no case, including rl_left_back's header siblings, fall through here and do
            // nothing.
            default:
                break;
        }
    }

    /**
     * 开通会员提示
     */
    private void showNormalDialog2(String strMsg) {
        // Built on the host activity, so this must run while the fragment is attached; strMsg
        // becomes the dialog body under a fixed title.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage(strMsg);
        // Back press and outside touches do not close it; the user must pick one of the two
        // buttons.
        builder.setCancelable(false);
        // Starts VipPayActivity and then dismisses; the tool the user tapped is not reopened after
        // payment, so they must tap it again.
        builder.setPositiveButton("去开通", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it_vip = new Intent(getActivity(), VipPayActivity.class);
                startActivity(it_vip);
                dialog.dismiss();
            }
        });
        // The listener is empty; the dialog still closes because AlertDialog dismisses itself when
        // either button is pressed.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Creates and shows the dialog in one step; a new dialog is built on every blocked click.
        builder.show();
    }

}
