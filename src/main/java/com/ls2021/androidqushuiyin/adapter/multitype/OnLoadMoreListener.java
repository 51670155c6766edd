/*
 * Scroll listener that calls onLoadMore when a downward scroll leaves the last adapter position
 * visible.
 */
package com.ls2021.androidqushuiyin.adapter.multitype;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表滑到最后一条时调用 onLoadMore()
 */
public abstract class OnLoadMoreListener extends RecyclerView.OnScrollListener {

    public abstract void onLoadMore();

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only forward scrolls (dy > 0) under a LinearLayoutManager count. The check runs on every
        // scroll step, so onLoadMore can be called more than once while the last row stays
        // visible.
        if (dy > 0 && manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).findLastVisibleItemPosition() == manager.getItemCount() - 1) {
            onLoadMore();
        }
    }
}
