/*
 * Shows a listening dialog driven by the iFlytek SpeechRecognizer and reports the dictated text to
 * an OnResultListener. onCreate creates the recognizer with this dialog as InitListener. When
 * initialisation succeeds, onInit applies setParam and starts listening with this dialog as
 * RecognizerListener. Volume callbacks drive the meter, and end of speech switches to a spinning
 * waiting view. Result segments are collected in mIatResults until the last one, whose joined text
 * is delivered before the dialog closes. An error delivers an empty string instead, and both
 * dismiss and detachment cancel and destroy the recognizer.
 */
package com.ixteto.cloud.module.speech;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.module.speech.listener.OnResultListener;
import com.ixteto.cloud.module.speech.util.JsonParser;
import com.ixteto.cloud.module.speech.view.VoiceView;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechDialog extends Dialog implements RecognizerListener, InitListener {
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Result segments keyed by their sn field. LinkedHashMap keeps arrival order for joining, and
     * a repeated sn replaces its text in its original position. Entries are never removed, so the
     * map covers the whole dialog instance.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    private TextView mTitleView;
    private ImageView mIconView;
    private OnResultListener listener;
    private TextView mEndTitleView;
    private RotateAnimation rotateAnimation;

    private VoiceView mVoiceView;

    /**
     * Kept for the error toast.
     */
    private Context context;

    public SpeechDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public void setListener(OnResultListener listener) {
        this.listener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_mnotice_image);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mTitleView = findViewById(R.id.tv_title);
        mIconView = findViewById(R.id.iv_icon);
        mVoiceView = findViewById(R.id.voice_view);
        mEndTitleView = findViewById(R.id.tv_end_title);


        // Initialisation reports back through onInit, which is where listening actually starts;
        // setStartView runs straight away.
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(getContext().getApplicationContext(), this);
        setStartView();
    }


    private void setStartView() {
        mTitleView.setVisibility(View.VISIBLE);
        mVoiceView.setVisibility(View.VISIBLE);
        mIconView.setVisibility(View.GONE);
        mEndTitleView.setVisibility(View.GONE);
    }

    private void setWaitingView() {
        mTitleView.setVisibility(View.GONE);
        mVoiceView.setVisibility(View.GONE);
        mIconView.setVisibility(View.VISIBLE);
        mEndTitleView.setVisibility(View.VISIBLE);

        mIconView.setImageResource(R.drawable.module_speech_waiting);
        // Each call builds and starts a new spinner at one second per turn, replacing any earlier
        // reference.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        mIconView.startAnimation(rotateAnimation);
    }

    @Override
    public void onBeginOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {
        setWaitingView();
    }

    @Override
    public void onResult(RecognizerResult results, boolean isLast) {
        LogUtil.d("speech", "onResult: " + results.getResultString());
        // The raw JSON is parsed a second time only to read sn. A JSON error leaves sn null, and
        // optString returns an empty string when sn is absent; in both cases the segment is still
        // stored under that key.
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        // All stored segments are joined in order on every callback. For example, "Hello" under sn
        // 1 and "world" under sn 2 give "Helloworld".
        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }

        String resultTxt = resultBuffer.toString();
        LogUtil.d("speech", "onResult: " + resultTxt);

        // Segments arrive until isLast; the caller is answered once, with all of them.
        if (!isLast) {
            return;
        }
        if (listener != null) {
            listener.onResult(resultTxt);
        }
        dismiss();
    }

    @Override
    public void onError(SpeechError speechError) {
        // On error the dialog is dismissed before the listener receives an empty string, so
        // callers get "" as the failure result.
        if (context != null) {
            Toast.makeText(context, R.string.module_speech_failure, Toast.LENGTH_SHORT).show();
        }
        dismiss();
        LogUtil.d("speech", "onError: " + speechError.toString());
        if (listener != null) {
            listener.onResult("");
        }
    }


    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

    }

    @Override
    public void onInit(int code) {
        // Listening starts only after a successful init. Any other code only logs, which leaves
        // the dialog open with no recognizer running.
        if (code == ErrorCode.SUCCESS) {
            LogUtil.d("speech", "onInit: success");
            if (mSpeechRecognizer != null) {
                setParam();
                int ret = mSpeechRecognizer.startListening(this);
                if (ret == ErrorCode.SUCCESS) {
                    LogUtil.d("speech", "startListening: ");
                }
            }
        } else {
            LogUtil.d("speech", "onInit: Failed");
        }
    }

    /**
     * Parameters are reset first so no earlier settings carry over. onInit calls this before
     * startListening, which is the order the recognizer needs.
     */
    private void setParam() {
        // 清空参数
        mSpeechRecognizer.setParameter(SpeechConstant.PARAMS, null);
        // 设置听写引擎
        mSpeechRecognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        // 设置返回结果格式
        mSpeechRecognizer.setParameter(SpeechConstant.RESULT_TYPE, "json");

        // The language comes from the plugin environment string. The default "dev" gives zh_cn,
        // while any env containing "us", such as "us-prod", gives en_us. The accent stays mandarin
        // in both cases.
        String env = SpeechPlugin.getInstance().getEnv();
        LogUtil.d("env ", env);
        if (env.contains("us")) {
            mSpeechRecognizer.setParameter(SpeechConstant.LANGUAGE, "en_us");
        } else {
            mSpeechRecognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        }
        mSpeechRecognizer.setParameter(SpeechConstant.ACCENT, "mandarin");

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mSpeechRecognizer.setParameter(SpeechConstant.VAD_BOS, "4000");

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mSpeechRecognizer.setParameter(SpeechConstant.VAD_EOS, "1000");

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mSpeechRecognizer.setParameter(SpeechConstant.ASR_PTT, "1");

        mSpeechRecognizer.setParameter("ivw_channel_num", "1");

        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mSpeechRecognizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        mSpeechRecognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/msc/iat.wav");
    }

    @Override
    public void onVolumeChanged(int volume, byte[] data) {
        if (mVoiceView != null) {
            // Rounds volume/5 to the nearest integer: volume 12 gives (12+2)/5 = 2.
            int level = (volume + 2) / 5;
            mVoiceView.setVolume(level);
            mVoiceView.invalidate();
        }
    }

    @Override
    public void dismiss() {
        stopAnimation();
        stop();
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Here cleanup runs after the superclass call, the reverse of the order in dismiss.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("dlg", "onDetachedFromWindow: ");

        stopAnimation();
        stop();

    }

    private void stopAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
    }

    /**
     * Nulling the recognizer makes a second call, from onDetachedFromWindow after dismiss, do
     * nothing.
     */
    private void stop() {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }
}
