// Stand-in for the iFlytek MSC SDK and its cloud dictation (not served by any registry). It "hears" the
// utterance set on this machine by the system property UTTERANCE_PROPERTY and answers it in the
// recogniser's JSON result form, one word an entry; with no utterance set it reports an error.
// Every step is posted to the main looper, as the SDK's callbacks arrive there.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {

    public static final String UTTERANCE_PROPERTY = "iflytek.utterance";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        final SpeechRecognizer recognizer = new SpeechRecognizer();
        recognizer.mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInit(ErrorCode.SUCCESS);
            }
        });
        return recognizer;
    }

    /** The stand-in hears the set utterance whatever the language and engine parameters say. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        final String utterance = System.getProperty(UTTERANCE_PROPERTY, "");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
                listener.onVolumeChanged(utterance.isEmpty() ? 0 : 20, new byte[0]);
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEndOfSpeech();
                if (utterance.isEmpty()) {
                    listener.onError(new SpeechError(ErrorCode.ERROR_NO_SPEECH, "no speech heard"));
                } else {
                    listener.onResult(new RecognizerResult(toResultJson(utterance)), true);
                }
            }
        });
        return ErrorCode.SUCCESS;
    }

    public void cancel() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    /** {"sn":1,"ls":true,"ws":[{"cw":[{"w":word}]}, ...]}, the words keeping the spaces between them. */
    private static String toResultJson(String utterance) {
        try {
            JSONArray ws = new JSONArray();
            String[] words = utterance.split("(?<= )");
            for (String word : words) {
                JSONObject cw = new JSONObject().put("w", word).put("sc", 0);
                ws.put(new JSONObject().put("cw", new JSONArray().put(cw)));
            }
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
