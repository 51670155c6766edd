/*
 * Keeps app-wide settings in static fields, plus one reference to the running Application object.
 * The static block sets the default backend address through setServerUrl, which rebuilds the three
 * agreement links from that base so they stay in step with it. onCreate publishes the instance for
 * getInstance. Screens register through addActivity, so finishAll can close each one that is not
 * already finishing and then empty the list. startSdk only delegates to initSDK, which starts the
 * permission helper.
 */
package com.ls2021.androidqushuiyin;

import android.app.Activity;
import android.app.Application;

import com.zyq.easypermission.EasyPermissionHelper;

import java.util.LinkedList;
import java.util.List;

public class ZZApplication extends Application {

    /**
     * Assigned only in onCreate, so getInstance returns null if it is called before the
     * Application has been created.
     */
    private static ZZApplication instance;
    private final List<Activity> activities = new LinkedList<>();

    /** 广告开关, 由启动页根据 getAppAd 的结果设置; 为 true 时会员功能需开通VIP */
    public static boolean isShowAd = true;
    /** 渠道 */
    public static String qudao = "yingyongbao";
    public static String platSign = "android";
    /** 后台地址, 默认是本机; 用 setServerUrl 改, 协议链接随之改 */
    public static String serverUrl;
    public static String YhXieYi;
    public static String YsXieYi;
    public static String vipXieYi;
    public static String shareUrl = "去水印工具, 下载地址: ";
    public static String umeng_App_Key = "umeng_app_key";
    public static String umeng_one_key_login = "umeng_one_key_login_secret";

    static {
        setServerUrl("http://localhost:8080/");
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
        YhXieYi = url + "agreement/user.html";
        YsXieYi = url + "agreement/privacy.html";
        vipXieYi = url + "agreement/vip.html";
    }

    public static ZZApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * 用户同意隐私协议后初始化第三方SDK
     */
    public void initSDK() {
        EasyPermissionHelper.getInstance().init(this);
    }

    /**
     * 主页面启动时调用, 启动页已同意隐私协议
     */
    public void startSdk() {
        initSDK();
    }
}
