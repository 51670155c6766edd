/*
 * Maps each item's runtime class to a registered binder and hands holder creation and binding to
 * that binder. register fills two parallel lists, so a class and its binder share one index, and
 * that index is the view type. getItemViewType finds the index, and onCreateViewHolder and
 * onBindViewHolder use it to pick the binder back out. Every item class must be registered before
 * its items are shown.
 */
package com.ls2021.androidqushuiyin.adapter.multitype;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 多类型列表: 每个条目按其类找到注册的 ItemViewBinder
 */
public class MultiTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<?> items = Collections.emptyList();
    private final List<Class<?>> classes = new ArrayList<>();
    private final List<ItemViewBinder<?, ?>> binders = new ArrayList<>();

    public <T> void register(@NonNull Class<? extends T> clazz, @NonNull ItemViewBinder<T, ?> binder) {
        classes.add(clazz);
        binders.add(binder);
    }

    public void setItems(@NonNull List<?> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Matching uses exact class equality, so a subclass of a registered class is not found; if
        // one class is registered twice, the first binder wins.
        int index = classes.indexOf(items.get(position).getClass());
        if (index < 0) {
            throw new IllegalStateException("未注册的类型: " + items.get(position).getClass().getName());
        }
        return index;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return binders.get(viewType).onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewBinder<Object, RecyclerView.ViewHolder> binder =
                (ItemViewBinder<Object, RecyclerView.ViewHolder>) binders.get(holder.getItemViewType());
        binder.onBindViewHolder(holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
