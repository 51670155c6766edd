/* Stand-in for iFlytek MSC (com.iflytek.cloud, not served by any registry here; a speech service is not rebuilt): see SpeechRecognizer. */
package com.iflytek.cloud;

import android.content.Context;

/** Holds the app's MSC parameters ("appid=..."); a recogniser can be made only after createUtility. */
public class SpeechUtility {

    private static SpeechUtility utility;
    final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility(params);
        }
        return utility;
    }

    public static SpeechUtility getUtility() {
        return utility;
    }
}
