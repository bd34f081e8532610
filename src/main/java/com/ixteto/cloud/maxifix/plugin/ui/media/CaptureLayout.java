/*
 * Hosts a CaptureCameraView inflated from a layout and gives callers a simpler capture API. Photos
 * are decoded, rotated by the camera orientation and saved as JPEG on one background thread, then
 * reported through IPictureCallBack. Recording builds a timestamped MP4 path and hands it to the
 * camera view, and this layout relays the view's record events to its own ICaptureVideoListener.
 * Playback and camera restarts also go through the camera view.
 */
package com.ixteto.cloud.maxifix.plugin.ui.media;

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
import com.ixteto.cloud.maxifix.plugin.ui.camera.ICaptureVideoListener;
import com.ixteto.cloud.maxifix.plugin.ui.camera.IPictureCallBack;
import com.ixteto.cloud.maxifix.plugin.utils.DeviceUtil;
import com.ixteto.cloud.maxifix.plugin.utils.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptureLayout extends RelativeLayout implements View.OnClickListener,ICaptureVideoListener {
    private ICaptureVideoListener captureVideoListener;
    private CaptureCameraView mCameraView;
    private TextView mTakePhotoView;

    /**
     * A single worker thread, so photos are decoded and saved one at a time in request order, off
     * the camera callback thread.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Videos go under external storage in IxtetoMaxiFixPlug/video; startRecord creates the folder
     * when it is missing.
     */
    private String videoDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "IxtetoMaxiFixPlug" + File.separator + "video";

    public void setCaptureVideoListener(ICaptureVideoListener captureVideoListener) {
        this.captureVideoListener = captureVideoListener;
    }

    public CaptureLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CaptureLayout(Context context) {
        this(context, null);
    }

    public CaptureLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout registers itself as the camera view's listener, so each record event passes
     * through the ICaptureVideoListener methods below. The take-photo button starts hidden.
     */
    private void init(Context context) {
        inflate(context, R.layout.layout_take_capture, this);
        mCameraView = findViewById(R.id.camera_view);
        mCameraView.setCaptureVideoListener(this);
        mTakePhotoView = findViewById(R.id.btn_take_photo);
        mTakePhotoView.setVisibility(GONE);
        mTakePhotoView.setOnClickListener(this);
    }

    /**
     * CaptureCameraView.startCamera does nothing while a camera is open, so the old camera is
     * stopped and released first. This order restarts the camera from scratch using the last
     * camera id.
     */
    public void startCamera() {
        mCameraView.stopCameraPreview();
        mCameraView.release();
        mCameraView.startCamera();
        mCameraView.showCameraPreview();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_take_photo) {

        }
    }

    /**
     * The decoded bitmap is half size in each dimension, with 2 bytes per pixel: a 4000x3000 JPEG
     * becomes 2000x1500, about 6 MB. If decoding fails, nothing is saved and the callback is never
     * called. The callback runs on the executor thread.
     */
    public void takePhoto(final IPictureCallBack callBack) {
        mCameraView.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        opts.inSampleSize = 2;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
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
    private void saveBitmap(Bitmap bmp, IPictureCallBack callBack) {
        // Names the file after the value DeviceUtil.getMd5Value returns for img_<millis>, and that
        // value is also passed to the callback as its key. The bitmap is recycled in every case,
        // so it must not be used after this returns. An IOException is only logged and skips the
        // callback.
        FileOutputStream fos = null;
        try {
            File imgDir = new File(Constant.DIR_IMAGE);
            if (!imgDir.exists()){
                imgDir.mkdirs();
            }
            String fileName = "img" + "_" + System.currentTimeMillis();
            String md5Key = DeviceUtil.getMd5Value(fileName);
            String imgName = md5Key + ".jpg";

            File imgFile = new File(imgDir, imgName);
            fos = new FileOutputStream(imgFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            fos.close();
            if (callBack != null) {
                callBack.onPicture(imgFile.getPath(), md5Key);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bmp.recycle();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startRecord() {
        // Each recording gets a new file named video_<millis>.mp4, so earlier videos are kept
        // unless two starts fall in the same millisecond.
        File direct = new File(videoDir);
        if (!direct.exists()) {
            direct.mkdirs();
        }
        String videoPath = videoDir + File.separator + "video" + "_" + System.currentTimeMillis() + ".mp4";
        mCameraView.startVideo(videoPath);
    }

    public void stopRecord() {
        mCameraView.stopRecord();
    }

    public void cancelRecord() {
        mCameraView.cancelRecord();
    }

    @Override
    public void onRecordStart() {
        if (captureVideoListener != null) {
            captureVideoListener.onRecordStart();
        }
    }

    @Override
    public void onRecordStop(String videoPath) {
        if (captureVideoListener != null) {
            captureVideoListener.onRecordStop(videoPath);
        }
    }

    @Override
    public void onRecordCancel(String videoPath) {
        if (captureVideoListener != null) {
            captureVideoListener.onRecordCancel(videoPath);
        }
    }

    @Override
    public void onRecordFailed(String message) {
        if (captureVideoListener != null) {
            captureVideoListener.onRecordFailed(message);
        }
    }

    public void playVideo(String videoPath){
        // The camera stays open; only its preview is detached, so the player can draw on the
        // surface.
        mCameraView.stopCameraPreview();
        mCameraView.play(videoPath);
    }

    public void stopVideo(){
        // Releases the player and then rebuilds the camera preview on the same surface.
        mCameraView.stopVideo();
        startCamera();
    }
}
