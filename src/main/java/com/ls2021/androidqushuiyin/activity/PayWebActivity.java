/*
 * Runs a payment by handing a payment string from the launching Intent to one of three places: a
 * native payment SDK, an in-page WebView, or an external app reached through a link. onCreate
 * reads the "url", "type" and "title" extras and calls initView, which configures the WebView,
 * starts the payment and installs a WebViewClient that routes every later navigation by scheme and
 * type. onResume uses the isFrist flag so that the result buttons and hint appear only when the
 * screen comes back to the foreground, for example after another app took over. Both buttons and
 * the back key report to a static listener registered through setOnItemClickListener, so the
 * caller can query the payment status.
 */
package com.ls2021.androidqushuiyin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ls2021.androidqushuiyin.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayWebActivity extends BaseActivity {

    private WebView mPayWeb;
    private String payUrl;
    private ImageView mIvLoading;
    private Button btn_err,btn_ok;
    private TextView tv_hint;
    /**
     * True from onCreate until the first onResume, so the first resume can be told apart from
     * later ones.
     */
    private boolean isFrist;
    /**
     * Static, so it is shared by every instance and stays set until replaced; the buttons and the
     * back key call it only when it is non-null.
     */
    private static OnItemClickListener mOnItemClickListener;
    private static Activity mActivity;
    /**
     * Static and overwritten by each onCreate; read later by the WebViewClient callbacks, which
     * compare it with "WeiXin" and "AliPay".
     */
    private static String type;
    private static String title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_dailogfragment_layout);
         // Depending on title and type, this holds an http(s) URL, a JSON object of WeChat pay
         // fields, an Alipay order string, an alipay scheme link or raw HTML.
         payUrl = getIntent().getStringExtra("url");
         type = getIntent().getStringExtra("type");
         title=getIntent().getStringExtra("title");
        isFrist = true;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate leaves the flag true, so the first resume only clears it; any later resume
        // shows both buttons and the pay_err hint and hides the loading animation.
        if (isFrist==false) {
            btn_err.setVisibility(View.VISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
            tv_hint.setVisibility(View.VISIBLE);
            tv_hint.setText(R.string.pay_err);
            mIvLoading.setVisibility(View.GONE);
        }
        isFrist=false;
    }

    private void initView() {
        mPayWeb = findViewById(R.id.pay_web);
        mIvLoading = findViewById(R.id.iv_loading);
        btn_err = findViewById(R.id.btn_err);
        btn_ok = findViewById(R.id.btn_ok);
        tv_hint = findViewById(R.id.tv_hint);

        ((AnimationDrawable) mIvLoading.getBackground()).start();
        WebSettings webSettings = mPayWeb.getSettings();
        // Pages ending in ".html" may be served from cache; any other URL is always fetched from
        // the network.
        if (payUrl.endsWith(".html")){
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setAllowFileAccess(false); //不允许访问本地文件
        webSettings.setBuiltInZoomControls(true); //设置支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setAppCacheEnabled(true);//是否使用缓存
        webSettings.setDomStorageEnabled(true);//开启本地DOM存储
        webSettings.setDatabaseEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // A title of "app" takes the native SDK path. Any other title, including null, takes the
        // WebView or external-link path below.
        if ("app".equals(title)){
            if (type.equals("WeiXin")) {
                Log.e("xxx","pay==="+payUrl);
                try {
                    // payUrl is parsed as JSON here. If it is not valid JSON or any of the eight
                    // keys is missing, getString throws, the catch only prints the trace, and no
                    // WeChat request is sent.
                    JSONObject json = new JSONObject(payUrl);
                    String appid = json.getString("appId");
                    String noncestr = json.getString("nonceStr");
                    String packAge = json.getString("packageValue");
                    String partnerid = json.getString("partnerId");
                    String PrepayId = json.getString("prepayId");
                    String sign = json.getString("sign");
                    String timestamp = json.getString("timeStamp");
                    String extData = json.getString("extData");
                    // registerApp must run with the same appId before sendReq, or WeChat will not
                    // accept the request.
                    IWXAPI api = WXAPIFactory.createWXAPI(this, appid); //初始化微信api
                    api.registerApp(appid); //注册appid
                    PayReq request = new PayReq(); //调起微信APP的对象
                    //下面是设置必要的参数，也就是前面说的appid，调起微信的商户号，预支付订单等参数
                    request.appId = appid;
                    request.partnerId = partnerid;
                    request.prepayId = PrepayId;
                    request.packageValue = packAge;
                    request.nonceStr = noncestr;
                    request.timeStamp = timestamp;
                    request.sign = sign;
                    request.extData = extData;
                    api.sendReq(request); //发送调起微信的请求
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (type.equals("AliPay")) {
                // payV2 blocks until the Alipay flow ends, so it runs on a new worker thread
                // rather than the main thread.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 构造PayTask 对象
                        PayTask alipay = new PayTask(PayWebActivity.this);
                        // 调用支付接口，获取支付结果
                        Map<String, String> result = alipay.payV2(payUrl, true);
                    }
                };

                // 异步调用
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        }else{
                // http(s) strings load inside the WebView, and WeChat loads add a Referer header.
                // A non-http AliPay string is either opened as an alipay link or rendered as HTML
                // markup with no base URL. A non-http string of any other type loads nothing.
                if (payUrl.startsWith("http")) {
                    if (type.equals("WeiXin")) {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Referer", "http://pay-referer.example");
                        mPayWeb.loadUrl(payUrl, extraHeaders);
                    }else if (type.equals("AliPay")){
                        mPayWeb.loadUrl(payUrl);
                    } else {
                        mPayWeb.loadUrl(payUrl);
                    }
                } else {
                    if (type.equals("AliPay")) {
                        if (payUrl.startsWith("alipays:") || payUrl.startsWith("alipay")) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else {
                            mPayWeb.loadDataWithBaseURL(null, payUrl, "text/html", "utf-8", null);
                        }
                    }
                }
            }
        // Decides for each link the page follows: http(s) stays in this WebView, alipay schemes
        // open externally for AliPay, and any other scheme is sent out through a browsable VIEW
        // intent.
        mPayWeb.setWebViewClient(new WebViewClient() {  // 不跳用浏览器，在webView 中
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // A null URL returns false and falls back to the WebView's default handling.
                if (url == null) return false;
                try {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        if (type.equals("WeiXin")) {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", "http://pay-referer.example");
                            view.loadUrl(url, extraHeaders);
                        } else {
                            view.loadUrl(url);
                        }
                        // Reloads through loadUrl instead of returning false so that WeChat pages
                        // get the Referer header on every navigation, not only on the first load.
                        return true;
                    }

                    // If the Alipay app cannot be launched, the error is only printed, but true is
                    // still returned so the WebView never tries to load the alipay scheme.
                    if (type.equals("AliPay")) {
                        if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                            try {
                                startActivity(browsableViewIntent(url));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                    // If no activity handles this URL, startActivity throws, the outer catch
                    // returns false, and the WebView handles the URL itself.
                    Intent intent = browsableViewIntent(url);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                try {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        if (type.equals("WeiXin")) {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", "http://pay-referer.example");
                            view.loadUrl(url, extraHeaders);
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    if (type.equals("AliPay")) {
                        if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                            try {
                                startActivity(browsableViewIntent(url));
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            return true;
                        }
                    }
                    Intent intent = browsableViewIntent(url);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
        // Both buttons do the same thing: tell the listener to query the payment status, then
        // close this screen.
        btn_err.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.payStatusQuery();
                }
                finish();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.payStatusQuery();
                }
                finish();
            }
        });
    }
    /**
     * The BROWSABLE category limits resolution to activities that accept links. Clearing the
     * component and selector means the target is chosen only from action, data and category.
     */
    private static Intent browsableViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mOnItemClickListener != null) {
            mOnItemClickListener.payStatusQuery();
        }
    }
    //回调接口
    public static void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        PayWebActivity.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Callback the caller implements to check the order status when this screen is left.
     */
    public interface OnItemClickListener{
        void payStatusQuery();
    }
}
