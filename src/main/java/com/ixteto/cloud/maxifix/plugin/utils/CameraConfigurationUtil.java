package com.ixteto.cloud.maxifix.plugin.utils;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Chooses and applies the camera's preview settings for the current screen.
 * <p>
 * Sizes: the camera delivers frames at its preview size, which is landscape (for example
 * 1920x1080). getCameraResolution() gives that size turned to the screen's orientation, so in
 * portrait it is 1080x1920. Swapping it back in portrait gives the raw frame size, which is what
 * NV21ToBitmap decodes before it turns the picture by getOrientation().
 */
public class CameraConfigurationUtil {

    private final Context mContext;
    private Point mScreenResolution;
    private Point mPreviewResolution;
    private Point mCameraResolution;

    public CameraConfigurationUtil(Context context) {
        mContext = context;
    }

    /**
     * Picks the supported preview size whose shape is nearest the screen's, and of those the one
     * whose pixel count is nearest the screen's.
     */
    public void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        mScreenResolution = CodeUtil.getScreenResolution(mContext);
        int longSide = Math.max(mScreenResolution.x, mScreenResolution.y);
        int shortSide = Math.min(mScreenResolution.x, mScreenResolution.y);
        float screenRatio = (float) longSide / shortSide;
        long screenPixels = (long) longSide * shortSide;

        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            float bestRatioDiff = Float.MAX_VALUE;
            long bestPixelDiff = Long.MAX_VALUE;
            for (Camera.Size size : sizes) {
                float ratio = (float) Math.max(size.width, size.height) / Math.min(size.width, size.height);
                float ratioDiff = Math.abs(ratio - screenRatio);
                long pixelDiff = Math.abs((long) size.width * size.height - screenPixels);
                if (ratioDiff < bestRatioDiff - 0.01f
                        || (ratioDiff <= bestRatioDiff + 0.01f && pixelDiff < bestPixelDiff)) {
                    best = size;
                    bestRatioDiff = ratioDiff;
                    bestPixelDiff = pixelDiff;
                }
            }
        }
        mPreviewResolution = new Point(best.width, best.height);
        if (CodeUtil.isPortrait(mContext)) {
            mCameraResolution = new Point(best.height, best.width);
        } else {
            mCameraResolution = new Point(best.width, best.height);
        }
    }

    /**
     * Applies the chosen preview size, a continuous focus mode when the camera has one, and the
     * display orientation.
     */
    public void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(mPreviewResolution.x, mPreviewResolution.y);
        setFocusMode(parameters);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(getOrientation());
    }

    /**
     * Applies the given preview and picture sizes, focus and display orientation.
     */
    public void setCameraParameters(Camera camera, Camera.Size previewSize, Camera.Size pictureSize) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        setFocusMode(parameters);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(getOrientation());
    }

    private void setFocusMode(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes == null) {
            return;
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * The preview size turned to the screen's orientation (see the class comment).
     */
    public Point getCameraResolution() {
        return mCameraResolution;
    }

    /**
     * Clockwise degrees that turn the back camera's picture upright on the display.
     */
    public int getOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        int degrees = 0;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public void openFlashlight(Camera camera) {
        setFlashMode(camera, Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight(Camera camera) {
        setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(Camera camera, String mode) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }
}
