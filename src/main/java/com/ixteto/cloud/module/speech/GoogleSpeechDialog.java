/*
 * Shows a recording dialog that streams microphone audio to the Google Cloud Speech-to-Text API
 * and passes the recognised text to an OnResultListener. The constructor builds a SpeechClient
 * from a service-account key in the app assets. onCreate opens a bidirectional streaming call and
 * then starts a RecordingHelper with this dialog as its listener. Each recorded chunk arrives
 * through onRecordingSucceeded and is written to the request stream, with the recognition config
 * sent once ahead of the first chunk. Any response, a stream error or completion, and a recording
 * failure or cancel all end in dismiss, which stops the recorder and closes the client.
 */
package com.ixteto.cloud.module.speech;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.module.speech.listener.OnResultListener;
import com.ixteto.cloud.module.speech.util.RecordingHelper;
import com.ixteto.cloud.module.speech.view.VoiceView;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.rpc.ApiStreamObserver;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechClient;
import com.google.cloud.speech.v1.SpeechSettings;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class GoogleSpeechDialog extends Dialog implements RecordingHelper.RecordingListener {
    /**
     * Created in the constructor. It stays null if loading the credentials or creating the client
     * throws IOException, which is only logged.
     */
    private SpeechClient mSpeechClient;

    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    private TextView mTitleView;
    private ImageView mIconView;
    private OnResultListener listener;
    private TextView mEndTitleView;
    private RotateAnimation rotateAnimation;
    private RecordingHelper mRecordingHelper;
    private VoiceView mVoiceView;
    /**
     * Request side of the streaming call, which onRecordingSucceeded writes to; it is null until
     * onCreate opens the call.
     */
    private ApiStreamObserver<StreamingRecognizeRequest> mRequestStream;

    /**
     * Stays true until the config request has been written, so the config goes out once per dialog
     * instance.
     */
    private boolean isFirst=true;
    /**
     * Bound to the main looper, so runnables posted from the recording callbacks, such as the
     * volume update, run on the UI thread.
     */
    private Handler mHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }
    };

    // Scope required to access the Speech API
    public static final List<String> SCOPE = Collections.singletonList("https://www.googleapis.com/auth/cloud-platform");

    public GoogleSpeechDialog(@NonNull Context context) {
        super(context);
        try {
            SpeechSettings speechSettings = SpeechSettings.newBuilder()
                    .setCredentialsProvider(new CredentialsProvider() {
                        // The client library calls this when it needs credentials.
                        // Try-with-resources closes the asset stream once the key has been parsed,
                        // and a missing asset surfaces as IOException.
                        @Override
                        public Credentials getCredentials() throws IOException {
                            try (InputStream stream = context.getAssets().open("ixteto_maxifix_hd.json")) {
                                return GoogleCredentials.fromStream(stream);
                            }
                        }
                    }).build();
            mSpeechClient = SpeechClient.create(speechSettings);

        } catch (IOException e) {
            LogUtil.d(e.getMessage());
        }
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

        setStartView();

        //初始化语音识别服务
        mRequestStream=mSpeechClient.streamingRecognizeCallable().bidiStreamingCall(new ApiStreamObserver<StreamingRecognizeResponse>() {
            @Override
            public void onNext(StreamingRecognizeResponse value) {
                // Any response ends the session, whether or not it carries results. When there are
                // results, only the first alternative of the first result is reported, trimmed of
                // surrounding whitespace.
                if(value.getResultsCount()>0){
                    String result =value.getResults(0).getAlternatives(0).getTranscript();
                    if (listener != null) {
                        listener.onResult(result.trim());
                    }
                }else{
                    LogUtil.d("识别为0");
                }

                dismiss();
            }

            @Override
            public void onError(Throwable t) {
                LogUtil.d(t.getMessage());
                dismiss();
            }

            @Override
            public void onCompleted() {
                LogUtil.d("完成");
                dismiss();
            }
        });
        // Recording starts only after the request stream exists, so the first chunk can be written
        // at once.
        mRecordingHelper=new RecordingHelper();
        mRecordingHelper.startRecording(this);

    }

    /**
     * Listening state: the title and volume meter are shown, and the spinner icon and end title
     * are hidden.
     */
    private void setStartView() {
        mTitleView.setVisibility(View.VISIBLE);
        mVoiceView.setVisibility(View.VISIBLE);
        mIconView.setVisibility(View.GONE);
        mEndTitleView.setVisibility(View.GONE);
    }

    /**
     * Waiting state, the inverse of setStartView, with the icon spinning around its centre.
     */
    private void setWaitingView() {
        mTitleView.setVisibility(View.GONE);
        mVoiceView.setVisibility(View.GONE);
        mIconView.setVisibility(View.VISIBLE);
        mEndTitleView.setVisibility(View.VISIBLE);

        mIconView.setImageResource(R.drawable.module_speech_waiting);
        // The animation is built and started only when none exists, so a repeated call leaves a
        // running spin alone. Each turn takes 700 ms at constant speed and repeats until
        // cancelled.
        if(rotateAnimation==null){
            rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(700);
            mIconView.startAnimation(rotateAnimation);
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
    @Override
    public void onDetachedFromWindow() {
        stopAnimation();
        stop();
        super.onDetachedFromWindow();
    }
    /**
     * Nulling the field lets a later setWaitingView build and start a fresh animation.
     */
    private void stopAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
    }

    /**
     * Recording stops before the client is closed. An exception from close is only printed, so
     * dismissal still completes.
     */
    private void stop() {
        if(mRecordingHelper!=null){
            mRecordingHelper.stopRecording();
        }
        if(mSpeechClient!=null){
            try {
                mSpeechClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onHearingVoice(boolean inVoice) {
        if(isWaiting){
            isWaiting=false;
           mHandler.post(new Runnable() {
               @Override
               public void run() {
               }
           });
        }
    }
    private boolean isWaiting =true;
    @Override
    public void onRecordingSucceeded(ByteString audioBytes) {
        // Every chunk becomes an audio-only request. On the first chunk it is written after the
        // config request.
        StreamingRecognizeRequest.Builder builder=StreamingRecognizeRequest.newBuilder()
                //设置音频二进制数据
                .setAudioContent(audioBytes);

        // isFirst is cleared only when a stream exists to receive the config.
        if(isFirst && this.mRequestStream!=null){
            // The first request must carry the streaming config alone: config and audio share
            // one protobuf oneof, so it goes ahead of this chunk's audio. Audio is encoded as
            // 16-bit linear PCM at 16000 Hz, and the recorder output must match that format.
            isFirst=false;
            //设置语音识别配置数据
            StreamingRecognitionConfig streamingRecognitionConfig =StreamingRecognitionConfig.newBuilder()
                    //设置识别语言编码  en-US代表英文，或中文：zh
                    .setConfig(RecognitionConfig.newBuilder().setLanguageCode("en-US").setEncoding(RecognitionConfig.AudioEncoding.LINEAR16).setSampleRateHertz(16000).build())
                    //设置是否中途返回
                    .setInterimResults(false)
                    //设置是否正常转换
                    .setSingleUtterance(false)
                    .build();
            this.mRequestStream.onNext(StreamingRecognizeRequest.newBuilder().setStreamingConfig(streamingRecognitionConfig).build());
        }
        //提交语音识别请求
        if(this.mRequestStream!=null){
            this.mRequestStream.onNext(builder.build());
        }

    }

    @Override
    public void onRecordingCancel(String msg) {
        // A cancel only logs and closes the dialog; the listener is not called.
        LogUtil.d("onRecordingCancel google ",msg);
        dismiss();
    }

    @Override
    public void onVolumeChanged(int value) {
        // Posted to the main-looper handler so the view is changed on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mVoiceView!=null){
                    // Divides by 5 and rounds to the nearest integer: value 7 gives (7+2)/5 = 1,
                    // and value 8 gives 10/5 = 2.
                    int level = (value + 2) / 5;
                    mVoiceView.setVolume(level);
                    mVoiceView.invalidate();
                }
            }
        });
    }

    @Override
    public void onRecordingFailed(Exception e) {
        // A failure is handled like a cancel: it is logged and the dialog closes without a result.
        LogUtil.d("onRecordingFailed google ",e.getMessage());
        dismiss();
    }
}
