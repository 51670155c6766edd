/* Stand-in for iFlytek MSC (com.iflytek.cloud, not served by any registry here; a speech service is not rebuilt): see SpeechRecognizer. */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
