package io.cloud.plugmodule.record;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.base.BaseActivity;
import com.ixteto.cloud.maxifix.plugin.ui.camera.ICaptureVideoListener;
import com.ixteto.cloud.maxifix.plugin.ui.media.CaptureLayout;

/**
 * Records one video for PlugModule.record. The extra "time" is the longest recording in ms
 * (default 60000): a recording still running then is stopped. A finished recording ends the page
 * with result 101 and the extra "path"; cancel, back or a failure end it cancelled.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener, ICaptureVideoListener {
    private static final int RESULT_RECORDED = 101;

    private CaptureLayout mCaptureLayout;
    private Chronometer mChronometer;
    private TextView mRecordView;
    private int mMaxTime;
    private boolean isRecord = false;
    private long mStartRecordMills;

    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecord) {
                mCaptureLayout.stopRecord();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_record);
        // CaptureCameraView records landscape sizes, as CaptureActivity does.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mMaxTime = getIntent().getIntExtra("time", 60 * 1000);

        mCaptureLayout = findViewById(R.id.layout_camera);
        mChronometer = findViewById(R.id.chronometer);
        mRecordView = findViewById(R.id.btn_record);
        mCaptureLayout.setCaptureVideoListener(this);
        mRecordView.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        requestWritePermission();
    }

    @Override
    public void showMediaPermission() {
        mCaptureLayout.startCamera();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_record) {
            if (isRecord) {
                // As on CaptureActivity: a recording stopped within 1000 ms of its start tap has no
                // usable video yet, so it goes on.
                if (System.currentTimeMillis() - mStartRecordMills < 1000) {
                    Toast.makeText(this, R.string.record_time_short, Toast.LENGTH_SHORT).show();
                    return;
                }
                getHandler().removeCallbacks(mStopRunnable);
                mCaptureLayout.stopRecord();
            } else {
                mStartRecordMills = System.currentTimeMillis();
                mCaptureLayout.startRecord();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            cancel();
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * A recording in progress is dropped (its file deleted) and the page ends with no video.
     */
    private void cancel() {
        if (isRecord) {
            mCaptureLayout.cancelRecord();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRecordStart() {
        isRecord = true;
        mRecordView.setSelected(true);
        mRecordView.setText(R.string.plug_record_stop);
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        // The limit counts from the real start of the recorder, not from the tap.
        getHandler().postDelayed(mStopRunnable, mMaxTime);
    }

    @Override
    public void onRecordStop(String path) {
        isRecord = false;
        getHandler().removeCallbacks(mStopRunnable);
        mChronometer.stop();
        Intent data = new Intent();
        data.putExtra("path", path);
        setResult(RESULT_RECORDED, data);
        finish();
    }

    @Override
    public void onRecordCancel(String path) {
        isRecord = false;
        getHandler().removeCallbacks(mStopRunnable);
        mChronometer.stop();
    }

    @Override
    public void onRecordFailed(String message) {
        isRecord = false;
        getHandler().removeCallbacks(mStopRunnable);
        mChronometer.stop();
        Toast.makeText(this, R.string.camera_init_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving while recording (e.g. the system ends the page) drops the unfinished file.
        if (isRecord) {
            mCaptureLayout.cancelRecord();
        }
        getHandler().removeCallbacks(mStopRunnable);
        super.onDestroy();
    }
}
