/*
 * Stand-in for Umeng U-Verify (com.umeng.umverify), the carriers' one-key login SDK, which no registry here serves.
 * A sign-in service is not rebuilt: the number token comes only from a carrier's gateway over mobile data, which this
 * machine has none of, so getLoginToken always ends as the SDK does when no token can be had: onTokenFailed with
 * code 600011, delivered on the main thread. Only the members the app calls.
 */
package com.umeng.umverify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.view.UMAuthUIConfig;

import org.json.JSONObject;

public class UMVerifyHelper {

    private static UMVerifyHelper instance;
    private UMTokenResultListener listener;
    private UMAuthUIConfig authUIConfig;

    private UMVerifyHelper() {
    }

    /** One helper per process; each call hands it the listener of the screen asking. */
    public static synchronized UMVerifyHelper getInstance(Context context, UMTokenResultListener listener) {
        if (instance == null) {
            instance = new UMVerifyHelper();
        }
        instance.listener = listener;
        return instance;
    }

    /** The app's secret would unlock the carrier gateway; there is none here. */
    public void setAuthSDKInfo(String secretInfo) {
    }

    public void setAuthListener(UMTokenResultListener listener) {
        this.listener = listener;
    }

    /** What the SDK's own authorization page would show; that page is not rebuilt. */
    public void setAuthUIConfig(UMAuthUIConfig config) {
        this.authUIConfig = config;
    }

    public void getLoginToken(Context context, int timeoutMillis) {
        final UMTokenResultListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) {
                return;
            }
            String json;
            try {
                json = new JSONObject().put("code", "600011").put("msg", "获取token失败: 没有运营商网关").toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            target.onTokenFailed(json);
        });
    }

    /** Closes the authorization page; none is open here. */
    public void quitLoginPage() {
    }
}
