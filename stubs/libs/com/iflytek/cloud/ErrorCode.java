/* Stand-in for iFlytek MSC (com.iflytek.cloud, not served by any registry here; a speech service is not rebuilt): see SpeechRecognizer. */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** nothing was said */
    public static final int MSP_ERROR_NO_DATA = 10118;
    /** the microphone could not be opened (no permission) */
    public static final int ERROR_AUDIO_RECORD = 20006;
}
