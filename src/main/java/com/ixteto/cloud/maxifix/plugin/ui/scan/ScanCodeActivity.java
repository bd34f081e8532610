/*
 * Scans one bar or QR code from the camera preview with ZXing. The SurfaceHolder callbacks open,
 * configure and release the camera. Each preview frame goes through decodeFrame, which hands at
 * most one frame at a time to a single worker thread. A decoded text is posted back to the main
 * thread, where onCode reports it through ScanModule once and finishes. Permission handling, the
 * buttons, back and the finish broadcast each report their own ScanModule event before closing.
 */
package com.ixteto.cloud.maxifix.plugin.ui.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.common.utils.TranslucentStatusCompat;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.module.ScanModule;
import com.ixteto.cloud.maxifix.plugin.utils.CameraConfigurationUtil;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bar code (ocrType 5) and QR code (ocrType 6) page. Preview frames are decoded one at a time on a
 * worker thread; the first code found is pushed to JS and the page closes. Close and back report
 * code 2, the manual-serial button code 3 and the bind-device button (shown when isBindDevice is
 * 1) code 4. The finish broadcast closes the page like ScanActivity.
 */
public class ScanCodeActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback {
    /**
     * Log tag for camera errors.
     */
    private static final String TAG = "ixteto-plugin";

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private CameraConfigurationUtil cameraConfigurationUtil;
    /**
     * Preview size and rotation are set in startPreview. A width of 0 means no preview is
     * configured yet, and decodeFrame drops frames until then.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mRotation;
    /**
     * Only the single executor thread decodes with this reader, so it is never used by two frames
     * at once.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created on the main thread; it carries a decoded result back there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set while a frame is being decoded, so frames arriving meanwhile are dropped.
     */
    private volatile boolean isDecoding;
    /**
     * Only read and written on the main thread. It keeps a second decoded code from being
     * reported.
     */
    private boolean isDone;
    private NotificationGetDataReceiver mReceiver;

    /**
     * Starts the page. It does not wait for a result; outcomes go through ScanModule.
     */
    public static void launch(Activity activity, int ocrType, int isBindDevice) {
        Intent intent = new Intent(activity, ScanCodeActivity.class);
        intent.putExtra("ocrType", ocrType);
        intent.putExtra("isBindDevice", isBindDevice);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity_code);
        int ocrType = getIntent().getIntExtra("ocrType", 5);
        int isBindDevice = getIntent().getIntExtra("isBindDevice", 0);

        TranslucentStatusCompat.requestTranslucentStatus(this);
        if (AndroidUtils.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> formats;
        // ocrType 6 restricts the reader to QR codes; any other value, including the default 5,
        // allows only the listed one-dimensional formats.
        if (ocrType == 6) {
            formats = Arrays.asList(BarcodeFormat.QR_CODE);
        } else {
            formats = Arrays.asList(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                    BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                    BarcodeFormat.ITF, BarcodeFormat.CODABAR);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        mReader.setHints(hints);

        TextView descView = findViewById(R.id.tv_desc);
        descView.setText(ocrType == 6 ? R.string.scan_qr_code_desc : R.string.scan_bar_code_desc);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_input_sequence).setOnClickListener(this);
        View bindView = findViewById(R.id.btn_bind_device);
        bindView.setOnClickListener(this);
        bindView.setVisibility(isBindDevice == 1 ? View.VISIBLE : View.GONE);

        cameraConfigurationUtil = new CameraConfigurationUtil(this);
        SurfaceView surfaceView = findViewById(R.id.scan_code_preview);
        mHolder = surfaceView.getHolder();
        // The camera lifecycle follows the surface: created opens the camera, changed configures
        // and starts the preview, and destroyed releases it.
        mHolder.addCallback(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.ACTION_FINISH);
        mReceiver = new NotificationGetDataReceiver();
        // Unregistered in onDestroy.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without permission no camera is opened. The later surfaceChanged then finds mCamera
            // null and does nothing, and onRequestPermissionsResult opens the camera and starts
            // the preview once granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 10000);
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mHolder);
            // Frames arrive on the main thread, because the camera was opened there.
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    decodeFrame(data);
                }
            });
        } catch (Exception e) {
            // Any failure opening the camera or attaching the display reports an error to JS and
            // closes the page.
            Log.d(TAG, "openCamera: " + e);
            Toast.makeText(this, R.string.camera_init_error, Toast.LENGTH_SHORT).show();
            ScanModule.pushBarCodeError();
            finish();
        }
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        // The configuration util chooses the preview parameters. The actual preview size is then
        // read back from the camera, so decoding uses the size the frames really have.
        cameraConfigurationUtil.initFromCameraParameters(mCamera);
        cameraConfigurationUtil.setDesiredCameraParameters(mCamera);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        mRotation = cameraConfigurationUtil.getOrientation();
        mCamera.startPreview();
    }

    private void decodeFrame(final byte[] data) {
        // Frames are dropped while a decode runs, after a code was found, or before the preview
        // size is known.
        if (isDecoding || isDone || mPreviewWidth == 0) {
            return;
        }
        isDecoding = true;
        // The size and rotation are copied now, so the worker decodes this frame with the values
        // it was captured under, even if startPreview runs again.
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        final int rotation = mRotation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height, rotation);
                if (text != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCode(text);
                        }
                    });
                }
                // Cleared only after the result is posted, so the next frame cannot start before
                // this one is done.
                isDecoding = false;
            }
        });
    }

    /**
     * Reads a code from the frame's luminance, turned upright as the user sees it (a bar code
     * lying across the screen lies along the camera's short side). Returns null when none is found.
     */
    private String decode(byte[] nv21, int width, int height, int rotation) {
        byte[] luminance = nv21;
        int w = width;
        int h = height;
        // Only the first width*height bytes, the Y plane of NV21, are needed, so only they are
        // turned. Example: a 640x480 frame at 90 becomes a 480x640 luminance buffer. A source
        // pixel (x, y) lands at column height-1-y and row x; at 270 it lands at column y and row
        // width-1-x. At 0 or 180 the frame is read unturned.
        if (rotation == 90 || rotation == 270) {
            luminance = new byte[width * height];
            w = height;
            h = width;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (rotation == 90) {
                        luminance[x * w + (height - 1 - y)] = nv21[y * width + x];
                    } else {
                        luminance[(width - 1 - x) * w + y] = nv21[y * width + x];
                    }
                }
            }
        }
        // The crop covers the whole buffer and is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, w, h, 0, 0, w, h, false);
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every frame, found or not, so no state carries over to the
            // next one.
            mReader.reset();
        }
    }

    private void onCode(String text) {
        if (isDone || isFinishing()) {
            return;
        }
        // Set before pushing, so a second posted result that is already queued is ignored.
        isDone = true;
        ScanModule.pushBarCodeResult(text);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant arrays are empty when the request was interrupted, and then nothing happens.
        // Opening and starting here cover a surface that was already created while permission was
        // missing.
        if (requestCode == 10000 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
                startPreview();
            } else {
                showPermissionDialog();
            }
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.record_tip);
        builder.setMessage(R.string.scan_permission);
        builder.setPositiveButton(R.string.record_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opening the settings also ends the scan, reported as an error.
                AndroidUtils.goSetting(ScanCodeActivity.this);
                ScanModule.pushBarCodeError();
                finish();
            }
        });
        builder.setNegativeButton(R.string.record_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining reports the same close event as the close button.
                ScanModule.pushScanPageClose();
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            ScanModule.pushScanPageClose();
            finish();
        } else if (v.getId() == R.id.btn_input_sequence) {
            ScanModule.pushInputSequence();
            finish();
        } else if (v.getId() == R.id.btn_bind_device) {
            ScanModule.pushBindDevice();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        ScanModule.pushScanPageClose();
        // super.onBackPressed finishes the page after the close event is pushed.
        super.onBackPressed();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview stops and the callback is cleared before release, so no frame is
            // delivered to a released camera. Nulling the field makes a second call from onDestroy
            // do nothing.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // shutdown lets a decode already running finish but takes no new frames. Any result it
        // posts is dropped by the next line or by the isFinishing check in onCode.
        executor.shutdown();
        // Drops a posted onCode, so no result is pushed after the page is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class NotificationGetDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any activity registered for this action is closed by the same broadcast.
            if (Constant.ACTION_FINISH.equals(intent.getAction())) {
                finish();
            }
        }
    }
}
