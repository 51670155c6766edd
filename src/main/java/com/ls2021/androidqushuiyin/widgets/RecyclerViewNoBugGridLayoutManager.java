/*
 * A grid layout manager that catches only IndexOutOfBoundsException thrown during the superclass's
 * layout pass. It logs the trace and returns, so that pass ends early instead of crashing; any
 * other exception still propagates.
 */
package com.ls2021.androidqushuiyin.widgets;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 数据刷新时 RecyclerView 可能抛出 IndexOutOfBoundsException (Inconsistency detected), 在这里吞掉
 */
public class RecyclerViewNoBugGridLayoutManager extends GridLayoutManager {

    public RecyclerViewNoBugGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
