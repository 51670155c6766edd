/*
 * Turns a TextView into a countdown label for a verification-code button. Each tick disables it
 * and shows the whole seconds left; on finish the prompt comes back and the view is clickable
 * again. The countdown starts only when CountDownTimer.start() is called.
 */
package com.ls2021.androidqushuiyin.util;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码按钮的倒计时
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final TextView mTextView;

    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        // Integer division truncates, so 4500 ms left shows 4.
        mTextView.setText(millisUntilFinished / 1000 + "秒后可重新发送");
    }

    @Override
    public void onFinish() {
        mTextView.setText("重新获取验证码");
        mTextView.setClickable(true);
    }
}
