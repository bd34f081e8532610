package io.cloud.plugmodule.cameradata;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteto.cloud.maxifix.plugin.R;

import io.cloud.plugmodule.PlugModule;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera page opened by PlugModule.getCameraFrameData / getCameraFrameDataNoButton. About once a
 * second a preview frame is turned into a JPEG, Base64 encoded and sent to JS as the global event
 * "getCameraFrameData" {data, type}. Car data sent by PlugModule.notificationAppCarData is shown on
 * the page. The two buttons end the page with result 101 or 102; back ends it cancelled.
 */
public class NativePageActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {
    private static final String TAG = "NativePageActivity";
    private static final String ACTION_CAR_DATA = "io.cloud.plugmode.cardata";
    /**
     * The callers leave the tag open, so it is the name of the method that opens this page.
     */
    private static final String FRAME_EVENT = "getCameraFrameData";
    private static final long FRAME_INTERVAL = 1000;
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    private SurfaceHolder mHolder;
    private TextView mCarDataView;
    private Camera mCamera;
    private int mFrameWidth;
    private int mFrameHeight;
    private String mType;
    /**
     * Made on the frame thread at the first frame. It needs RenderScript.
     */
    private NV21ToBitmap mToBitmap;
    private long mLastFrameMills = System.currentTimeMillis();
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private CarDataReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_native_page);
        // NV21ToBitmap turns frames 90° on phones, so phones show the page upright in portrait.
        if (NV21ToBitmap.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mType = getIntent().getStringExtra("type");

        mCarDataView = findViewById(R.id.tv_car_data);
        findViewById(R.id.btn_plug_first).setOnClickListener(this);
        findViewById(R.id.btn_plug_second).setOnClickListener(this);
        if (getIntent().getBooleanExtra("hide", false)) {
            findViewById(R.id.layout_plug_buttons).setVisibility(View.GONE);
        }

        mHolder = ((SurfaceView) findViewById(R.id.plug_preview)).getHolder();
        mHolder.addCallback(this);

        mReceiver = new CarDataReceiver();
        registerReceiver(mReceiver, new IntentFilter(ACTION_CAR_DATA));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_plug_first) {
            setResult(101);
            finish();
        } else if (v.getId() == R.id.btn_plug_second) {
            setResult(102);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // Without the camera the page has nothing to send; JS gets myEvent {}.
                Toast.makeText(this, R.string.camera_init_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Opens the back camera at the largest preview size no wider than 1280 and starts the preview
     * with this page as its frame callback.
     */
    private void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = null;
            for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
                if (s.width <= 1280 && (size == null || s.width * s.height > size.width * size.height)) {
                    size = s;
                }
            }
            if (size == null) {
                size = parameters.getPreviewSize();
            }
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);
            mFrameWidth = size.width;
            mFrameHeight = size.height;
            mCamera.setDisplayOrientation(NV21ToBitmap.isPad(this) ? 0 : 90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            // Camera.open throws when the camera is missing or held by another app.
            Log.e(TAG, "startCamera " + e);
            releaseCamera();
            Toast.makeText(this, R.string.camera_init_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Takes one frame a second at most; conversion and encoding run on one worker thread, in
     * order. A frame that can't be converted is dropped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        if (now - mLastFrameMills < FRAME_INTERVAL) {
            return;
        }
        mLastFrameMills = now;
        final int width = mFrameWidth;
        final int height = mFrameHeight;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mToBitmap == null) {
                        mToBitmap = new NV21ToBitmap(NativePageActivity.this);
                    }
                    sendFrame(mToBitmap.nv21ToBitmap(data, width, height));
                } catch (Exception e) {
                    Log.e(TAG, "frame not converted " + e);
                }
            }
        });
    }

    /**
     * Encodes the frame as JPEG, then Base64 (one line), and hands it to JS with the page's type.
     * The bitmap is recycled.
     */
    private void sendFrame(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        Map<String, Object> params = new HashMap<>();
        params.put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        params.put("type", mType);
        PlugModule.callBack(FRAME_EVENT, params);
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        unregisterReceiver(mReceiver);
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Shows the car data text that JS sends through PlugModule.notificationAppCarData.
     */
    private class CarDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCarDataView.setText(intent.getStringExtra("data"));
            mCarDataView.setVisibility(View.VISIBLE);
        }
    }
}
