/*
 * Base screen that gives subclasses an AppAction bound to this activity and a request(code)
 * helper. AsyncTaskManager hands the same code back to doInBackground and then to onSuccess or
 * onFailure, so a subclass tells its calls apart by that code. The defaults here return null and
 * ignore results.
 */
package com.ls2021.androidqushuiyin.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.util.network.AppAction;
import com.ls2021.androidqushuiyin.util.network.async.AsyncTaskManager;
import com.ls2021.androidqushuiyin.util.network.async.OnDataListener;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;

/**
 * 页面基类: request(code) 在工作线程调用 doInBackground, 结果回到主线程的 onSuccess / onFailure
 */
public class BaseActivity extends AppCompatActivity implements OnDataListener {

    protected AppAction action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so a subclass must call super.onCreate before it touches action.
        action = new AppAction(this);
    }

    protected void request(int requestCode) {
        AsyncTaskManager.request(requestCode, this);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
    }
}
