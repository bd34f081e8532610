/*
 * Runs one capture screen around a TakePictureLayout. The record button takes a photo on tap, or
 * starts and stops a recording. The layout's callbacks (onPicture, onRecordStart, onRecordStop,
 * onRecordCancel, onRecordFailed) switch the screen between the live camera and the result view.
 * The flags isTaking and isRecord, together with mResultPath, decide what a tap or hold does.
 * While recording, a handler message re-posts itself about once a second to show the elapsed time
 * and to stop at the limit. A finished shot leaves the screen only through Use; Retake and close
 * delete its file.
 */
package com.ixteto.cloud.maxifix.plugin.ui.record;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.base.BaseActivity;
import com.ixteto.cloud.maxifix.plugin.ui.camera.CameraView;
import com.ixteto.cloud.maxifix.plugin.ui.camera.ICaptureVideoListener;
import com.ixteto.cloud.maxifix.plugin.ui.camera.IPictureCallBack;
import com.ixteto.cloud.maxifix.plugin.ui.camera.TakePictureLayout;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.FileUtil;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.LogUtil;

import java.io.File;
import java.util.Locale;

/**
 * Records one video or takes one photo. Extras: "maxDuration" (ms), "quality" (1 to 3, the video
 * bit rate level) and "mimeType" (257 photo only, 258 video only, 259 both: tap for a photo, hold
 * to record). After a shot the user keeps it ("Use") or takes another ("Retake"). "Use" finishes
 * with RESULT_OK and the String extras "path" and "mimeType" ("image" or "video").
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, IPictureCallBack, ICaptureVideoListener {

    /**
     * canTakePhoto and canRecord test only against the two single-mode values, so any other extra
     * allows a tap photo. onLongClick, however, records only for exactly BUTTON_STATE_BOTH.
     */
    private static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    private static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    private static final int BUTTON_STATE_BOTH = 0x103;

    /**
     * A recording can't be stopped within this many ms of its start.
     */
    private static final int MIN_RECORD_MILLS = 1000;

    /**
     * The message "what" of the recording timer; processMessage acts on it only while isRecord is
     * set.
     */
    private static final int MSG_RECORD_TICK = 1;

    private TakePictureLayout mCameraLayout;
    private ImageView mBtnRecord;
    private ImageView mResultView;
    private TextView mTimeView;
    private View mLayoutRecord;
    private View mLayoutResult;

    private int mMaxDuration;
    private int mMimeType;

    /**
     * isRecord runs from the onRecordStart callback until endRecordUi. isTaking runs from a photo
     * tap until onPicture reaches the UI thread.
     */
    private boolean isRecord = false;
    private boolean isTaking = false;
    /**
     * elapsedRealtime at startRecord. It is the base for the minimum-length check and the timer,
     * and it is unaffected by wall-clock changes.
     */
    private long mStartRecordMills;

    /**
     * The shot waiting for Use or Retake, and its kind.
     */
    private String mResultPath;
    private String mResultMimeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        // Defaults: 60000 ms limit, quality level 2, and both photo and video allowed.
        mMaxDuration = getIntent().getIntExtra("maxDuration", 60000);
        int quality = getIntent().getIntExtra("quality", 2);
        mMimeType = getIntent().getIntExtra("mimeType", BUTTON_STATE_BOTH);

        if (AndroidUtils.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mCameraLayout = findViewById(R.id.layout_camera);
        mBtnRecord = findViewById(R.id.btn_record);
        mResultView = findViewById(R.id.iv_result);
        mTimeView = findViewById(R.id.tv_record_time);
        mLayoutRecord = findViewById(R.id.layout_record);
        mLayoutResult = findViewById(R.id.layout_result);
        TextView tipView = findViewById(R.id.tv_record_tip);

        ((CameraView) mCameraLayout.findViewById(R.id.camera_view)).setQuality(quality);
        // This activity receives every recording callback, and they drive isRecord and the result
        // view.
        mCameraLayout.setCaptureVideoListener(this);

        if (mMimeType == BUTTON_STATE_ONLY_CAPTURE) {
            tipView.setText(R.string.camera_record_tip_photo);
        } else if (mMimeType == BUTTON_STATE_ONLY_RECORDER) {
            tipView.setText(R.string.camera_record_tip_video);
        } else {
            tipView.setText(R.string.camera_record_tip_both);
        }
        // Sets the idle icon: a photo icon unless only video is allowed.
        showButtonIdle();

        mBtnRecord.setOnClickListener(this);
        mBtnRecord.setOnLongClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_retake).setOnClickListener(this);
        findViewById(R.id.btn_use).setOnClickListener(this);

        // The camera starts only from showMediaPermission, not here.
        requestWritePermission();
    }

    @Override
    public void showMediaPermission() {
        mCameraLayout.startCamera();
    }

    private boolean canTakePhoto() {
        return mMimeType != BUTTON_STATE_ONLY_RECORDER;
    }

    private boolean canRecord() {
        return mMimeType != BUTTON_STATE_ONLY_CAPTURE;
    }

    private void showButtonIdle() {
        mBtnRecord.setImageResource(canTakePhoto() ? R.drawable.ic_capture_photo : R.drawable.ic_record_start);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_record) {
            // Taps are ignored while a shot waits for Use or Retake, or while a photo is still
            // being written.
            if (mResultPath != null || isTaking) {
                return;
            }
            if (isRecord) {
                // Example: a tap 600 ms after startRecord gives 600 < 1000, so only the toast is
                // shown and recording continues. The kept result arrives later through
                // onRecordStop.
                if (SystemClock.elapsedRealtime() - mStartRecordMills < MIN_RECORD_MILLS) {
                    showToast(R.string.record_time_short);
                    return;
                }
                mCameraLayout.stopRecord();
            } else if (canTakePhoto()) {
                // Set before takePhoto so further taps are ignored until onPicture clears it on
                // the UI thread.
                isTaking = true;
                mCameraLayout.takePhoto(this);
            } else {
                startRecord();
            }
        } else if (id == R.id.btn_retake) {
            discardResult();
        } else if (id == R.id.btn_use) {
            // Use does nothing without a shot, so the activity never returns RESULT_OK without a
            // path.
            if (mResultPath != null) {
                Intent data = new Intent();
                data.putExtra("path", mResultPath);
                data.putExtra("mimeType", mResultMimeType);
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (id == R.id.btn_close) {
            close();
        }
    }

    /**
     * Holding the button records when both photo and video are allowed.
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the gesture to the normal click handling. Returning true consumes
        // the hold, so no tap-photo also fires on release.
        if (mMimeType != BUTTON_STATE_BOTH || isRecord || isTaking || mResultPath != null) {
            return false;
        }
        startRecord();
        return true;
    }

    private void startRecord() {
        if (!canRecord()) {
            return;
        }
        // Stamped before the layout starts recording, so the minimum check and the timer measure
        // from the request.
        mStartRecordMills = SystemClock.elapsedRealtime();
        mCameraLayout.startRecord();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Leaves without a result; a recording in progress and a shot not kept are deleted.
     */
    private void close() {
        // Cancels rather than stops, so onRecordCancel follows instead of a result.
        if (isRecord) {
            mCameraLayout.cancelRecord();
        }
        if (mResultPath != null) {
            FileUtil.deleteFile(mResultPath);
            mResultPath = null;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPicture(final String path, String uuid) {
        // Switches to the UI thread because the photo callback comes from the thread that wrote
        // the file. isTaking is cleared even when the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isTaking = false;
                if (isFinishing()) {
                    return;
                }
                mResultView.setVisibility(View.VISIBLE);
                Glide.with(RecordActivity.this).load(path).into(mResultView);
                showResult(path, "image");
            }
        });
    }

    private void showResult(String path, String mimeType) {
        mResultPath = path;
        mResultMimeType = mimeType;
        mLayoutRecord.setVisibility(View.GONE);
        mLayoutResult.setVisibility(View.VISIBLE);
        // Asks the media scanner to index the new file so other apps can see it. Note that Retake
        // and close later delete that file.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        sendBroadcast(intent);
    }

    /**
     * Deletes the shot and goes back to the live camera.
     */
    private void discardResult() {
        if (mResultPath == null) {
            return;
        }
        FileUtil.deleteFile(mResultPath);
        // A video result is being played back in the camera layout since onRecordStop, so that
        // playback is stopped before returning to the live view.
        if ("video".equals(mResultMimeType)) {
            mCameraLayout.stopVideo();
        }
        mResultPath = null;
        mResultMimeType = null;
        mResultView.setVisibility(View.GONE);
        mLayoutResult.setVisibility(View.GONE);
        mLayoutRecord.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRecordStart() {
        LogUtil.d("record start, max " + mMaxDuration + " ms");
        isRecord = true;
        mBtnRecord.setImageResource(R.drawable.ic_record_stop);
        mTimeView.setVisibility(View.VISIBLE);
        // Starts the self-repeating timer chain.
        updateRecordTime();
    }

    /**
     * Shows the elapsed time against the limit each second, and stops the recording at the limit.
     */
    private void updateRecordTime() {
        long elapsed = SystemClock.elapsedRealtime() - mStartRecordMills;
        if (elapsed >= mMaxDuration) {
            mCameraLayout.stopRecord();
            return;
        }
        mTimeView.setText(formatTime(elapsed) + " / " + formatTime(mMaxDuration));
        // The delay is capped by the time left, so the limit is met exactly. Example: limit 60000,
        // elapsed 59400 gives the next tick in 600 ms; that tick sees elapsed ≥ 60000 and stops.
        // The label shows whole seconds truncated, so 65400 ms reads "01:05".
        getHandler().sendEmptyMessageDelayed(MSG_RECORD_TICK, Math.min(1000, mMaxDuration - elapsed));
    }

    private static String formatTime(long mills) {
        long seconds = mills / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void processMessage(Message msg) {
        // The isRecord check keeps a tick still queued after the recording ended from restarting
        // the chain.
        if (msg.what == MSG_RECORD_TICK && isRecord) {
            updateRecordTime();
        }
    }

    /**
     * Shared by stop, cancel and failure. Removing the queued tick ends the timer chain, and the
     * button returns to its idle icon.
     */
    private void endRecordUi() {
        isRecord = false;
        getHandler().removeMessages(MSG_RECORD_TICK);
        mTimeView.setVisibility(View.GONE);
        showButtonIdle();
    }

    @Override
    public void onRecordStop(String path) {
        LogUtil.d("record stop " + path);
        // The recording state is reset before the finishing check, so a stop that arrives while
        // closing still clears the timer.
        endRecordUi();
        if (isFinishing()) {
            return;
        }
        showResult(path, "video");
        mCameraLayout.playVideo(path);
    }

    @Override
    public void onRecordCancel(String path) {
        LogUtil.d("record cancel " + path);
        endRecordUi();
    }

    @Override
    public void onRecordFailed(String message) {
        LogUtil.d("record failed " + message);
        endRecordUi();
        // A recording failure ends the whole screen with RESULT_CANCELED rather than returning to
        // the live camera.
        Toast.makeText(this, R.string.camera_init_error, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A pending tick must not run against views being torn down.
        getHandler().removeMessages(MSG_RECORD_TICK);
        if (isRecord) {
            mCameraLayout.cancelRecord();
        }
        // Only the playback stops; the camera is released with its surface.
        ((CameraView) mCameraLayout.findViewById(R.id.camera_view)).stopVideo();
        // super.onDestroy runs only after the recording and playback are ended.
        super.onDestroy();
    }
}
