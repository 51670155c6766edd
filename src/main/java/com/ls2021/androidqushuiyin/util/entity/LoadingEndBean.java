package com.ls2021.androidqushuiyin.util.entity;

/**
 * 加载更多结束
 */
public class LoadingEndBean {
    // 这个BEAN不需要携带数据 所以不需要任何属性
}
