/*
 * Drives the account page: it reads the stored token and phone from shared preferences to choose
 * between a logged-in and a logged-out view, fetches user data by request id, and sends taps to
 * login, profile, VIP payment, web pages, sharing, customer service and logout. Each time the view
 * is created, shown again or resumed, doCheckLoginOrNot either resets the widgets or issues
 * request 4. onSuccess then parses the JSON string, rewrites the same preference keys and
 * refreshes the widgets. The ad fields goType, goContent and remark are filled from a banner
 * response and read later when the ad image is tapped. Every method relies on initView having
 * assigned sps and the views.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.PasswordChangeActivity;
import com.ls2021.androidqushuiyin.activity.ProgressWebActivity;
import com.ls2021.androidqushuiyin.activity.ReviseInfoActivity;
import com.ls2021.androidqushuiyin.activity.SettingActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.TimeUtils;
import com.ls2021.androidqushuiyin.util.entity.UserEntity;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.CircleImageView;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;
import com.ls2021.androidqushuiyin.widgets.RoundImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "我的"页面
 */
public class MeDouDianFragment extends BaseAsyncLazyFragment implements View.OnClickListener {

    private BroadcastReceiver mBroadcastReceiver;
    private TextView textView_vips;
    private CircleImageView circleImageView_my_img;
    private TextView textView_phone;
    private TextView textView_my_name;
    private View ll_setting, ll_location_setting,
            ll_customer_service, ll_reminder, ll_doc, ll_share, cs_vip, rl_logout;
    private FrameLayout fl_vip;
    private RoundImageView iv_ad;
    /**
     * Passed as the "obj" extra to ReviseInfoActivity from the ll_edit case.
     */
    private UserEntity userEntity = new UserEntity();
    /**
     * Target and title of the ad, taken from the first item of a banner response and used when
     * iv_ad is tapped; they stay empty until then.
     */
    private String goContent = "", remark = "";
    /**
     * Decides what a tap on the ad does: 0 does nothing, 1 opens goContent in ProgressWebActivity,
     * 2 opens it in a browser, 3 opens its market page; any other value also does nothing.
     */
    private int goType = 0;
    private TextView tv_version, tv_vip_hint;
    /**
     * Preference store used by nearly every method; it holds the login token and profile fields
     * that decide what the page shows.
     */
    private SharedPreferencesSettings sps;
    private View cs_opened_vip;
    private LinearLayout ll_yh, ll_ys;
    @Override
    protected int getLayoutId() {
        // The layout must contain every id looked up in initView, because the findView results are
        // used without null checks.
        return R.layout.user_fragment_duodian_mine;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        // Created before anything else because doCheckLoginOrNot and onClick both read from it.
        sps = new SharedPreferencesSettings(getActivity());
        fl_vip = findView(R.id.fl_vip);
        if (ZZApplication.isShowAd) {
            fl_vip.setVisibility(View.VISIBLE);
        } else {
            fl_vip.setVisibility(View.GONE);
        }
        fl_vip.setVisibility(View.GONE);
        iv_ad = findView(R.id.iv_ad);
        iv_ad.setOnClickListener(this);
        ll_ys=findView(R.id.ll_ys);
        ll_yh=findView(R.id.ll_yh);
        ll_ys.setOnClickListener(this);
        ll_yh.setOnClickListener(this);
        tv_vip_hint=findView(R.id.tv_vip_hint);
        tv_vip_hint.setOnClickListener(this);

        ll_share = findView(R.id.ll_share);
        ll_share.setOnClickListener(this);
        cs_vip = findView(R.id.cs_vip);
        cs_vip.setOnClickListener(this);
        cs_opened_vip = findView(R.id.cs_opened_vip);

        ll_reminder = findView(R.id.ll_reminder);
        ll_reminder.setOnClickListener(this);

        ll_setting = findView(R.id.ll_setting);
        ll_setting.setOnClickListener(this);

        ll_customer_service = findView(R.id.ll_customer_service);
        ll_customer_service.setOnClickListener(this);

        ll_doc = findView(R.id.ll_doc);
        ll_doc.setOnClickListener(this);

        ll_location_setting = findView(R.id.ll_location_setting);
        ll_location_setting.setOnClickListener(this);

        rl_logout = findView(R.id.rl_logout);
        rl_logout.setOnClickListener(this);

        textView_my_name = findView(R.id.textView_my_name);

        tv_version = findView(R.id.tv_version);
        // Shows the channel and version; when getAppVersionName returns an empty string, the text
        // ends in "版本:v" with nothing after it.
        tv_version.setText("渠道:" + ZZApplication.qudao + "  版本:v" + getAppVersionName(getActivity()));

        /**设置头像*/
        circleImageView_my_img = findView(R.id.circleImageView_my_img);
        // The avatar and the name share one case in onClick.
        circleImageView_my_img.setOnClickListener(this);
        textView_my_name.setOnClickListener(this);
        textView_phone = findView(R.id.textView_phone);
        textView_vips = findView(R.id.textView_vips);
    }

    /**
     * 更新vip显示和隐藏
     * @param state true显示vip  false显示非vip
     */
    public void updateVipShow(boolean state) {
        // The two VIP panels are always switched in opposite directions, so exactly one of them is
        // visible.
        if (state) {//显示vip
            cs_vip.setVisibility(View.GONE);
            cs_opened_vip.setVisibility(View.VISIBLE);
        } else {//隐藏vip
            cs_vip.setVisibility(View.VISIBLE);
            cs_opened_vip.setVisibility(View.GONE);
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 初始化数据
     *
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both the status bar and the login state are refreshed each time the view is created.
        setStatusBar();
        doCheckLoginOrNot();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment switched with hide/show gets no onResume call, so being shown again also
        // re-reads the login state here.
        if (!hidden) {//当前Fragment是show状态。
            setStatusBar();//设置状态栏
            /**开始加载数据*/
            doCheckLoginOrNot();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this page re-reads the stored token and phone and
        // may issue request 4 again.
        doCheckLoginOrNot();
    }

    /**
     * 设置状态栏
     */
    private void setStatusBar() {
        // Uses the title background color from resources; getActivity() must be non-null at this
        // point.
        StatusBarCompat.setStatusBarColor(getActivity(), getActivity().getResources().getColor(R.color.de_title_bg));
    }

    /**
     * 检查是否登录,若登录则初始化资料,否则显示未登录状态
     */
    private void doCheckLoginOrNot() {
        // The user counts as logged in only when both the token and the phone are non-empty; if
        // either is empty, the logged-out state is shown.
        String tokenId = sps.getPreferenceValue("tokenid", "");
        String phone = sps.getPreferenceValue("userPhone", "");
        // Logs only whether a token exists, not its value.
        Log.e("xxx", "tokenid present = " + !TextUtils.isEmpty(tokenId));
        Log.e("xxx", "phone = " + phone);
        if (!TextUtils.isEmpty(tokenId) && !TextUtils.isEmpty(phone)) {
            textView_phone.setVisibility(View.VISIBLE);
            textView_vips.setVisibility(View.VISIBLE);

            // 请求用户信息
            request(4);
        } else {
            // Resets every widget the success path sets, so after a logout or a rejected token no
            // earlier user data stays on screen.
            textView_my_name.setText(R.string.un_login);
            textView_phone.setVisibility(View.GONE);
            textView_phone.setText("");
            textView_vips.setVisibility(View.GONE);
            textView_vips.setText("");
            circleImageView_my_img.setImageResource(R.drawable.mine_image_defaul_n);
            rl_logout.setVisibility(View.GONE);
            updateVipShow(false);
        }

    }


    /**
     * 触发按钮的点击
     *
     * @param v 按钮对应的view  只要定义为成员变量 他的id都是不变的 可以用id做匹配
     */
    @Override
    public void onClick(View v) {
        // The login state is read fresh on each tap, so the guarded cases below see a logout that
        // happened a moment ago.
        String tid = sps.getPreferenceValue("tokenid", "");
        String phone = sps.getPreferenceValue("userPhone", "");
        switch (v.getId()) {
            case R.id.circleImageView_my_img://个人信息
            case R.id.textView_my_name://个人信息
                // Same rule as doCheckLoginOrNot: an empty token or phone sends the user to login
                // instead of the target screen.
                if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(phone)) {
                    startActivity(new Intent(getActivity(), LoginMainActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), ReviseInfoActivity.class));
                }
                break;
            case R.id.cs_vip://开通vip
            case R.id.tv_vip_hint:
                if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(phone)) {
                    startActivity(new Intent(getActivity(), LoginMainActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), VipPayActivity.class));
                }
                break;
            case R.id.iv_ad:
                // goType stays 0 until a banner response sets it, so taps before that are ignored.
                if (goType == 0) {
                    return;
                }
                if (goType == 1) {//H5
                    ProgressWebActivity.start(getActivity(), remark, goContent);
                } else if (goType == 2) {
                    // Any failure to start the browser, such as a malformed URL or no app that can
                    // handle it, is swallowed.
                    try {
                        // 使用Intent打开浏览器
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(goContent));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                } else if (goType == 3) {//打开应用市场
                    // Picks the market package from the channel name; the second and third checks
                    // also accept channel names that merely contain the keyword, while the others
                    // need an exact match, and an unmatched channel passes an empty market so
                    // launchAppDetail lets the system choose.
                    if ("yingyongbao".equals(ZZApplication.qudao)) {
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
                        launchAppDetail(goContent, "");
                    }
                }
                break;
            case R.id.ll_changepassword://修改登录密码
                if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(phone)) {
                    startActivity(new Intent(getActivity(), LoginMainActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), PasswordChangeActivity.class));
                }
                break;
            case R.id.ll_customer_service:
                showKefuDialog();
                break;
            case R.id.ll_edit:
                if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(phone)) {
                    startActivity(new Intent(getActivity(), LoginMainActivity.class));
                } else {
                    Intent intent = new Intent(getActivity(), ReviseInfoActivity.class);
                    // Adds userEntity as the "obj" extra; the avatar and name path starts the same
                    // activity without it.
                    intent.putExtra("obj", userEntity);
                    startActivity(intent);
                }
                break;
            case R.id.ll_setting://设置
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.ll_share://邀请朋友
                // The shared text is ZZApplication.shareUrl followed directly by an app-store
                // detail link built from this app's package name.
                String shareUrl = ZZApplication.shareUrl + "https://sj.qq.com/myapp/detail.htm?apkName=" + getActivity().getPackageName();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                // createChooser lets the system list every app that accepts plain text.
                startActivity(Intent.createChooser(shareIntent, "分享到"));
                break;
            case R.id.ll_yh://用户协议
                ProgressWebActivity.start(getActivity(), this.getString(R.string.auth_intro), ZZApplication.YhXieYi);
                break;
            case R.id.ll_ys://隐私协议
                ProgressWebActivity.start(getActivity(), this.getString(R.string.private_intro), ZZApplication.YsXieYi);
                break;
            case R.id.rl_logout://退出登录
                AlertDialog.Builder logout = new AlertDialog.Builder(getActivity());
                logout.setTitle("提示");
                logout.setMessage("确定要退出账号吗？");
                // The positive button only closes the dialog; logging out is on the negative
                // button.
                logout.setPositiveButton("我再想想", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭对话框
                    }
                });
                logout.setNegativeButton("退出登录", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the same ten keys that onSuccess writes; doCheckLoginOrNot then
                        // finds an empty token and switches the page to the logged-out state.
                        sps.setPreferenceValue("tokenid", "");
                        sps.setPreferenceValue("userCode", "");
                        sps.setPreferenceValue("userPhone", "");
                        sps.setPreferenceValue("userName", "");
                        sps.setPreferenceValue("userUrl", "");
                        sps.setPreferenceValue("vipState", "");
                        sps.setPreferenceValue("vipTime", "");
                        sps.setPreferenceValue("vipDay", "");
                        sps.setPreferenceValue("gender", "");
                        sps.setPreferenceValue("birthDay", "");
                        doCheckLoginOrNot();
                    }
                });
                logout.show();
                break;
        }
    }


    /**
     * 客服提示对话框
     */
    private void showKefuDialog() {
        // 创建一个 AlertDialog.Builder 对象
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 设置对话框标题和消息
        builder.setTitle("提示");
        builder.setMessage("客服上班时间：周一至周五 09:00 - 18:00");
        // 设置对话框的按钮
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 关闭对话框
            }
        });
        builder.setNeutralButton("复制客服QQ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Copies a fixed contact string to the clipboard and confirms with a toast.
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label", "123456789"));
                Toast.makeText(getActivity(), "复制成功！", Toast.LENGTH_SHORT).show();
            }
        });
        // 显示对话框
        builder.show();
    }

    /**
     * 提示对话框
     */
    private void showTipsDialog(String hint) {
        // 创建一个 AlertDialog.Builder 对象
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 设置对话框标题和消息
        builder.setTitle("提示");
        // Shows the given hint with a single button that only closes the dialog.
        builder.setMessage(hint);
        // 设置对话框的按钮
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 关闭对话框
            }
        });
        // 显示对话框
        builder.show();
    }


    /**
     * Returns the installed versionName, or an empty string when it is null, empty or the package
     * lookup fails; a failure is logged.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    @Override
    public Object doInBackground(int requestId, String cacheKey) throws HttpException {
        // Picks the call by request id; what it returns is handled in onSuccess under the same id.
        switch (requestId) {
            case 4://用户信息
                return action.getUserData();
            case 52://广告图
                // A banner failure is swallowed and yields null, which onSuccess ignores, whereas
                // a user-info or pay-spec failure propagates as HttpException.
                try {
                    return action.getBannerList();
                } catch (HttpException e) {
                    e.printStackTrace();
                    return null;
                }
            case 53://支付规格
                return action.getPaySpecs();
            default:
                // Unknown ids return null, which onSuccess ignores.
                return null;
        }
    }

    @Override
    public void onSuccess(int requestId, Object result) {
        // The progress dialog is dismissed first, so it also closes for a null result.
        DialogMaker.dismissProgressDialog();
        if (result == null) return;
        // The result is cast to a JSON string; ids other than 4 and 52 match no case below and are
        // left untouched.
        String jsonStr = (String) result;
        switch (requestId) {
            case 4:
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    String code = json.optString("code");
                    // Only code "200" counts as success; any other code, or a missing one, clears
                    // the stored session in the else branch.
                    if ("200".equals(code)) {
                        JSONObject dataObj = json.getJSONObject("data");
                        // token and userInfo are read with get* and throw when absent, which lands
                        // in the outer catch and leaves preferences and views unchanged; the other
                        // fields use optString and become empty when missing.
                        String token = dataObj.getString("token");
                        JSONObject userObj = dataObj.getJSONObject("userInfo");
                        String userCode = userObj.optString("userCode");
                        String userPhone = userObj.optString("userPhone");
                        String userName = userObj.optString("userName");
                        String userUrl = userObj.optString("userUrl");
                        String vipState = userObj.optString("vipState");
                        String vipTime = userObj.optString("vipTime");
                        String vipDay = userObj.optString("vipDay");
                        String gender = userObj.optString("gender");
                        String birthDay = userObj.optString("birthDay");
                        // optString turns a JSON null into the text "null", so that text is also
                        // turned into an empty name.
                        if (userName.equals("null") || (userName == null) || TextUtils.isEmpty(userName)) {
                            userName = "";
                        }

                        // The token from the response replaces the stored one, so each refresh
                        // keeps the stored session token current.
                        sps.setPreferenceValue("tokenid", token);
                        sps.setPreferenceValue("userCode", userCode);
                        sps.setPreferenceValue("userPhone", userPhone);
                        sps.setPreferenceValue("userName", userName);
                        sps.setPreferenceValue("userUrl", userUrl);
                        sps.setPreferenceValue("vipState", vipState);
                        sps.setPreferenceValue("vipTime", vipTime);
                        sps.setPreferenceValue("vipDay", vipDay);
                        sps.setPreferenceValue("gender", gender);
                        sps.setPreferenceValue("birthDay", birthDay);
                        // Only a vipState of "1" after trimming counts as VIP; for example " 1 "
                        // shows the VIP panel, while "0" or "" shows the upgrade panel.
                        if ("1".equals(vipState.trim())) {
                            updateVipShow(true);
                        } else {
                            updateVipShow(false);
                        }
                        if(TextUtils.isEmpty(userName)){
                            // With no name, the label is the app name followed by userCode.
                            textView_my_name.setText(getString(R.string.app_name)+userCode);
                        }else{
                            textView_my_name.setText(userName);
                        }
                        textView_phone.setText(userPhone);
                        textView_phone.setVisibility(View.VISIBLE);
                        // The same "null" text handling as for the name, so a missing expiry hides
                        // the line.
                        if (vipTime == null || "null".equals(vipTime)) {
                            vipTime = "";
                        }
                        if (TextUtils.isEmpty(vipTime)) {
                            textView_vips.setText(vipTime);
                            textView_vips.setVisibility(View.GONE);
                        } else {
                            textView_vips.setText(vipTime);
                            // Shows the expiry time formatted by TimeUtils.timeStamp2Date2 after a
                            // "会员到期时间" prefix.
                            textView_vips.setText("会员到期时间: " + TimeUtils.timeStamp2Date2(vipTime, null));
                            textView_vips.setVisibility(View.VISIBLE);
                        }
                        try {
                            // Glide caches the avatar on disk and falls back to the default avatar
                            // if loading fails; exceptions thrown while starting the load are
                            // caught.
                            RequestOptions options = new RequestOptions()
                                    .centerCrop()
                                    .error(R.drawable.mine_image_defaul_n)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL);
                            Glide.with(getActivity()).load(userUrl).apply(options).into(circleImageView_my_img);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The logout row appears only after a successful user-info response.
                        rl_logout.setVisibility(View.VISIBLE);
                    } else {
                        // A rejected session is wiped and the page is reset through
                        // doCheckLoginOrNot; then the server message is shown.
                        sps.setPreferenceValue("tokenid", "");
                        sps.setPreferenceValue("userCode", "");
                        sps.setPreferenceValue("userPhone", "");
                        sps.setPreferenceValue("userName", "");
                        sps.setPreferenceValue("userUrl", "");
                        sps.setPreferenceValue("vipState", "");
                        sps.setPreferenceValue("vipTime", "");
                        sps.setPreferenceValue("vipDay", "");
                        sps.setPreferenceValue("gender", "");
                        sps.setPreferenceValue("birthDay", "");
                        doCheckLoginOrNot();
                        Toast.makeText(getActivity(), json.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 52:
                try {
                    JSONObject dataObj = new JSONObject(jsonStr);
                    String code = dataObj.optString("code");
                    if ("200".equals(code)) {
                        JSONArray array = dataObj.getJSONArray("data");
                        // An empty list hides the ad; otherwise only the first item is used.
                        if (array.length() == 0) {
                            iv_ad.setVisibility(View.GONE);
                        } else {
                            iv_ad.setVisibility(View.VISIBLE);
                            JSONObject obj = array.getJSONObject(0);
                            // All four keys use get* and throw when absent, and the catch below
                            // absorbs that.
                            String imgUrl = obj.getString("imgUrl");
                            remark = obj.getString("remarks");
                            goContent = obj.getString("goContent");
                            goType = obj.getInt("goType");
                            // A blank image URL hides the ad, even though its tap fields were
                            // already stored.
                            if (TextUtils.isEmpty(imgUrl.trim())) {
                                iv_ad.setVisibility(View.GONE);
                            } else {
                                Glide.with(getActivity()).load(imgUrl).into(iv_ad);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onFailure(int requestId, int error, Object result) {
        // A failed request only dismisses the progress dialog; the page keeps what it already
        // shows.
        DialogMaker.dismissProgressDialog();
    }


    /**
     * 跳转到应用市场，打开指定应用详情页面
     *
     * @param packageName 要打开的应用的包名
     * @param marketPackageName 应用市场的包名,为空时由系统选择
     */
    public void launchAppDetail(String packageName, String marketPackageName) {
        try {
            // An empty package name does nothing.
            if (TextUtils.isEmpty(packageName)) return;
            Uri uri = Uri.parse("market://details?id=" + packageName);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPackageName)) {
                // Limiting the intent to one market makes startActivity fail when that market is
                // not installed; the catch below then drops the tap without any message.
                intent.setPackage(marketPackageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
