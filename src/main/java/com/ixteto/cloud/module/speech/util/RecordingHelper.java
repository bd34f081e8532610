/*
 * startRecording opens an AudioRecord and runs a reading loop on a new thread. Each chunk reports
 * its volume, may fire onHearingVoice once, and is then passed on as a ByteString copy. The loop
 * ends when stopRecording clears the volatile flag, when a read fails, or on silence, and the
 * finally block always stops and releases the recorder. Callbacks come on the worker thread,
 * except a failure to open, which is reported on the caller's thread.
 */
package com.ixteto.cloud.module.speech.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.google.protobuf.ByteString;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM on a worker thread and hands each chunk on. The volume
 * is given in the same dB scale as RecordManager; a second without sound above 20 dB, before or after
 * speech, ends the recording as cancelled.
 */
public class RecordingHelper {

    private static final int SAMPLE_RATE = 16000;
    private static final int SILENCE_DB = 20;
    private static final long SILENCE_MS = 1000;

    private volatile boolean mRecording;

    public void startRecording(final RecordingListener listener) {
        // At least 0.1 s of audio: 16000 / 10 samples × 2 bytes = 3200 bytes. This size is used
        // when the platform minimum is smaller, and also when getMinBufferSize returns a negative
        // error code.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * 2);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
        } catch (RuntimeException e) {
            // Reported before mRecording is set, so no thread starts and the flag stays as it was.
            listener.onRecordingFailed(e);
            return;
        }
        mRecording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                // The silence clock starts before the first read, so a recording without any
                // speech ends after about a second.
                long lastVoice = System.currentTimeMillis();
                boolean inVoice = false;
                try {
                    while (mRecording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            listener.onRecordingFailed(new IllegalStateException("AudioRecord read " + read));
                            return;
                        }
                        int db = volumeDb(buffer, read);
                        listener.onVolumeChanged(db);
                        long now = System.currentTimeMillis();
                        // A chunk at exactly 20 dB counts as silence.
                        if (db > SILENCE_DB) {
                            lastVoice = now;
                            if (!inVoice) {
                                inVoice = true;
                                listener.onHearingVoice(true);
                            }
                        } else if (now - lastVoice > SILENCE_MS) {
                            // Returns before this chunk is delivered; the finally block still
                            // stops and releases the recorder.
                            listener.onRecordingCancel("no voice for " + SILENCE_MS + " ms");
                            return;
                        }
                        // A read of 0 delivers nothing. copyFrom copies the bytes, so the buffer
                        // can be refilled on the next pass.
                        if (read > 0) {
                            listener.onRecordingSucceeded(ByteString.copyFrom(buffer, 0, read));
                        }
                    }
                } finally {
                    mRecording = false;
                    record.stop();
                    record.release();
                }
            }
        }, "RecordingHelper").start();
    }

    /** Stops the recording; calling it again does nothing. */
    public void stopRecording() {
        // Only clears the flag. The worker sees it at the next loop check, after the current read
        // returns, and then releases the recorder itself.
        mRecording = false;
    }

    /** The chunk's peak amplitude in RecordManager's scale: 20·log10(peak / 600), 0 below 2. */
    private static int volumeDb(byte[] pcm, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            // Little-endian: the low byte is masked and the high byte keeps its sign when shifted,
            // so the short cast gives -32768 to 32767.
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            peak = Math.max(peak, Math.abs(sample));
        }
        // Integer division: peak 6000 gives 10 and 20 dB, peak 1199 gives 1 and 0 dB, and peak
        // 32767 gives 54 and 34 dB.
        int scaled = peak / 600;
        return scaled > 1 ? (int) (20 * Math.log10(scaled)) : 0;
    }

    public interface RecordingListener {
        void onHearingVoice(boolean inVoice);

        void onRecordingSucceeded(ByteString audioBytes);

        void onRecordingCancel(String msg);

        void onVolumeChanged(int value);

        void onRecordingFailed(Exception e);
    }
}
