package com.ls2021.androidqushuiyin.util.entity;

public class VipFootEntity {
// 这个BEAN不需要携带数据 所以不需要任何属性
}
