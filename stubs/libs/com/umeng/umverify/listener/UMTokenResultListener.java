/* Stand-in for Umeng U-Verify (com.umeng.umverify), see UMVerifyHelper: the token callback. */
package com.umeng.umverify.listener;

public interface UMTokenResultListener {

    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}
