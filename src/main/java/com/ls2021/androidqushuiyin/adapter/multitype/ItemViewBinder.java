/*
 * Abstract contract for one row type: MultiTypeAdapter calls onCreateViewHolder when it needs a
 * new holder of this type, and onBindViewHolder each time a holder shows an item.
 */
package com.ls2021.androidqushuiyin.adapter.multitype;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 一种条目类型的视图: 创建 ViewHolder 并绑定数据
 */
public abstract class ItemViewBinder<T, VH extends RecyclerView.ViewHolder> {

    @NonNull
    protected abstract VH onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent);

    protected abstract void onBindViewHolder(@NonNull VH holder, @NonNull T item);
}
