/*
 * Starts camera scanning from Weex and relays scan results back to JavaScript. scan() picks a code
 * scanner or a document scanner by ocrType and stores its callback and type in static fields. The
 * scan activities report back through the static push methods, not through this instance. Each
 * push sends a JSONObject with a code: 0 result, 1 failure, 2 page closed, 3 manual serial entry,
 * 4 bind device, 5 select car. pushImagePath and pushSelectCar keep the callback alive for more
 * messages, the others use invoke, and onActivityDestroy clears the callback so that later pushes
 * do nothing.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.bean.ImagePath;
import com.ixteto.cloud.maxifix.plugin.bean.OcrType;
import com.ixteto.cloud.maxifix.plugin.ui.scan.ScanActivity;
import com.ixteto.cloud.maxifix.plugin.ui.scan.ScanCodeActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class ScanModule extends WXModule {

    private static final String TAG = "ixteto-plugin";
    /**
     * Static so the scan activities can reach it; holds the callback of the most recent scan call,
     * replacing any earlier one.
     */
    private static JSCallback mStartScanCallBack;
    private static ScanModule mScanModule;
    /**
     * The ocrType of the latest scan, echoed by every push except pushImagePath, which reports the
     * type carried in the ImagePath.
     */
    private static int sOcrType;

    @JSMethod(uiThread = true)
    public void scan(JSONObject params, JSCallback callback) {
        // getIntValue yields 0 for a missing key, so an absent ocrType, type, isSelectCar or
        // isBindDevice defaults to 0.
        int ocrType = params.getIntValue("ocrType");
        int type = params.getIntValue("type");
        String title = params.getString("title");
        String plateNoTitle = params.getString("plateNoTitle");
        String licenseTitle = params.getString("licenseTitle");
        int isSelectCar = params.getIntValue("isSelectCar");
        int isBindDevice = params.getIntValue("isBindDevice");
        Log.d(TAG, "params: " + params.toJSONString());
        // With no camera, a toast is shown and the callback gets code 1 at once; static state from
        // any earlier scan is left as it was.
        if(Camera.getNumberOfCameras() <= 0) {
            Toast.makeText(mWXSDKInstance.getContext(), R.string.camera_init_error, Toast.LENGTH_SHORT).show();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ocrType", ocrType);
            jsonObject.put("code", 1);
            Log.d(TAG, "pushImagePath: " + jsonObject.toJSONString());
            callback.invoke(jsonObject);
            return;
        }
        // Stored before launching so pushes from the new activity use this call's type and
        // callback.
        sOcrType = ocrType;
        mScanModule = this;
        mStartScanCallBack = callback;
        if (mWXSDKInstance.getContext() != null) {
            try {
                // OCR types 5 and 6 use the code scanner
                if (ocrType == OcrType.TYPE_BAR_CODE || ocrType == OcrType.TYPE_QR_CODE) {
                    // Only the code scanner takes isBindDevice and needs an Activity; the titles
                    // and the type and isSelectCar values go to ScanActivity instead.
                    ScanCodeActivity.launch((Activity) mWXSDKInstance.getContext(), ocrType, isBindDevice);
                } else {
                    ScanActivity.launch(mWXSDKInstance.getContext(), ocrType, type, isSelectCar, title, plateNoTitle, licenseTitle);
                }
            } catch (Exception e) {
                // A launch failure is only logged; the stored callback gets no reply from here.
                Log.d(TAG, "scan: " + e.toString());
            }
        }
    }

    @JSMethod()
    public void log(String message) {
        Log.d(TAG, "log: " + message);
    }

    @JSMethod(uiThread = true)
    public void dismiss() {
        // Sends the finish broadcast only from an Activity context, for receivers of
        // Constant.ACTION_FINISH to act on.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            LogUtil.d("scan module", "dismiss");
            Intent intent = new Intent();
            intent.setAction(Constant.ACTION_FINISH);
            mWXSDKInstance.getContext().sendBroadcast(intent);
        }
    }

    public static void pushImagePath(ImagePath path) {
        if (mStartScanCallBack != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ocrType", path.ocrType);
            jsonObject.put("result", path.path);
            jsonObject.put("code", 0);
            Log.d(TAG, "pushImagePath: " + path.ocrType);
            // invokeAndKeepAlive leaves the callback usable, so several images can be pushed for
            // one scan call.
            mStartScanCallBack.invokeAndKeepAlive(jsonObject);
        }
    }

    public static void pushBarCodeResult(String result) {
        if (mStartScanCallBack != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ocrType", sOcrType);
            jsonObject.put("result", result);
            jsonObject.put("code", 0);
            jsonObject.put("msg", "扫码成功");
            Log.d(TAG, "pushBarCodeResult: " + jsonObject.toJSONString());
            // invoke, unlike invokeAndKeepAlive, is meant as the final reply on this callback.
            mStartScanCallBack.invoke(jsonObject);
        }
    }

    public static void pushBarCodeError() {
        if (mStartScanCallBack != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ocrType", sOcrType);
            jsonObject.put("code", 1);
            jsonObject.put("msg", "扫码失败");
            Log.d(TAG, "pushBarCodeError: " + jsonObject.toJSONString());
            mStartScanCallBack.invoke(jsonObject);
        }
    }

    public static void pushScanPageClose() {
        if (mStartScanCallBack != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ocrType", sOcrType);
            jsonObject.put("code", 2);
            jsonObject.put("msg", "关闭扫码页面");
            Log.d(TAG, "pushScanPageClose: " + jsonObject.toJSONString());
            mStartScanCallBack.invoke(jsonObject);
        }
    }

    public static void pushInputSequence() {
        if (mStartScanCallBack != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ocrType", sOcrType);
            jsonObject.put("code", 3);
            jsonObject.put("msg", "手动输入序列号");
            Log.d(TAG, "pushInputSequence: " + jsonObject.toJSONString());
            mStartScanCallBack.invoke(jsonObject);
        }
    }

    public static void pushBindDevice() {
        if (mStartScanCallBack != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ocrType", sOcrType);
            jsonObject.put("code", 4);
            jsonObject.put("msg", "pushBindDevice");
            Log.d(TAG, "pushInputSequence: " + jsonObject.toJSONString());
            mStartScanCallBack.invoke(jsonObject);
        }
    }

    public static void pushSelectCar() {
        if (mStartScanCallBack != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ocrType", sOcrType);
            jsonObject.put("code", 5);
            jsonObject.put("msg", "选择车辆");
            Log.d(TAG, "pushSelectCar: " + jsonObject.toJSONString());
            // Kept alive so later pushes can still reach the same callback after a car is chosen.
            mStartScanCallBack.invokeAndKeepAlive(jsonObject);
        }
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        // Points the static reference back at this instance when the activity is created.
        mScanModule = this;
    }

    @Override
    public void onActivityDestroy() {
        // Cleared before super so every push method afterwards finds null and sends nothing.
        mStartScanCallBack = null;
        mScanModule = null;
        super.onActivityDestroy();
    }
}
