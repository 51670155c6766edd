/*
 * Stand-in for iFlytek MSC (com.iflytek.cloud), which no registry here serves; a speech service is not rebuilt.
 * Only the members the app calls. The microphone's stand-in is a text file that the system property
 * "iflytek.microphone" names: startListening "hears" its text (given RECORD_AUDIO) and hands it back, sentence by
 * sentence, as MSC's JSON results on the main thread; no file or no text gives MSC's "no speech" error 10118.
 */
package com.iflytek.cloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

    public static final String MICROPHONE = "iflytek.microphone";

    private final Context context;
    private final Map<String, String> params = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SpeechRecognizer(Context context) {
        this.context = context.getApplicationContext();
    }

    /** null until SpeechUtility.createUtility has run, as in MSC. */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (SpeechUtility.getUtility() == null) {
            return null;
        }
        SpeechRecognizer recognizer = new SpeechRecognizer(context);
        if (listener != null) {
            recognizer.handler.post(() -> listener.onInit(ErrorCode.SUCCESS));
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        new Thread(() -> {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                handler.post(() -> listener.onError(new SpeechError(ErrorCode.ERROR_AUDIO_RECORD, "录音失败，请检查录音权限")));
                return;
            }
            handler.post(listener::onBeginOfSpeech);
            List<String> sentences = sentences(hear());
            handler.post(listener::onEndOfSpeech);
            if (sentences.isEmpty()) {
                handler.post(() -> listener.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "您好像没有说话哦")));
                return;
            }
            for (int i = 0; i < sentences.size(); i++) {
                final boolean last = i == sentences.size() - 1;
                final RecognizerResult result = new RecognizerResult(json(i + 1, last, sentences.get(i)));
                handler.post(() -> listener.onResult(result, last));
            }
        }, "msc-standin").start();
        return ErrorCode.SUCCESS;
    }

    private static String hear() {
        String path = System.getProperty(MICROPHONE);
        try {
            return path == null ? "" : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static List<String> sentences(String text) {
        List<String> list = new ArrayList<>();
        for (String s : text.split("(?<=[。？！?!])")) {
            if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }

    /** One result: the stretches of the sentence between punctuation marks and the marks, each as a "ws" entry. */
    private static String json(int sn, boolean last, String sentence) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : sentence.split("(?=[。？！，、?!,])|(?<=[。？！，、?!,])")) {
                    ws.put(new JSONObject().put("bg", 0).put("cw", new JSONArray().put(new JSONObject().put("sc", 0).put("w", word))));
            }
            return new JSONObject().put("sn", sn).put("ls", last).put("bg", 0).put("ed", 0).put("ws", ws).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
