package com.ixteto.cloud.maxifix.plugin.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixteto.cloud.maxifix.plugin.ui.record.util.DeviceUtil;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.FileUtil;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.LogUtil;
import com.ixteto.cloud.maxifix.plugin.utils.CameraConfigurationUtil;
import com.ixteto.cloud.maxifix.plugin.utils.CameraUtil;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview surface that also records video and plays a recorded clip on the same surface.
 * It opens the camera on its own when its surface is created and releases it when the surface
 * goes away, so a host that never calls startCamera still gets a live preview.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraView";

    /**
     * Widest video size taken.
     */
    private static final int MAX_WIDTH = 1920;

    private Camera mCamera;
    private int mCameraId = 0;
    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    private String mVideoPath;
    private ICaptureVideoListener captureVideoListener;

    /**
     * Degrees the camera image must turn clockwise to be upright on the current display.
     */
    private int mOrientation = 0;

    /**
     * Video bit rate level: 1 gives 1 Mbit/s, 2 gives 2 Mbit/s, 3 gives 4 Mbit/s.
     */
    private int mQuality = 2;

    private boolean mSurfaceCreated = false;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    public void setCaptureVideoListener(ICaptureVideoListener captureVideoListener) {
        this.captureVideoListener = captureVideoListener;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    /**
     * Opens the back camera, or the front one when there is no back camera. Does nothing while a
     * camera is open. A camera that can't be opened (in use, no permission) leaves mCamera null.
     */
    public void startCamera() {
        if (mCamera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        int id = findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (id < 0) {
            id = findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        try {
            mCamera = Camera.open(id);
            mCameraId = id;
            configureCamera();
        } catch (RuntimeException e) {
            LogUtil.d(TAG, "open camera failed: " + e);
            release();
        }
    }

    private int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    return i;
                }
            } catch (RuntimeException e) {
                LogUtil.d(TAG, e.toString());
            }
        }
        return -1;
    }

    /**
     * Sets CameraUtil's preview and picture sizes (near 4:3), focus and the display orientation,
     * as CaptureCameraView does with its own sizes.
     */
    private void configureCamera() {
        CameraConfigurationUtil configuration = new CameraConfigurationUtil(getContext());
        Camera.Parameters parameters = mCamera.getParameters();
        configuration.setCameraParameters(mCamera,
                CameraUtil.getPreviewSize(parameters.getSupportedPreviewSizes(), 1000),
                CameraUtil.getPictureSize(parameters.getSupportedPictureSizes(), 1600));
        mOrientation = configuration.getOrientation();
    }

    /**
     * Starts the preview on this surface once the surface exists; before that, surfaceCreated
     * starts it. A failure is reported through onRecordFailed.
     */
    public void showCameraPreview() {
        if (mCamera == null || !mSurfaceCreated) {
            return;
        }
        try {
            getHolder().setKeepScreenOn(true);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtil.d(TAG, "startPreview: " + e);
            if (captureVideoListener != null) {
                captureVideoListener.onRecordFailed(e.toString());
            }
        }
    }

    /**
     * Stops the preview and frees the surface, so a player can draw on it.
     */
    public void stopCameraPreview() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(null);
            } catch (IOException | RuntimeException e) {
                LogUtil.d(TAG, "stopPreview: " + e);
            }
        }
    }

    public void release() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Takes a JPEG. The camera stops its preview for a picture, so the preview restarts after the
     * callback has run. Without an open camera nothing happens.
     */
    public void takePicture(final Camera.PictureCallback callback) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (callback != null) {
                        callback.onPictureTaken(data, camera);
                    }
                    showCameraPreview();
                }
            });
        } catch (RuntimeException e) {
            LogUtil.d(TAG, "takePicture: " + e);
        }
    }

    /**
     * Records camera video and microphone sound to videoPath. The preview must be running. The
     * size is 1280x720 or 1920x1080 when supported, else the widest landscape size up to 1920.
     */
    public void startVideo(String videoPath) {
        if (mCamera == null) {
            if (captureVideoListener != null) {
                captureVideoListener.onRecordFailed("no camera");
            }
            return;
        }
        mVideoPath = videoPath;
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCamera.setParameters(parameters);
        }
        // A null list means video uses the preview sizes.
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        if (sizes == null) {
            sizes = parameters.getSupportedPreviewSizes();
        }
        int width = 0;
        int height = 0;
        for (Camera.Size size : sizes) {
            if ((size.width == 1280 && size.height == 720) || (size.width == 1920 && size.height == 1080)) {
                width = size.width;
                height = size.height;
                break;
            }
            if (size.width <= MAX_WIDTH && size.width > size.height && size.width > width) {
                width = size.width;
                height = size.height;
            }
        }

        try {
            mCamera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoSize(width, height);
            mMediaRecorder.setVideoEncodingBitRate(getBitRate());
            mMediaRecorder.setVideoFrameRate(getFrameRate());
            mMediaRecorder.setOrientationHint(mOrientation);
            mMediaRecorder.setPreviewDisplay(getHolder().getSurface());
            mMediaRecorder.setOutputFile(mVideoPath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            LogUtil.d(TAG, "record " + width + "x" + height + " to " + mVideoPath);
            if (captureVideoListener != null) {
                captureVideoListener.onRecordStart();
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.d(TAG, "Record Failed: " + e);
            releaseRecorder();
            if (captureVideoListener != null) {
                captureVideoListener.onRecordFailed(e.getMessage());
            }
        }
    }

    private int getBitRate() {
        if (DeviceUtil.isHuaWeiRongyao()) {
            return 8 * 512 * 1024;
        }
        if (mQuality == 1) {
            return 1024 * 1024;
        }
        if (mQuality == 3) {
            return 4 * 1024 * 1024;
        }
        return 2048 * 1024;
    }

    private int getFrameRate() {
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_HIGH)) {
            return CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH).videoFrameRate;
        }
        return 30;
    }

    /**
     * Releases the recorder and gives the camera back to this view.
     */
    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCamera != null) {
            try {
                mCamera.lock();
            } catch (RuntimeException e) {
                LogUtil.d(TAG, "lock: " + e);
            }
        }
    }

    /**
     * Ends the recording and reports the file. A recording stopped before any frame was written
     * leaves an unusable file; it is still reported, as the recorder gives no other sign.
     */
    public void stopRecord() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                LogUtil.d(TAG, "stop: " + e);
            }
        }
        releaseRecorder();
        if (captureVideoListener != null) {
            captureVideoListener.onRecordStop(mVideoPath);
        }
    }

    /**
     * Ends the recording and deletes its file.
     */
    public void cancelRecord() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                LogUtil.d(TAG, "stop: " + e);
            }
            releaseRecorder();
            if (!TextUtils.isEmpty(mVideoPath)) {
                FileUtil.deleteFile(mVideoPath);
            }
        }
        if (captureVideoListener != null) {
            captureVideoListener.onRecordCancel(mVideoPath);
        }
    }

    /**
     * Plays the clip on this surface, looped, until stopVideo. The camera preview must be stopped
     * first.
     */
    public void play(String path) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setDisplay(getHolder());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogUtil.d(TAG, "play: " + e);
            stopVideo();
        }
    }

    public void stopVideo() {
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                LogUtil.d(TAG, "stopVideo: " + e);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Opens the camera and starts the preview, unless a clip is playing on this surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
            return;
        }
        startCamera();
        showCameraPreview();
    }

    /**
     * Restarts the preview so it binds to the surface at its new size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null || mMediaPlayer != null || mMediaRecorder != null) {
            return;
        }
        stopCameraPreview();
        showCameraPreview();
    }

    /**
     * A recording in progress is ended, and the camera is released; the next surfaceCreated
     * opens it again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        if (mMediaRecorder != null) {
            stopRecord();
        }
        stopCameraPreview();
        release();
    }
}
