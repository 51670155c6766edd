/*
 * Single-method callback that receives a View passed to reclaimView.
 */
package com.ls2021.androidqushuiyin.adapter;

import android.view.View;

public interface IViewReclaimer {

    void reclaimView(View view);
}
