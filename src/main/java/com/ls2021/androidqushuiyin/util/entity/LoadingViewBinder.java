/*
 * Renders the load-more footer row for LoadingBean items in a multi-type RecyclerView adapter.
 * Each holder inflates item_loading and keeps a handle to its progress_footer ProgressBar. Binding
 * sets nothing because the bean has no data, so the row looks the same wherever it appears.
 */
package com.ls2021.androidqushuiyin.util.entity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.adapter.multitype.ItemViewBinder;

/**
 * 加载更多
 */
public class LoadingViewBinder extends ItemViewBinder<LoadingBean, LoadingViewBinder.ViewHolder> {

    @Override
    @NonNull
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_loading, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull LoadingBean item) {
        // Nothing
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so recycled rows reuse the reference.
            progressBar = itemView.findViewById(R.id.progress_footer);
        }
    }
}
