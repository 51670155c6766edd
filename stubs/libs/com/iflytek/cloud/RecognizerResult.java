/* Stand-in for iFlytek MSC (com.iflytek.cloud, not served by any registry here; a speech service is not rebuilt): see SpeechRecognizer. */
package com.iflytek.cloud;

/** One piece of a dictation, in MSC's JSON form {"sn","ls","bg","ed","ws":[{"bg","cw":[{"sc","w"}]}]}. */
public class RecognizerResult {

    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
