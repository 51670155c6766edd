package com.ls2021.androidqushuiyin.activity;

/**
 * 不发网络请求的页面基类
 */
public class BaseAppCompatActivity extends BaseActivity {
}
