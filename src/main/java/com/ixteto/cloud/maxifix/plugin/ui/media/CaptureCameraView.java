/*
 * Wraps a legacy android.hardware.Camera in a SurfaceView, so one surface serves camera preview,
 * still capture, MP4 recording and looping playback. The surface callbacks drive the camera
 * lifecycle: surfaceCreated opens a camera, surfaceChanged restarts the preview, and
 * surfaceDestroyed stops the preview and releases the camera. Opening a camera also picks preview
 * and picture sizes near 1920x1080 and hands them to CameraConfigurationUtil, whose orientation
 * later rotates photos and videos. Recording borrows the open camera through unlock and a
 * MediaRecorder, and reports start, stop, cancel and failure to one ICaptureVideoListener. While a
 * MediaPlayer exists, surfaceCreated and surfaceChanged leave the camera alone.
 */
package com.ixteto.cloud.maxifix.plugin.ui.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;

import com.ixteto.cloud.maxifix.plugin.ui.camera.ICaptureVideoListener;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.DeviceUtil;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.FileUtil;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.LogUtil;
import com.ixteto.cloud.maxifix.plugin.utils.CameraConfigurationUtil;
import com.ixteto.cloud.maxifix.plugin.utils.CodeUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Define camera operation,startVideo,showCameraPreview, takePicture etc
 *
 * CaptureCameraView
 */
public class CaptureCameraView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Returned when no camera has the requested facing
     */
    private static final int NO_CAMERA_ID = -1;

    /**
     * Created for each recording in startVideo, then released and nulled by stopRecord,
     * cancelRecord or a failed start; null means no recording is in progress.
     */
    private MediaRecorder mMediaRecorder;

    /**
     * Open camera or null; startCamera does nothing while this is non-null, so the camera must be
     * released before another one is opened.
     */
    private Camera mCamera;
    /**
     * Index of the opened camera; startCamera() also passes this value to startCamera(int) as a
     * facing, and startVideo uses it to look up the CamcorderProfile.
     */
    protected int mCameraId = 0;
    private ICaptureVideoListener captureVideoListener;
    private Context mContext;
    private CameraConfigurationUtil mCameraConfigurationManager;
    private String mVideoPath;
    /**
     * Non-null only between play and stopVideo or a failed play; the surface callbacks check it to
     * keep the camera off the surface during playback.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Ratio set by setAspectRatio; onMeasure ignores it while either part is zero.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    /**
     * Target size for getSuitableSize: an exact 1920x1080 match wins, otherwise the closest width
     * with the same shape.
     */
    private int mPreviewWidth = 1920;
    private int mPreviewHeight = 1080;

    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;
    /**
     * Field initializers run in declaration order, so this is 1080 / 1920 = 0.5625, the
     * height-to-width ratio a candidate size must match.
     */
    private float mPreviewScale = mPreviewHeight * 1.0f / mPreviewWidth;


    /**
     * Set by showCameraPreview even when the preview then fails to start, and cleared by
     * stopCameraPreview; isPreviewing needs it together with mSurfaceCreated and an open camera.
     */
    private boolean mPreviewing = false;
    private boolean mSurfaceCreated = false;
    private boolean mIsTouchFocusing = false;

    public CaptureCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setCaptureVideoListener(ICaptureVideoListener captureVideoListener) {
        this.captureVideoListener = captureVideoListener;
    }

    public CaptureCameraView(Context context) {
        this(context, null);
    }

    public CaptureCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Quality level 1, 2 or 3, read by startVideo for the bit rate and the CamcorderProfile;
     * nothing in this class changes it from 3.
     */
    private int mQuality = 3;

    /**
     * Only registers for surface callbacks, which open and release the camera; construction itself
     * touches no camera.
     */
    private void init(Context context) {
        mContext = context;
        getHolder().addCallback(this);
    }

    public void startCamera() {
        startCamera(mCameraId);
    }

    /**
     * Opens the first camera with the given facing, or failing that the first with the opposite
     * facing; a facing other than back or front gets no fallback. Does nothing when a camera is
     * already open or the device reports none, and a failed open is only logged.
     */
    public void startCamera(int facing) {
        if (mCamera != null) {
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            return;
        }
        int id = findCameraIdByFacing(facing);
        if (id != NO_CAMERA_ID) {
            startCameraById(id);
            return;
        }

        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            id = findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            id = findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        if (id != NO_CAMERA_ID) {
            startCameraById(id);
        }
    }

    /**
     * Scans camera indices in order and returns the first whose facing matches, or NO_CAMERA_ID;
     * an index whose info lookup throws is skipped.
     */
    private int findCameraIdByFacing(int cameraFacing) {
        int cameraId = NO_CAMERA_ID;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            try {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraFacing) {
                    cameraId = i;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cameraId;
    }

    /**
     * mCameraId is updated before Camera.open, so it holds the new id even when the open throws
     * and mCamera stays null.
     */
    private void startCameraById(int cameraId) {
        try {
            mCameraId = cameraId;
            mCamera = Camera.open(cameraId);
            setCamera(mCamera);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
        }
    }

    /**
     * Configures a newly opened camera: CameraConfigurationUtil reads its parameters, then the
     * preview and picture sizes chosen by getSuitableSize are applied through setCameraParameters.
     * Passing null only stores null.
     */
    void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            mCameraConfigurationManager = new CameraConfigurationUtil(getContext());
            mCameraConfigurationManager.initFromCameraParameters(mCamera);
            int screenWidth = CodeUtil.getScreenResolution(mContext).x;
            int screenHeight = 0;
            if (CodeUtil.isPortrait(mContext)) {
                screenHeight = CodeUtil.getScreenResolution(mContext).y;
            } else {
                screenHeight = CodeUtil.getScreenResolution(mContext).y;
            }

            LogUtil.d("calc width " + getWidth());
            LogUtil.d("calc height " + getHeight());

            LogUtil.d("getSupportedPreviewSizes ");
            List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
            for (Camera.Size size : sizes) {
                Log.d("supportedPreviewSize", "width = " + size.width + " height " + size.height);
            }

            // Preview and picture sizes use the same rule, so both are 1920x1080 whenever the
            // camera lists that size.
            mPreviewSize = getSuitableSize(mCamera.getParameters().getSupportedPreviewSizes());
            LogUtil.d("preSize " + mPreviewSize.width + ":" + mPreviewSize.height);

            LogUtil.d("getSupportedPictureSizes ");
            for (Camera.Size size : mCamera.getParameters().getSupportedPictureSizes()) {
                Log.d("supportedPictureSize", "width = " + size.width + " height " + size.height);
            }

            Camera.Size pictureSize = getSuitableSize(mCamera.getParameters().getSupportedPictureSizes());
            LogUtil.d("picSize " + pictureSize.width + ":" + pictureSize.height);

            mCameraConfigurationManager.setCameraParameters(mCamera, mPreviewSize, pictureSize);
        }
    }

    /**
     * Returns the first size that is exactly 1920x1080; otherwise the 16:9 size whose width is
     * closest to 1920, keeping the earlier one on ties; otherwise the first size in the list.
     * Example: for 640x480, 1280x720 and 2560x1440, the 640x480 size is skipped because 640 *
     * 0.5625 = 360, and both other widths differ from 1920 by 640, so 1280x720 is returned. An
     * empty list makes sizes.get(0) throw.
     */
    private Camera.Size getSuitableSize(List<Camera.Size> sizes) {
        int minDiff = Integer.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            // A size qualifies only when its height is exactly width * 0.5625, so 1280x720 passes
            // and 1440x1080 does not, since 1440 * 0.5625 = 810.
            if (size.width * mPreviewScale == size.height) {
                int diff = Math.abs(mPreviewWidth - size.width);
                if (diff == 0) {
                    return size;
                } else if (minDiff > diff) {
                    minDiff = diff;
                    index = i;
                }
            }
        }
        return sizes.get(index);
    }

    /**
     * Binds the open camera to this view's surface, keeps the screen on, starts the preview and
     * switches to continuous focus. A failure is reported through onRecordFailed. Without an open
     * camera it does nothing.
     */
    public void showCameraPreview() {
        if (null != mCamera) {
            try {
                mPreviewing = true;
                SurfaceHolder surfaceHolder = getHolder();
                surfaceHolder.setKeepScreenOn(true);
                // SurfaceView startpreview
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
                startContinuousAutoFocus();
            } catch (Exception e) {
                LogUtil.d("startPreview: " + e.toString());
                if (captureVideoListener != null) {
                    captureVideoListener.onRecordFailed(e.toString());
                }
            }
        }
    }

    /**
     * 开启连续对焦
     */
    private void startContinuousAutoFocus() {
        mIsTouchFocusing = false;
        if (mCamera == null) {
            return;
        }

        // Calling cancelAutoFocus after switching to continuous picture mode lets the camera go
        // back to continuous focusing; if setParameters rejects the mode, the error is only
        // logged.
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);

            mCamera.cancelAutoFocus();
        } catch (Exception e) {
            BGAQRCodeUtil.e("连续对焦失败");
        }
    }


    /**
     * Throws NullPointerException until a camera has been opened, because the configuration util
     * is created in setCamera.
     */
    public int getOrientation() {
        return mCameraConfigurationManager.getOrientation();
    }

    /**
     * The camera stops its preview after taking a picture, so the preview is restarted once the
     * caller's callback has returned. The caller's callback therefore runs before the preview
     * resumes. No raw-data callback is requested.
     */
    public void takePicture(final Camera.PictureCallback callback) {
        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (callback != null) {
                    callback.onPictureTaken(data, camera);
                }
                showCameraPreview();
            }
        });
    }

    /**
     * Starts recording to videoPath on the open camera. The camera must be unlocked before
     * MediaRecorder.setCamera. The setter order follows the MediaRecorder state machine: sources,
     * then output format, then encoders, size and rate, then output file, prepare and start. On
     * failure the recorder is released, the camera is relocked and onRecordFailed is called.
     */
    public void startVideo(String videoPath) {
        mVideoPath = videoPath;
        mMediaRecorder = new MediaRecorder();
        Camera.Parameters parameters = mCamera.getParameters();
        int iMode = 0;

        // Continuous video focus is set only where it is supported; the parameters are written
        // back either way before unlock.
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            iMode = 1;
        }

        if(iMode == 1){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        mCamera.setParameters(parameters);
        mCamera.unlock();

        mMediaRecorder.reset();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        int width = 0;
        int height = 0;

        // A null list means video uses the preview sizes.
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        if (videoSizes == null) {
            videoSizes = parameters.getSupportedPreviewSizes();
        }

        // Takes whichever of 1280x720 or 1920x1080 comes first in the list, not the larger one.
        for (Camera.Size size : videoSizes) {
            if (size.width == 1280 && size.height == 720) {
                width = 1280;
                height = 720;
                break;
            }
            if (size.width == 1920 && size.height == 1080) {
                width = 1920;
                height = 1080;
                break;
            }
        }

        // fall back to the first landscape size no wider than 1920
        if (width == 0 && height == 0) {
            for (Camera.Size size : videoSizes) {
                if (size.width <= 1920 && size.width > size.height) {
                    width = size.width;
                    height = size.height;
                    break;
                }
            }
        }

        // When neither loop found a size, this passes 0x0.
        mMediaRecorder.setVideoSize(width, height);

        LogUtil.d("video size" + width + " " + height);

        //control the orientation for the video recoded
        mMediaRecorder.setOrientationHint(mCameraConfigurationManager.getOrientation());

        // Both branches give 4,194,304 bits per second at the default quality 3, because
        // 8*512*1024 equals 4*1024*1024.
        if(DeviceUtil.isHuaWeiRongyao()){
            mMediaRecorder.setVideoEncodingBitRate(8 * 512 * 1024);
        } else {
            if (mQuality == 1) {
                mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            }
            if (mQuality == 2) {
                mMediaRecorder.setVideoEncodingBitRate(2048 * 1024);
            }
            if (mQuality == 3) {
                mMediaRecorder.setVideoEncodingBitRate(4 * 1024 * 1024);
            }
        }

        // Only the profile's frame rate is used, since size and bit rate were set above. Quality 3
        // asks for QUALITY_1080P, and a camera without that profile uses QUALITY_HIGH instead.
        int profileQuality = CamcorderProfile.QUALITY_720P;

        if ( mQuality == 1 ) {
            profileQuality = CamcorderProfile.QUALITY_480P;
        }
        if ( mQuality == 2 ) {
            profileQuality = CamcorderProfile.QUALITY_720P;
        }
        if ( mQuality == 3) {
            profileQuality = CamcorderProfile.QUALITY_1080P;
        }
        // Every camera has the QUALITY_HIGH profile; the others may be missing.
        if (!CamcorderProfile.hasProfile(mCameraId, profileQuality)) {
            profileQuality = CamcorderProfile.QUALITY_HIGH;
        }
        CamcorderProfile camcorderProfile = CamcorderProfile.get(mCameraId, profileQuality);
        mMediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);

        // The recorder draws its preview into this view's surface.
        mMediaRecorder.setPreviewDisplay(getHolder().getSurface());

        mMediaRecorder.setOutputFile(mVideoPath);
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            if(captureVideoListener != null){
                captureVideoListener.onRecordStart();
            }
        } catch (RuntimeException | IOException e) {
            LogUtil.d("Record Failed: ", e.getMessage());
            // Relocking takes the camera back from the recorder after the unlock above, so preview
            // and a later startVideo can use it.
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
            if(captureVideoListener != null){
                captureVideoListener.onRecordFailed(e.getMessage());
            }
        }
    }

    /**
     * MediaRecorder.stop throws RuntimeException when no valid data was recorded, for example
     * right after start. That exception is swallowed, the recorder is still released, and
     * onRecordStop still reports mVideoPath. With no active recording, the listener still gets the
     * last path.
     */
    public void stopRecord() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
            }
        } catch (RuntimeException e) {
        } finally {
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
            }
            mMediaRecorder = null;
        }

        if (captureVideoListener != null) {
            captureVideoListener.onRecordStop(mVideoPath);
        }
    }

    /**
     * Unlike stopRecord, this deletes the file at mVideoPath, but only when a recorder was active;
     * the listener is notified either way.
     */
    public void cancelRecord(){
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {

            } finally {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            deleteVideo();
        }
        if (captureVideoListener != null) {
            captureVideoListener.onRecordCancel(mVideoPath);
        }
    }

    /**
     * mVideoPath is set only by startVideo, so nothing is deleted before the first recording.
     */
    public void deleteVideo() {
        if (!TextUtils.isEmpty(mVideoPath)) {
            FileUtil.deleteFile(mVideoPath);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // During playback the camera stays closed so the MediaPlayer keeps the surface. Otherwise
        // the camera is opened here, but the preview waits for surfaceChanged.
        mSurfaceCreated = true;
        if (mMediaPlayer != null) {
            return;
        }
        startCamera();
        LogUtil.d("surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Restarts the preview so it binds to the resized surface; skipped during playback.
        LogUtil.d("surfaceChanged");
        if (holder.getSurface() == null) {
            return;
        }
        LogUtil.d("holder width " + width);
        LogUtil.d("holder height " + height);

        if (mMediaPlayer != null) {
            return;
        }

        stopCameraPreview();
        showCameraPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here means each new surface reopens the camera in surfaceCreated; the camera
        // is not kept across a surface loss.
        mSurfaceCreated = false;
        stopCameraPreview();
        release();
    }

    /**
     * Only the ratio matters: (16, 9) and (1920, 1080) measure the same, and zero in either part
     * turns the ratio off.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    /**
     * Keeps the camera open and only detaches it from the surface; exceptions are logged, so this
     * can run on a camera in any state.
     */
    public void stopCameraPreview() {
        if (mCamera != null) {
            try {
                mPreviewing = false;
                mCamera.cancelAutoFocus();
                mCamera.setOneShotPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frees the camera so startCamera can open one again; surfaceDestroyed and
     * CaptureLayout.startCamera stop the preview first.
     */
    public void release() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The flash is switched only while previewing on a device with a flash; otherwise the call
     * does nothing.
     */
    void openFlashlight() {
        if (flashLightAvailable()) {
            mCameraConfigurationManager.openFlashlight(mCamera);
        }
    }

    void closeFlashlight() {
        if (flashLightAvailable()) {
            mCameraConfigurationManager.closeFlashlight(mCamera);
        }
    }

    /**
     * 是否有闪光灯
     */
    private boolean flashLightAvailable() {
        return isPreviewing() && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * True only when a camera is open, showCameraPreview has run since the last stop, and the
     * surface exists.
     */
    boolean isPreviewing() {
        return mCamera != null && mPreviewing  && mSurfaceCreated;
    }


    /**
     * Fits the largest box of the set ratio inside the given size. Example: ratio 16:9 in
     * 1080x1920 gives 1080 < 1920*16/9 = 3413, so the result is 1080x607, since 1080*9/16 rounds
     * down to 607.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtil.d("onMeasure " + mRatioWidth + " " + mRatioHeight);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight,
                        height);
            }
        }
    }

    /**
     * Reuses one MediaPlayer and resets it for each path; prepareAsync returns at once, and
     * looping playback starts in onPrepared. The player draws into this view's surface, so
     * CaptureLayout.playVideo stops the camera preview first.
     */
    public void play(String path) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setDisplay(getHolder());
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();
                }
            });

            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                }
            });

            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            LogUtil.d(e.toString());
            // A path that cannot be opened releases the player, so the surface callbacks manage
            // the camera again.
            stopVideo();
            mMediaPlayer = null;
        }
    }

    /**
     * Releasing and nulling the player lets surfaceCreated and surfaceChanged drive the camera
     * again; the preview itself is not restarted here.
     */
    public void stopVideo() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
