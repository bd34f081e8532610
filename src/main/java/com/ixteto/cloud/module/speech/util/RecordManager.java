/*
 * Records microphone audio to a fixed external-storage file and watches for silence. startRecord
 * configures and starts a MediaRecorder, arms a one-second cancel timer and begins a 100 ms
 * amplitude poll on a main-looper handler. Each loud poll re-arms that timer. stopRecord removes
 * both timers, releases the recorder and reports the file path. The recorder and listener fields
 * are shared by these paths.
 */
package com.ixteto.cloud.module.speech.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.ixteto.cloud.common.utils.LogUtil;

import java.io.IOException;

public class RecordManager {

  private static final String WAV_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/speech-recording.wav";

  private MediaRecorder mMediaRecorder;
  /**
   * Bound to the main looper, so both runnables run on the UI thread; the handler adds no message
   * handling of its own.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper()){
    @Override
    public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);

    }
  };

  public RecordManager() {

  }

  private boolean isStop = false;

  /**
   * Only notifies the listener; the recorder keeps running until stopRecord is called.
   */
  private Runnable endRecord = new Runnable() {
    @Override
    public void run() {
      LogUtil.d("停止录音");
      if (listener != null) {
        listener.onRecordingCancel("没有说话，取消录制");
      }
    }
  };

  private Runnable pollMicStatus = new Runnable() {
    @Override
    public void run() {
      updateMicStatus();
    }
  };


  public void startRecord(IRecordListener listener) {
    this.listener = listener;
    mMediaRecorder = new MediaRecorder();
    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
    mMediaRecorder.setAudioSamplingRate(16000);
    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
    mMediaRecorder.setOutputFile(WAV_FILE_PATH);
    // A zero maximum duration leaves the recording length unlimited.
    mMediaRecorder.setMaxDuration(0);
    try {
      mMediaRecorder.prepare();
    } catch (IOException e) {
      e.printStackTrace();
      // On prepare failure the recorder is released and the method returns before any timer is
      // posted.
      mMediaRecorder.release();
      mMediaRecorder = null;
      if (listener != null) {
        listener.onRecordingFailed(e.getMessage());
      }
      return;
    }
    mMediaRecorder.start();
    mHandler.postDelayed(endRecord, 1000);

    updateMicStatus();
  }

  public void stopRecord() {
    // Removing both runnables first keeps the poll loop and a pending cancel from firing after the
    // recorder is gone.
    mHandler.removeCallbacks(pollMicStatus);
    mHandler.removeCallbacks(endRecord);
    if (mMediaRecorder != null) {
      mMediaRecorder.stop();
      mMediaRecorder.reset();
      mMediaRecorder.release();
      mMediaRecorder = null;
    }
    if (listener != null) {
      listener.onRecordingSucceeded(WAV_FILE_PATH);
    }
  }

  // Polls the amplitude every 100 ms; if no sound above 20 dB is heard within 1 s, the recording is reported as cancelled
  private void updateMicStatus() {
    if (mMediaRecorder != null) {
      // getMaxAmplitude() resets on each call, so read it only once
      int amplitude = mMediaRecorder.getMaxAmplitude();
      LogUtil.d("aml : " + amplitude);
      // Example: amplitude 60000 becomes 100, and 20*log10(100) gives 40 dB, which extends the
      // window; any raw value below 1200 yields 0 dB.
      amplitude = amplitude / 600;
      int db = 0;// 分贝
      if (amplitude > 1) {
        db = (int) (20 * Math.log10(amplitude));
      }
      LogUtil.d("db: " + db);

      if (listener != null) {
        listener.onVolumeChanged(db);
      }
      if (db > 20) {
        LogUtil.d("继续录音");
        // This drops the queued cancel, and the post below restarts the one-second window.
        mHandler.removeCallbacks(endRecord);
        mHandler.postDelayed(endRecord, 1000);
      }
      // The poll chain continues only while mMediaRecorder is non-null.
      mHandler.postDelayed(pollMicStatus, 100);
    }
  }

  private IRecordListener listener;

  public interface IRecordListener {

    void onRecordingFailed(String text);

    void onRecordingCancel(String text);

    void onRecordingSucceeded(String path);

    void onVolumeChanged(int volume);
  }
}
