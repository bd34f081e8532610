/*
 * Switches the device torch on and off through one lazily created instance. init must run first,
 * because open reads the context it stores and, on API 23 and up, close uses the CameraManager it
 * stores. On API 23 and up, open lights each back-facing camera that reports a flash and records
 * its id for close. Below that, open opens the legacy Camera, sets torch mode and starts preview,
 * and close stops and releases it. The status flag turns repeated open or close calls into no-ops.
 */
package com.zenranix.common.flash;

import android.app.Application;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlashLightManager {

    private static final String TAG = "FlashLightManager";
    private static FlashLightManager sInstance;
    private Context context;

    private Camera mCamera = null;
    private CameraManager manager;
    /**
     * Set true once open finishes, even when no torch was found or an exception was caught on the
     * API 23 path. Until close runs, a later open returns at once.
     */
    private boolean status = false;
    /**
     * Ids that open switched on, so close turns off exactly those.
     */
    private final List<String> torchIds = new ArrayList<>();


    /**
     * Not synchronized; the instance is made on the first call.
     */
    public static FlashLightManager getInstance(){
        if (sInstance == null){
            sInstance = new FlashLightManager();
        }
        return sInstance;
    }


    public void init(Application application){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            manager = (CameraManager)application.getSystemService(Context.CAMERA_SERVICE);
        }
        this.context = application;
    }
    /**
     * 打开闪光灯
     */
    public void open(){
        if (status){
            return;
        }
        Log.i(TAG, "open:sdk："+ Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager manager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
                String[] ids = manager.getCameraIdList();
                for (String id : ids) {
                    CameraCharacteristics c = manager.getCameraCharacteristics(id);
                    // Both characteristics may be null, so each is checked before it is unboxed.
                    Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                    if (flashAvailable != null && flashAvailable
                            && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK){
                        manager.setTorchMode(id, true);
                        torchIds.add(id);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // Legacy path, taken only when the system feature list reports camera flash. The
            // camera stays open in torch mode with preview running until close releases it.
            FeatureInfo[] features = this.context.getPackageManager().getSystemAvailableFeatures();
            for (FeatureInfo info : features){
                if (PackageManager.FEATURE_CAMERA_FLASH.equals(info.name)){
                    // Reuses an open camera so a second matching feature entry does not open it
                    // again.
                    if (mCamera == null){
                        mCamera = Camera.open();
                    }
                    // An exception from Camera.open or the parameter calls is not caught here, so
                    // status stays false.
                    Camera.Parameters parameters = mCamera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                    mCamera.startPreview();
                }
            }
        }
        status = true;
    }


    public void close(){
        if (!status){
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Switches off each camera id that open switched on.
                for (String id : torchIds) {
                    manager.setTorchMode(id, false);
                }
                torchIds.clear();
            }catch (CameraAccessException ex){
                ex.printStackTrace();
            }
        }else {
            if (mCamera != null){
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
        status = false;
    }

    /**
     * Chooses close or open from status alone.
     */
    public void converse(){

        if (status){
            close();
        }else {
            open();
        }
    }

}
