/*
 * Runs a full-screen camera scanner that crops each accepted preview frame to the scan window and
 * sends it to ScanModule as a Base64 JPEG, tagged with the current recognition type (1, 2 or 4).
 * launch() passes the options as extras. onCreate reads them, shows either the phone tab bar or
 * the pad option panel, and registers a finish receiver. The surface holder callbacks drive the
 * camera: surfaceCreated opens it and installs the frame callback, surfaceChanged configures it
 * and starts preview, and surfaceDestroyed releases it. Frames are throttled in the callback and
 * encoded on a single worker thread. A 16-second Handler timeout pauses scanning until the user
 * taps the resume layout.
 */
package com.ixteto.cloud.maxifix.plugin.ui.scan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;

import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.common.utils.TranslucentStatusCompat;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.bean.ImagePath;
import com.ixteto.cloud.maxifix.plugin.module.ScanModule;
import com.ixteto.cloud.maxifix.plugin.utils.CameraConfigurationUtil;
import com.ixteto.cloud.maxifix.plugin.utils.CodeUtil;
import com.ixteto.cloud.maxifix.plugin.view.ScanView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback {
    private static final String TAG = "ixteto-plugin";
    private ImageView mBackView, mFlashView,mBgVin,mBgPlate,mBgLicense;
    private TextView mVinView, mCarNoView, mLicenseView,mSelectView,mDescView;
    private View mLayoutOcrType,mLayoutInvoke,mLayoutPadOcr;
    private LinearLayout mLayoutVin,mLayoutPlate,mLayoutLicense;
    /**
     * Base directory for saveBitmapFile only. That method creates it on demand, and the Base64
     * path never touches it.
     */
    private String mPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "IxtetoMaxiFixPlug" + File.separator + "pictures";
    private ScanView mScanView;
    /**
     * Holds the chosen camera resolution and orientation. setCameraParams() fills it, and the
     * frame callback reads getOrientation() from it.
     */
    private CameraConfigurationUtil cameraConfigurationUtil;
    private SurfaceHolder mHolder;
    private int mWidth;
    private int mHeight;
    private Camera mCamera;
    /**
     * Turns raw NV21 preview bytes into an upright Bitmap, using the size and orientation worked
     * out in setCameraParams().
     */
    private NV21ToBitmap mToBitmap;
    /**
     * isSelectCar 0 hides the select button and any other value shows it. mType values 1, 2 and 3
     * force mOcrType to 1 and hide some options in onCreate.
     */
    private int isSelectCar,mType;
    private boolean isSend;
    private NotificationGetDataReceiver mReceiver;
    private boolean isOpen;
    /**
     * Dot shown under the selected phone tab. Its bounds are set in onCreate because
     * setCompoundDrawables draws nothing without bounds.
     */
    private Drawable mDrawable;
    /**
     * A single thread, so queued crops are compressed and pushed one at a time in the order they
     * were submitted. It is shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by click handlers on the UI thread and read by the worker in saveBitmapForBase64,
     * hence volatile. Values 1, 2 and 4 match the vin, code/plate and license options.
     */
    private volatile int mOcrType = 1;
    private String mVinTitle,mPlateNoTitle,mLicenseTitle;
    /**
     * Set by mRunnable on timeout and cleared by tapping layout_invoke. While it is true, every
     * preview frame is dropped before decoding.
     */
    private boolean mIsStopScan = false;
    /**
     * When true, the next accepted frame arms the 16-second timeout and clears this flag, so the
     * timer is armed once per scanning session and not on every frame.
     */
    private boolean mIsTimer =true;
    /**
     * Created during field initialisation on the UI thread, so mRunnable runs there and can change
     * view visibility.
     */
    private Handler mHandler = new Handler();
    /**
     * Fires 16 s after the first accepted frame of a session. It stops frame processing and shows
     * the resume overlay, and a tap on that overlay restarts scanning.
     */
    private Runnable mRunnable = new Runnable(){
        @Override
        public void run() {
            Log.d(TAG , "停止扫描");
            mIsStopScan = true;
            if (mLayoutInvoke!=null){
                mLayoutInvoke.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The extra keys here must match the ones read in onCreate. Missing int extras fall back to
     * the defaults given there.
     */
    public static void launch(Context context, int ocrType,int type,int isSelectCar,String title ,String plateNoTitle,String licenseTitle) {
        Intent intent = new Intent(context, ScanActivity.class);
        intent.putExtra("ocrType", ocrType);
        intent.putExtra("type",type);
        intent.putExtra("isSelectCar", isSelectCar);
        intent.putExtra("title", title);
        intent.putExtra("plateNoTitle", plateNoTitle);
        intent.putExtra("licenseTitle", licenseTitle);
        context.startActivity(intent);
    }

    /**
     * Time of the last frame that went on to processing. It starts at construction time, so the
     * first frame needs 2000 ms from then, and later frames need 1000 ms from the previous
     * accepted one.
     */
    private long mStartMills = System.currentTimeMillis();
    private boolean isFirst = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_activity);

        // Defaults to 1 when the caller passes no ocrType. The mType checks below may still
        // override it.
        mOcrType = getIntent().getIntExtra("ocrType", 1);
        mVinTitle = getIntent().getStringExtra("title");
        mPlateNoTitle = getIntent().getStringExtra("plateNoTitle");
        mLicenseTitle = getIntent().getStringExtra("licenseTitle");
        mType = getIntent().getIntExtra("type",0);
        isSelectCar = getIntent().getIntExtra("isSelectCar", 0);

        TranslucentStatusCompat.requestTranslucentStatus(this);

        // Pads run in landscape and phones in portrait. This choice later decides, through
        // CodeUtil.isPortrait, whether setCameraParams swaps width and height.
        if (AndroidUtils.isPad(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mToBitmap = new NV21ToBitmap(ScanActivity.this);

        mBackView = findViewById(R.id.btn_close);
        mFlashView = findViewById(R.id.btn_flash);
        mScanView = findViewById(R.id.scan_view);

        mDescView = findViewById(R.id.tv_desc);

        mVinView = findViewById(R.id.btn_vin);
        mCarNoView = findViewById(R.id.btn_code);
        mLicenseView = findViewById(R.id.btn_license);

        mLayoutOcrType = findViewById(R.id.layout_orc_type);
        mSelectView = findViewById(R.id.btn_select);
        mLayoutInvoke = findViewById(R.id.layout_invoke);
        mLayoutPadOcr = findViewById(R.id.layout_pad_ocr);
        mLayoutVin = findViewById(R.id.layout_select_vin);
        mLayoutPlate = findViewById(R.id.layout_select_plate);
        mLayoutLicense = findViewById(R.id.layout_select_license);

        mBgVin = findViewById(R.id.iv_bg_vin);
        mBgPlate = findViewById(R.id.iv_bg_plate);
        mBgLicense = findViewById(R.id.iv_bg_license);

        mBackView.setOnClickListener(this);
        mFlashView.setOnClickListener(this);
        mVinView.setOnClickListener(this);
        mCarNoView.setOnClickListener(this);
        mLicenseView.setOnClickListener(this);
        mSelectView.setOnClickListener(this);
        mLayoutInvoke.setOnClickListener(this);
        mLayoutVin.setOnClickListener(this);
        mLayoutPlate.setOnClickListener(this);
        mLayoutLicense.setOnClickListener(this);
        // Provisional text. resetDescView() at the end of onCreate replaces it for types 1, 2 and
        // 4. With type 0 nothing there matches, so this text stays.
        if (!TextUtils.isEmpty(mVinTitle)){
            mDescView.setText(mVinTitle);
        }else {
            mDescView.setText(R.string.scan_plugin_scan_desc);
        }

        cameraConfigurationUtil = new CameraConfigurationUtil(ScanActivity.this);

        mHolder = mScanView.getHolder();
        mHolder.addCallback(this);
        // Push-buffer surfaces were required for camera preview on old platform versions. Newer
        // versions ignore this call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        // Registered here and unregistered in onDestroy. A broadcast with ACTION_FINISH closes the
        // page from outside.
        IntentFilter filter = new IntentFilter();
        // 接收广播
        filter.addAction(Constant.ACTION_FINISH);
        // 定义广播接收器，并注册
        mReceiver = new NotificationGetDataReceiver();
        registerReceiver(mReceiver, filter);

        mDrawable = getResources().getDrawable(R.drawable.bg_dot);
        mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight());

        // Pad layout: mType 1 hides license, 2 keeps all three, and 3 keeps only vin, each forcing
        // type 1. Otherwise type 0 shows all three, and any other type shows only its own option.
        // For example, mType 0 with ocrType 2 leaves only the plate row.
        if (AndroidUtils.isPad(this)){
            mLayoutOcrType.setVisibility(View.GONE);
            mLayoutPadOcr.setVisibility(View.VISIBLE);
            if (mType== 1){
                mLayoutPadOcr.setVisibility(View.VISIBLE);
                mOcrType = 1;
                mLayoutLicense.setVisibility(View.GONE);
            }else if (mType == 2){
                mLayoutPadOcr.setVisibility(View.VISIBLE);
                mOcrType = 1;
            }else  if (mType== 3){
                mLayoutPadOcr.setVisibility(View.VISIBLE);
                mOcrType = 1;
                mLayoutPlate.setVisibility(View.GONE);
                mLayoutLicense.setVisibility(View.GONE);
            }else if (mOcrType == 0){
                mLayoutPadOcr.setVisibility(View.VISIBLE);
            }else {
                mLayoutPadOcr.setVisibility(View.VISIBLE);
                mLayoutVin.setVisibility(View.GONE);
                mLayoutPlate.setVisibility(View.GONE);
                mLayoutLicense.setVisibility(View.GONE);
                if (mOcrType == 1){
                    mLayoutVin.setVisibility(View.VISIBLE);
                }if (mOcrType == 2){
                    mLayoutPlate.setVisibility(View.VISIBLE);
                }if (mOcrType == 4){
                    mLayoutLicense.setVisibility(View.VISIBLE);
                }
            }
        }else {
            // Phone layout: the same mType rules apply, using the tab buttons instead of the pad
            // rows.
            mLayoutOcrType.setVisibility(View.VISIBLE);
            mLayoutPadOcr.setVisibility(View.GONE);
            if (mType== 1){
                mLayoutOcrType.setVisibility(View.VISIBLE);
                mOcrType = 1;
                mLicenseView.setVisibility(View.GONE);
            }else if (mType == 2){
                mLayoutOcrType.setVisibility(View.VISIBLE);
                mOcrType = 1;
            }else  if (mType== 3){
                mLayoutOcrType.setVisibility(View.VISIBLE);
                mOcrType = 1;
                mCarNoView.setVisibility(View.GONE);
                mLicenseView.setVisibility(View.GONE);
            }else if (mOcrType == 0){
                mLayoutOcrType.setVisibility(View.VISIBLE);
            }else {
                // Any other type on a phone hides the whole tab bar, so the type given by the
                // caller stays fixed.
                mLayoutOcrType.setVisibility(View.GONE);
            }
        }

        // Only 0 hides the select button. Every other value shows it.
        if (isSelectCar == 0) {
            mSelectView.setVisibility(View.GONE);
        }else {
            mSelectView.setVisibility(View.VISIBLE);
        }

        // Applies the description for mOcrType after the mType rules may have changed it.
        resetDescView();
    }

    /**
     * Picks the hint text for the current type. Plate and license fall back to mVinTitle, not to
     * the string resource. Type 1 alone falls back to R.string.scan_plugin_scan_desc.
     */
    private void resetDescView(){
        if (mOcrType == 1){
            if (!TextUtils.isEmpty(mVinTitle)){
                mDescView.setText(mVinTitle);
            }else {
                mDescView.setText(R.string.scan_plugin_scan_desc);
            }
        }
        if (mOcrType == 2){
            if (!TextUtils.isEmpty(mPlateNoTitle)){
                mDescView.setText(mPlateNoTitle);
            }else {
                mDescView.setText(mVinTitle);
            }
        }
        if (mOcrType == 4){
            if (!TextUtils.isEmpty(mLicenseTitle)){
                mDescView.setText(mLicenseTitle);
            }else {
                mDescView.setText(mVinTitle);
            }
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Opens the camera first. surfaceChanged follows with configuration, and setCameraParams()
        // does nothing while mCamera is null.
        initCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // May run more than once. Each run reconfigures the camera and restarts preview.
        setCameraParams();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Without all three permissions it only requests them and leaves mCamera null.
     * onRequestPermissionsResult then opens the camera once they are granted.
     */
    private void initCamera() {
        if (checkPermission()) {
            Log.d(TAG, "initCamera: ");
            try {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                mCamera.setPreviewDisplay(mHolder);

                // Called for each preview frame. The checks below drop most frames before any
                // decoding work is done.
                mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data,  Camera camera) {
                        // Example: a frame 1500 ms after construction is dropped and one at 2100
                        // ms is accepted, clearing isFirst. After that, a frame 800 ms later is
                        // dropped and one 1050 ms later passes.
                        long elapsedMills = System.currentTimeMillis() - mStartMills;
                        if (isFirst){
                            if (elapsedMills<2000){
                                return;
                            }else {
                                isFirst = false;
                            }
                        }else if (elapsedMills<1000){
                            return;
                        }

                        // mStartMills is not updated while stopped. After a resume, the first
                        // frame goes through at once if more than a second has passed.
                        if (mIsStopScan){
                            return;
                        }

                        if (mIsTimer){
                            // Clears any pending timeout before posting, so only one is ever
                            // queued.
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.postDelayed(mRunnable,16000);
                            mIsTimer = false;
                        }

                        // The throttle base is reset only for frames that are processed. Dropped
                        // frames do not push the next slot further away.
                        mStartMills = System.currentTimeMillis();

                        // mWidth and mHeight come from setCameraParams() and are the raw frame
                        // size, which nv21ToBitmap turns upright. They stay 0 until that method
                        // has run with an open camera.
                        Bitmap bitmap = mToBitmap.nv21ToBitmap(data, mWidth, mHeight, cameraConfigurationUtil.getOrientation());
                        // The full frame is recycled as soon as the crop is made. Only the crop
                        // goes on to the worker, which recycles it after compressing.
                        Bitmap cropped = mScanView.getPicture(data,bitmap);
                        bitmap.recycle();
                        submitTask(cropped);
                    }
                });
            } catch (Exception e) {
                // Any failure while opening or attaching the camera shows a toast and closes the
                // page.
                Toast.makeText(this,R.string.camera_init_error,Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            requestPermission();
        }
    }

    /**
     * Hands the crop to the worker, so JPEG compression and Base64 encoding happen off the
     * callback thread. If executor is null, the crop is not queued.
     */
    private void submitTask(final Bitmap bitmap){
        if (executor != null){
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    saveBitmapForBase64(bitmap);
                }
            });
        }

    }

    /**
     * 以Base64的方式上传
     */
    private void saveBitmapForBase64(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            // Full-quality JPEG. The bitmap is recycled right after compressing because only the
            // bytes are needed from here on.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            bitmap.recycle();//清除原图
            byteArrayOutputStream.flush();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // NO_WRAP produces one line with no line breaks inside the encoded text.
            String fileStr = Base64.encodeToString(byteArray, Base64.NO_WRAP);

            ImagePath imagePath = new ImagePath();
            imagePath.path = fileStr;
            // mOcrType is read when the frame is encoded, not when it was captured. A tab switch
            // while a crop is still queued tags that crop with the new type.
            imagePath.ocrType = mOcrType;
            Log.d(TAG,"saveBitmapFile: "+imagePath.ocrType);
            ScanModule. pushImagePath(imagePath);
        }catch (Exception e){
            // Any failure is only logged, and that frame is dropped.
            Log.e(TAG,"Exception    "+e.toString());
        }finally {
            if (byteArrayOutputStream!=null){
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Writes to ten rotating names, scan0.jpg to scan9.jpg, overwriting older files. The ImagePath
     * built here is logged only.
     */
    private void saveBitmapFile(Bitmap bitmap) {
        File file = new File(mPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Example: after scan9.jpg the counter reads 10, so it wraps to 0 and scan0.jpg is written
        // next.
        if (mImageCount >= 10) {
            mImageCount = 0;
        }
        String imgName = "scan" + mImageCount + ".jpg";
        File imgFile = new File(file, imgName);
        try {
            if (!imgFile.exists()) {
                imgFile.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imgFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bitmap.recycle();//清除原图
            bos.flush();
            bos.close();
            ImagePath imagePath = new ImagePath();
            imagePath.path = imgFile.getAbsolutePath();
            imagePath.ocrType = mOcrType;
            Log.d(TAG, "saveBitmapFile: " + imagePath.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception    " + e.toString());
        }
        // Runs after a failure as well, so the name that failed is skipped next time.
        mImageCount++;
    }

    /**
     * Needs an open camera. The util reads the current parameters, then applies its chosen ones,
     * and this method then sets the picture size, rotation and formats before starting preview.
     */
    private void setCameraParams() {
        if(mCamera != null) {
            cameraConfigurationUtil.initFromCameraParameters(mCamera);
            cameraConfigurationUtil.setDesiredCameraParameters(mCamera);
            // The camera resolution is reported in screen orientation. In portrait the sides are
            // swapped back to the raw frame, so 1080x1920 gives mWidth 1920 and mHeight 1080.
            if (CodeUtil.isPortrait(getApplication())) {
                mWidth = cameraConfigurationUtil.getCameraResolution().y;
                mHeight = cameraConfigurationUtil.getCameraResolution().x;
            } else {
                mWidth = cameraConfigurationUtil.getCameraResolution().x;
                mHeight = cameraConfigurationUtil.getCameraResolution().y;
            }
            LogUtil.d("size: " + mWidth + " --- " + mHeight);
            LogUtil.d("rotation: " + cameraConfigurationUtil.getOrientation());
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            // Takes the first supported picture size whose width is at most mWidth, in the order
            // the device lists them. If none fits, the picture size is left as it was.
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                if (size.width <= mWidth) {
                    parameters.setPictureSize(size.width, size.height);
                    break;
                }
            }

            // Sets the JPEG rotation for captured pictures. Preview frames are turned upright
            // separately by nv21ToBitmap.
            parameters.setRotation(cameraConfigurationUtil.getOrientation());
            // NV21 is the layout that NV21ToBitmap decodes in the frame callback.
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPictureFormat(ImageFormat.JPEG);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
            // Focus mode is set after preview starts, in its own parameters round trip.
            startContinuousAutoFocus();
        }
    }

    /**
     * Switches to continuous picture focus. cancelAutoFocus clears any one-shot focus so
     * continuous focus can resume. An unsupported mode only produces a log line.
     */
    private void startContinuousAutoFocus() {
        if (mCamera == null) {
            return;
        }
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
     * Alternative setup: it takes the first non-square preview size, the first picture size no
     * wider than that, and the first FPS range, then sets rotation from a fixed table keyed on
     * screen rotation.
     */
    private void setCameraParams(Context context) {
        if (mCamera == null) {
            return;
        }
        Log.d(TAG, "setCameraParams: ");
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            // Example: if the list starts with 1920x1080, that size is used at once. mWidth and
            // mHeight keep the last size looked at, including any square ones skipped.
            for (int i = 0; i < previewSizes.size(); i++) {
                mWidth = previewSizes.get(i).width;
                mHeight = previewSizes.get(i).height;
                if (mWidth != mHeight) {
                    Log.e(TAG, "预览的各种分辨率 " + "width " + mWidth + "----" + "height " + mHeight);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    parameters.setPreviewSize(mWidth, mHeight);
                    break;
                }
            }
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            for (int i = 0; i < pictureSizes.size(); i++) {
                Camera.Size size = pictureSizes.get(i);
                if (size.width <= mWidth) {
                    parameters.setPictureSize(size.width, size.height);
                    Log.e(TAG, "摄像头支持的各种分辨率" + pictureSizes.get(i).width + "----" + pictureSizes.get(i).height);
                    break;
                }
            }
            // Only the first range in the list is applied, because of the break.
            List<int[]> list = parameters.getSupportedPreviewFpsRange();
            for (int[] range : list) {
                Log.e(TAG, "摄像头支持的FPS  " + range[0] + "----" + range[1]);
                parameters.setPreviewFpsRange(range[0], range[1]);
                break;
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int rotation = 0;
            switch (judgeScreenOrientation()) {
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
            }
            // Front cameras mirror, so their angle is negated. Back cameras subtract the display
            // rotation.
            int result;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (cameraInfo.orientation + rotation) % 360;
                result = (360 - result) % 360;
            } else {
                result = (cameraInfo.orientation - rotation + 360) % 360;
            }
            //result 90  180  270  0
            mCamera.setDisplayOrientation(result);
            parameters.setRotation(result);
            // The fixed table below replaces the computed value: ROTATION_0 gives 90, ROTATION_90
            // gives 0, and ROTATION_180 and ROTATION_270 both give 180.
            int screenRotation = judgeScreenOrientation();
            if (Surface.ROTATION_0 == screenRotation) {
                mCamera.setDisplayOrientation(90);
                parameters.setRotation(90);
            } else if (Surface.ROTATION_90 == screenRotation) {
                mCamera.setDisplayOrientation(0);
                parameters.setRotation(0);
            } else if (Surface.ROTATION_180 == screenRotation) {
                mCamera.setDisplayOrientation(180);
                parameters.setRotation(180);
            } else if (Surface.ROTATION_270 == screenRotation) {
                mCamera.setDisplayOrientation(180);
                parameters.setRotation(180);
            }
            // On pads both values end up 0, whatever the branches above chose.
            if (AndroidUtils.isPad(this)){
                mCamera.setDisplayOrientation(0);
                parameters.setRotation(0);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPictureFormat(ImageFormat.JPEG);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure is only printed, and preview may not be running afterwards.
            e.printStackTrace();
        }
    }

    /**
     * The preview callback is cleared before release so no frame arrives for a released camera.
     * The field is nulled, so a second call, as from onDestroy after surfaceDestroyed, does
     * nothing. The holder callback stays, so the camera opens again when the surface comes back.
     */
    private void releaseCamera() {
        Log.d(TAG, "releaseCamera: ");
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }

    }

    private int judgeScreenOrientation() {
        // Returns one of the Surface.ROTATION_* constants for the default display.
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    // 判断是否有权限
    private boolean checkPermission() {
        // Camera, read storage and write storage must all be granted. If any one is missing, the
        // page asks for all three.
        boolean camera = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        boolean read = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean write = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        return camera && read && write;
    }

    // 申请相机权限
    private void requestPermission() {
        // The request code 10000 is matched in onRequestPermissionsResult, and the results come
        // back in this order.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, does nothing. When all three
        // are granted, the camera is opened and configured here, because the surface already
        // exists and surfaceChanged may not run again.
        if (requestCode == 10000) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                    setCameraParams();
                } else {
                    showPermissionDialog();
                }
            }
        }
    }

    /**
     * Both buttons report to ScanModule and close the page. Confirm also opens the app settings
     * screen first.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.record_tip);
        builder.setMessage(R.string.scan_permission);
        builder.setPositiveButton(R.string.record_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AndroidUtils.goSetting(ScanActivity.this);
                ScanModule.pushBarCodeError();
                finish();
            }
        });
        builder.setNegativeButton(R.string.record_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanModule.pushScanPageClose();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Next file index for saveBitmapFile, kept in the range 0–9.
     */
    private volatile int mImageCount = 0;

    @Override
    public void onClick(View v) {
        // The ids are distinct, so at most one of these independent checks matches a given view.
        if (v.getId() == R.id.btn_close) {
            // The timeout is removed before finishing, so it cannot show the overlay on a closing
            // page.
            mHandler.removeCallbacks(mRunnable);
            ScanModule.pushScanPageClose();
            finish();
        }
        if (v.getId() == R.id.btn_flash) {
            // Toggles the torch. With no camera, openFlash returns early and isFlashOpen keeps its
            // value.
            openFlash(!isFlashOpen);
        }

        // Phone tabs: the selected one turns white at 16dip with the dot, and the other two turn
        // grey at 13dip with no drawable.
        if (v.getId() == R.id.btn_vin) {
            mOcrType = 1;
            mVinView.setTextColor(Color.WHITE);
            mVinView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            mVinView.setCompoundDrawables(null,null,null,mDrawable);

            mCarNoView.setTextColor(Color.parseColor("#888888"));
            mCarNoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            mCarNoView.setCompoundDrawables(null,null,null,null);

            mLicenseView.setTextColor(Color.parseColor("#888888"));
            mLicenseView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            mLicenseView.setCompoundDrawables(null,null,null,null);

            resetDescView();
        }
        if (v.getId() == R.id.btn_code) {
            mOcrType = 2;

            mVinView.setTextColor(Color.parseColor("#888888"));
            mVinView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            mVinView.setCompoundDrawables(null,null,null,null);

            mCarNoView.setTextColor(Color.WHITE);
            mCarNoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            mCarNoView.setCompoundDrawables(null,null,null,mDrawable);

            mLicenseView.setTextColor(Color.parseColor("#888888"));
            mLicenseView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            mLicenseView.setCompoundDrawables(null,null,null,null);

            resetDescView();
        }
        if (v.getId() == R.id.btn_license) {
            mOcrType = 4;

            mVinView.setTextColor(Color.parseColor("#888888"));
            mVinView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            mVinView.setCompoundDrawables(null,null,null,null);

            mCarNoView.setTextColor(Color.parseColor("#888888"));
            mCarNoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            mCarNoView.setCompoundDrawables(null,null,null,null);

            mLicenseView.setTextColor(Color.WHITE);
            mLicenseView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            mLicenseView.setCompoundDrawables(null,null,null,mDrawable);

            resetDescView();
        }

        if (v.getId() == R.id.btn_select) {
            ScanModule.pushSelectCar();
        }

        // Resume: hides the overlay and re-enables frames. The timeout is armed again by the next
        // accepted frame.
        if (v.getId() == R.id.layout_invoke) {
            mLayoutInvoke.setVisibility(View.GONE);
            mIsStopScan = false;
            mIsTimer =true;
        }
        // Pad options: the selection is shown only by which background image is visible.
        if (v.getId() == R.id.layout_select_vin) {
            mOcrType = 1;
            mBgVin.setVisibility(View.VISIBLE);
            mBgPlate.setVisibility(View.INVISIBLE);
            mBgLicense.setVisibility(View.INVISIBLE);
            resetDescView();
        }
        if (v.getId() == R.id.layout_select_plate) {
            mOcrType = 2;
            mBgVin.setVisibility(View.INVISIBLE);
            mBgPlate.setVisibility(View.VISIBLE);
            mBgLicense.setVisibility(View.INVISIBLE);
            resetDescView();
        }
        if (v.getId() == R.id.layout_select_license) {
            mOcrType = 4;
            mBgVin.setVisibility(View.INVISIBLE);
            mBgPlate.setVisibility(View.INVISIBLE);
            mBgLicense.setVisibility(View.VISIBLE);
            resetDescView();
        }

    }

    @Override
    public void onBackPressed() {
        // Reports the close before the default handling finishes the activity.
        ScanModule.pushScanPageClose();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Camera release runs before unregistering and timer removal. A repeat call after
        // surfaceDestroyed does nothing. The holder callback is removed so later surface events
        // no longer open the camera.
        releaseCamera();
        if (mHolder != null) {
            mHolder.removeCallback(this);
            mHolder = null;
        }
        // Stops the worker from taking new crops. Crops already queued still run.
        executor.shutdown();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    private class NotificationGetDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_FINISH is in the filter, and it closes this page.
            if (Constant.ACTION_FINISH.equals(intent.getAction())) {
                finish();
            }
        }
    }

    /**
     * Torch state requested last through openFlash. Each tap on the flash button sends the
     * opposite value.
     */
    private boolean isFlashOpen = false;

    private void openFlash(boolean isOpen) {
        if (mCamera == null) {
            return;
        }
        if (isOpen) {
            isFlashOpen = true;
            doSetTorch(mCamera, true);
        } else {
            isFlashOpen = false;
            doSetTorch(mCamera, false);
        }
    }

    /**
     * On, it prefers torch and falls back to flash-on. Off, it uses flash-off. If no mode matches,
     * the parameters are written back without a flash change.
     */
    private void doSetTorch(Camera camera, boolean newSetting) {
        Camera.Parameters parameters = camera.getParameters();
        String flashMode;
        if (newSetting) {
            flashMode = findSettableValue(parameters.getSupportedFlashModes(),
                    Camera.Parameters.FLASH_MODE_TORCH,
                    Camera.Parameters.FLASH_MODE_ON);
        } else {
            flashMode = findSettableValue(parameters.getSupportedFlashModes(),
                    Camera.Parameters.FLASH_MODE_OFF);
        }
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
    }

    /**
     * Returns the first desired value, in argument order, that the camera supports. It returns
     * null when the supported list is null or nothing matches. Example: supported [off, on] with
     * desired torch then on gives on.
     */
    private static String findSettableValue(Collection<String> supportedValues,
                                            String ... desiredValues) {
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        return result;
    }
}
