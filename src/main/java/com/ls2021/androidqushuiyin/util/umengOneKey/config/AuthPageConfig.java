package com.ls2021.androidqushuiyin.util.umengOneKey.config;

/**
 * 一键登录授权页的配置
 */
public interface AuthPageConfig {

    /** 唤起授权页前配置其界面 */
    void configAuthPage();

    /** 登录页回到前台 */
    void onResume();

    /** 登录流程结束, 释放对登录页的引用 */
    void release();
}
