/*
 * Static wrapper around the iFlytek recognizer. init creates one shared recognizer with cloud
 * dictation settings. startDictation starts a session; parseResult turns each result segment into
 * plain text, which goes to the caller's listener. init must run before startDictation, because
 * both the recognizer and the toast context come from it.
 */
package com.ls2021.androidqushuiyin.util;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 讯飞语音听写: init 创建识别器, startDictation 开始听写, 每段识别结果解析成文字后交给回调
 */
public class SpeechUtil {

    public interface DictationListener {
        void onResult(String text);
    }

    private static Context mContext;
    private static SpeechRecognizer mIat;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
        // The application context is stored so the static field never holds an activity.
        mIat = SpeechRecognizer.createRecognizer(mContext, null);
        // When no recognizer is created, the parameters are skipped and a later startDictation
        // only shows a failure toast.
        if (mIat == null) {
            return;
        }
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");
        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
        // The two VAD values are the start-of-speech and end-of-speech silence limits in
        // milliseconds; ASR_PTT 1 keeps punctuation in the results.
        mIat.setParameter(SpeechConstant.VAD_BOS, "4000");
        mIat.setParameter(SpeechConstant.VAD_EOS, "1000");
        mIat.setParameter(SpeechConstant.ASR_PTT, "1");
    }

    public static void startDictation(final DictationListener listener) {
        if (mIat == null) {
            Toast.makeText(mContext, "语音识别初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }
        mIat.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onResult(RecognizerResult results, boolean isLast) {
                // isLast is not checked, so the listener receives each segment separately and must
                // join them itself to get the full sentence.
                listener.onResult(parseResult(results.getResultString()));
            }

            @Override
            public void onError(SpeechError error) {
                // Errors only show a toast; the listener is not told.
                Toast.makeText(mContext, error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        });
    }

    /** 听写结果 {"ws":[{"cw":[{"w":"词"}]}]}: 依次取每个词的第一个候选 */
    static String parseResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            // For {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]}, the loop appends "你" and then
            // "好", giving "你好".
            for (int i = 0; i < words.length(); i++) {
                text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
