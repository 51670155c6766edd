/*
 * Builds the one-key login page's settings: a nav title and two agreement links. Each link label
 * comes from a string resource wrapped in 《》, and its target is a URL held on ZZApplication. init
 * is the only public way to create one. release clears the helper's auth listener.
 */
package com.ls2021.androidqushuiyin.util.umengOneKey.config;

import android.app.Activity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.view.UMAuthUIConfig;

/**
 * 全屏竖屏的授权页: 标题和应用的用户协议、隐私政策
 */
public class BaseUIConfig implements AuthPageConfig {

    protected final Activity mActivity;
    protected final UMVerifyHelper mAuthHelper;

    /**
     * Protected so subclasses can reuse the activity and helper fields; other code goes through
     * init.
     */
    protected BaseUIConfig(Activity activity, UMVerifyHelper authHelper) {
        mActivity = activity;
        mAuthHelper = authHelper;
    }

    public static AuthPageConfig init(Activity activity, UMVerifyHelper authHelper) {
        return new BaseUIConfig(activity, authHelper);
    }

    @Override
    public void configAuthPage() {
        mAuthHelper.setAuthUIConfig(new UMAuthUIConfig.Builder()
                .setNavText("本机号码一键登录")
                .setAppPrivacyOne("《" + mActivity.getString(R.string.auth_intro) + "》", ZZApplication.YhXieYi)
                .setAppPrivacyTwo("《" + mActivity.getString(R.string.private_intro) + "》", ZZApplication.YsXieYi)
                .create());
    }

    @Override
    public void onResume() {
        // 全屏竖屏授权页回到前台时无需调整
    }

    @Override
    public void release() {
        // Setting null stops the helper from delivering further login results to the old listener.
        mAuthHelper.setAuthListener(null);
    }
}
