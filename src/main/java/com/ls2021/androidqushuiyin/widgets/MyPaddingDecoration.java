/*
 * Gives every RecyclerView item the same spacing on all four sides, read from a dimension
 * resource. The two-argument constructor uses the smaller resource and does not use its int value.
 */
package com.ls2021.androidqushuiyin.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ls2021.androidqushuiyin.R;

/**
 * 自定义Rv装饰器
 */

public class MyPaddingDecoration extends RecyclerView.ItemDecoration {
    private int divider;//边距

    public MyPaddingDecoration(Context context) {
        divider = context.getResources().getDimensionPixelSize(R.dimen.divider);
    }

    //使用较小的边距
    public MyPaddingDecoration(Context context,int small) {
        divider = context.getResources().getDimensionPixelSize(R.dimen.divider_small);
    }

    //对齐元素进行偏移
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Both neighbours add their own margin, so the gap between two items is twice the divider.
        outRect.left = divider;
        outRect.top = divider;
        outRect.right = divider;
        outRect.bottom = divider;
    }
}
