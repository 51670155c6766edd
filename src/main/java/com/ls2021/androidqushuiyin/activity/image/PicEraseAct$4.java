/*
 * Touch listener that turns a quick, motionless tap into a new selection box on PicEraseAct. On
 * press it records the raw screen position and time, and on release it decides whether the gesture
 * counts as a tap inside the bitmap's vertical range. Every event is consumed, because the method
 * always returns true.
 */
package com.ls2021.androidqushuiyin.activity.image;

import android.view.MotionEvent;
import android.view.View;

import com.ls2021.androidqushuiyin.util.ViewUtils;

/**
 * 触摸事件
 */
class PicEraseAct$4 implements View.OnTouchListener {

    long downTime;
    int downX,downY;
    final PicEraseAct activity;

    PicEraseAct$4(PicEraseAct act) {
        this.activity = act;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While ll_action is visible, every touch is swallowed, so no box can be added until that
        // panel is hidden.
        if (ViewUtils.isVisible(activity.ll_action)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // Only the press Y is checked against bitmapRect. The X position and the release
                // point are not tested here.
                if (downY < activity.bitmapRect.top || downY > activity.bitmapRect.bottom) {
                    return true;
                }
                int curX = (int) event.getRawX();
                int curY = (int) event.getRawY();
                int offsetX = curX - downX;
                int offsetY = curY - downY;
                // 短按且未移动时添加选框
                if (System.currentTimeMillis() - downTime < 500 && offsetX == 0 && offsetY == 0) {
                    activity.addRectView(downX, downY - activity.frameRect.top);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
