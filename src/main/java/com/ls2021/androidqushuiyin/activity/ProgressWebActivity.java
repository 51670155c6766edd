/*
 * Shows a titled web page with a loading bar. start packs the title and url into the intent, and
 * onCreate reads them back. The Chrome client drives the bar until progress reaches 100. Back
 * steps through the page history first and closes the screen only when there is no history left.
 */
package com.ls2021.androidqushuiyin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;

/**
 * 带进度条的网页 (用户协议、隐私政策、广告链接等)
 */
public class ProgressWebActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, ProgressWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // A context that is not an activity has no task to launch into, and Android requires
        // NEW_TASK in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_web);
        ZZApplication.getInstance().addActivity(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        StatusBarCompat.changeToLightStatusBar(this);
        ((TextView) findViewById(R.id.tv_base_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.iv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Example: at 60 the bar shows 60 and stays visible; once progress reaches 100 it
                // is hidden.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources; the view must not be used after this call.
        webView.destroy();
        super.onDestroy();
    }
}
