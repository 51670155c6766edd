/*
 * Maps list positions to TViewHolder subclasses and reports the view-type count and which types
 * are enabled.
 */
package com.ls2021.androidqushuiyin.adapter;

/**
 * 代理接口
 **/

public interface TAdapterDelegate {

    boolean enabled(int viewType);

    Class<? extends TViewHolder> viewHolderAtPosition(int position);

    int getViewTypeCount();
}
