package com.ls2021.androidqushuiyin.adapter;

/**
 * 滚动回调接口
 **/

public interface IScrollStateListener {

    /**
     * 列表不再滚动：可以进行播放
     */
    void onImmutable();

    /**
     * 回收所有的播放
     */
    void reclaim();
}
