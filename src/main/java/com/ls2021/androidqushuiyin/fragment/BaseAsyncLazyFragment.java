/*
 * Fragment base that inflates the subclass layout, then runs initView and then initData once the
 * view exists. It sends numbered background requests through AsyncTaskManager with itself as the
 * listener. onAttach sets mContext and action, so both are ready by the time initView and initData
 * run. The OnDataListener methods do nothing by default, and doInBackground returns null;
 * subclasses override them for the codes they pass to request.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ls2021.androidqushuiyin.util.network.AppAction;
import com.ls2021.androidqushuiyin.util.network.async.AsyncTaskManager;
import com.ls2021.androidqushuiyin.util.network.async.OnDataListener;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;

/**
 * Fragment 基类: 加载 getLayoutId() 的布局, 然后依次调用 initView() 和 initData();
 * request(code) 与 BaseActivity 一样异步执行
 */
public abstract class BaseAsyncLazyFragment extends Fragment implements OnDataListener {

    protected Context mContext;
    protected AppAction action;
    private View rootView;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        action = new AppAction(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) rootView.findViewById(id);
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
