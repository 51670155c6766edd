/*
 * Shows a placeholder screen with the splash layout and sets the status bar to white with dark
 * icons when the view is created or shown again. newInstance puts a category string in the
 * arguments, and initView reads it but lets a stored "category" preference take precedence.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;

public class OrderFragment extends BaseAsyncLazyFragment implements View.OnClickListener {

    private SharedPreferencesSettings sps;
    /**
     * Keeps the category in the fragment arguments, so it survives the fragment being recreated.
     */
    public static OrderFragment newInstance(String categoryStr) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        args.putString("category", categoryStr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_spalash;
    }

    private String categoryStr = "";

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString returns null when the key is missing, and the preference lookup below then
            // gets null as its default.
            categoryStr = bundle.getString("category");
        }
        sps= new SharedPreferencesSettings(getActivity());
        // A saved "category" preference wins; the argument only serves as the fallback.
        categoryStr = sps.getPreferenceValue("category", categoryStr);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {//当前Fragment是show状态。
            setStatusBar();//设置状态栏
        }
    }

    /**
     * 设置状态栏
     */
    private void setStatusBar() {
        StatusBarCompat.setStatusBarColor(getActivity(), Color.WHITE);
        // A light status bar means dark icons, which keep them visible on the white color.
        StatusBarCompat.changeToLightStatusBar(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

}
