package com.ls2021.androidqushuiyin.util.entity;

/**
 * 加载更多
 */
public class LoadingBean {
    // 这个BEAN不需要携带数据 所以不需要任何属性
}
