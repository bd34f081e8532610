/*
 * Hosts the camera view, turns its still pictures into JPEG files, and wraps its video recording
 * and playback. takePhoto hands the camera bytes to a single-thread executor, which decodes them
 * at half size and rotates them by the camera orientation. It then writes them under
 * Constant.DIR_IMAGE and reports the path and file-name hash to the caller's IPictureCallBack on
 * that worker thread. Recording events from the camera view are forwarded to an optional
 * ICaptureVideoListener, and stopping playback restarts the camera.
 */
package com.ixteto.cloud.maxifix.plugin.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.utils.DeviceUtil;
import com.ixteto.cloud.maxifix.plugin.utils.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TakePictureLayout extends RelativeLayout implements View.OnClickListener, ICaptureVideoListener {

    private CameraView mCameraView;

    private TextView mTakePhotoView;

    /**
     * A single worker thread, so decode-and-save jobs run one at a time, in the order pictures
     * arrive.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public TakePictureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private ICaptureVideoListener captureVideoListener;

    public void setCaptureVideoListener(ICaptureVideoListener captureVideoListener) {
        this.captureVideoListener = captureVideoListener;
    }

    public TakePictureLayout(Context context) {
        this(context, null);
    }

    public TakePictureLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        inflate(context, R.layout.layout_take_picture, this);

        mCameraView = findViewById(R.id.camera_view);
        mCameraView.setCaptureVideoListener(this);
        mTakePhotoView = findViewById(R.id.btn_take_photo);
        // The layout's own take-photo button starts hidden; shooting is driven by takePhoto.
        mTakePhotoView.setVisibility(View.GONE);
        mTakePhotoView.setOnClickListener(this);
    }


    /**
     * Stops the preview and releases the camera before opening it again, so a repeated call, or
     * the call from stopVideo, first tears down the current camera.
     */
    public void startCamera() {
        mCameraView.stopCameraPreview();
        mCameraView.release();
        mCameraView.startCamera();
        mCameraView.showCameraPreview();
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_take_photo) {
            // the take-photo button currently has no action
        }
    }

    public void takePhoto(final IPictureCallBack callBack) {

        mCameraView.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {

                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        // inSampleSize 2 halves each side, so 4000x3000 becomes 2000x1500, a
                        // quarter of the pixels; RGB_565 uses 2 bytes per pixel.
                        options.inSampleSize = 2;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        // If decoding fails, nothing is saved and the callback is never called.
                        if (bitmap != null) {

                            bitmap = ImageUtils.getRotatedBitmap(bitmap, mCameraView.getOrientation());

                            saveBitmap(bitmap, callBack);
                        }
                    }
                });
            }
        });
    }

    @SuppressLint("WrongThread")
    private void saveBitmap(Bitmap bitmap, IPictureCallBack callBack) {
        FileOutputStream fos = null;

        try {

            File dir = new File(Constant.DIR_IMAGE);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            String fileName = "img_" + System.currentTimeMillis();
            String md5 = DeviceUtil.getMd5Value(fileName);
            String name = md5 + ".jpg";

            File file = new File(dir, name);
            fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            // Quality 100 gives the least JPEG loss. The callback fires only after the streams are
            // flushed and closed, so the file is complete when the path is reported.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            bos.flush();
            bos.close();
            fos.close();

            if (callBack != null) {
                callBack.onPicture(file.getPath(), md5);
            }

        } catch (IOException e) {
            // On an IOException the callback is skipped, so the caller gets no photo for this
            // capture.
            e.printStackTrace();
        } finally {
            // The bitmap is recycled whether or not the write succeeded, so callers must not keep
            // it.
            bitmap.recycle();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Videos go to a fixed folder on external storage, separate from the image directory.
     */
    private String videoDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "IxtetoMaxiFixPlug" + File.separator + "video";
    public void startRecord() {
        File file = new File(videoDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        // Each recording gets a new timestamped name of the form video_ plus the millis plus .mp4.
        String name = "video_" + System.currentTimeMillis() + ".mp4";
        String path = videoDir + File.separator + name;

        mCameraView.startVideo(path);
    }

    public void stopRecord(){
        mCameraView.stopRecord();
    }

    public void cancelRecord(){
        mCameraView.cancelRecord();
    }

    @Override
    public void onRecordStart() {
        // Recording events are dropped when no listener has been set; the other three callbacks
        // follow the same rule.
        if (null != captureVideoListener) {
            captureVideoListener.onRecordStart();
        }
    }

    @Override
    public void onRecordStop(String path) {
        if (null != captureVideoListener) {
            captureVideoListener.onRecordStop(path);
        }
    }

    @Override
    public void onRecordCancel(String path) {
        if (null != captureVideoListener) {
            captureVideoListener.onRecordCancel(path);
        }
    }

    @Override
    public void onRecordFailed(String message) {
        if (null != captureVideoListener) {
            captureVideoListener.onRecordFailed(message);
        }
    }

    public void playVideo(String path){

        // Playback stops the camera preview first; stopVideo reopens the camera to return to
        // shooting.
        mCameraView.stopCameraPreview();

        mCameraView.play(path);
    }

    public void stopVideo(){
        mCameraView.stopVideo();

        startCamera();
    }
}
