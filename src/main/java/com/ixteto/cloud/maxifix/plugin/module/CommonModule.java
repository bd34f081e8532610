/*
 * Exposes device features to Weex JavaScript pages: Wi-Fi configuration, speech input, location,
 * device identity and navigation between screens. Each @JSMethod that takes a JSCallback replies
 * with a fastjson JSONObject. Speech and location keep their callbacks in fields because the reply
 * may come later, after a runtime permission request. That permission result arrives in
 * onRequestPermissionsResult, which resumes the matching action by request code. The location
 * listener removes itself after the first fix, and onActivityDestroy removes it as well and drops
 * the LocationManager.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.common.utils.SystemUtil;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.RequestCode;
import com.ixteto.cloud.maxifix.plugin.listener.IBTEConfigureListener;
import com.ixteto.cloud.maxifix.plugin.utils.ConfigureBTEWifi;
import com.ixteto.cloud.maxifix.plugin.utils.DeviceUtil;
import com.ixteto.cloud.maxifix.plugin.utils.RSAUtil;
import com.ixteto.cloud.module.speech.SpeechDialog;
import com.ixteto.cloud.module.speech.SpeechPlugin;
import com.ixteto.cloud.module.speech.listener.OnResultListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommonModule extends WXModule {

    public static final String TAG = "ixteto-plugin";

    /**
     * Kept so showPermissionDialog can tell whether a prompt is already on screen.
     */
    private AlertDialog mAlertDialog;
    /**
     * Fetched lazily in getLocation and set back to null in onActivityDestroy, so the next
     * getLocation fetches it again.
     */
    private LocationManager mLocationManager;
    /**
     * Set by startSpeechRecognizer and read when recognition returns, possibly after a permission
     * round trip.
     */
    private JSCallback mSpeechCallBack;
    /**
     * Set by getLocation; each call replaces the previous one, so only the latest caller gets the
     * next fix.
     */
    private JSCallback mLocationCallBack;

    /**
     * Registered for GPS updates by getLocation or by onRequestPermissionsResult.
     */
    private LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Replies through invoke only for a non-null location; a null location sends nothing
            // but still stops updates below.
            if(mLocationCallBack != null) {
                if(location != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("lat", location.getLatitude());
                    jsonObject.put("lng", location.getLongitude());
                    mLocationCallBack.invoke(jsonObject);
                    LogUtil.d("location " + jsonObject.toJSONString());
                }
            }
            // Unregisters after the first delivered location, so each request yields one fix
            // instead of continuing updates.
            if(mLocationManager != null) {
                mLocationManager.removeUpdates(mListener);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @JSMethod
    public void start(JSONObject params, final JSCallback callback) {

    }

    private void doVerify(String authToken, JSCallback callback){

    }

    @JSMethod()
    public void configureWifiToTBE(final JSONObject params, final JSCallback callback) {
        Log.d(TAG, "configureWifiToTBE: " + params.getString("ssid"));
        final String ssid = params.getString("ssid");
        final String psk = params.getString("psk");
        // flags falls back to WPA-PSK when absent or empty; ssid and psk pass through unchanged,
        // null included.
        String flags = params.getString("flags");
        if (TextUtils.isEmpty(flags)) {
            flags = "WPA-PSK";
        }
        // Declared final so the listener below can unregister this same instance.
        final ConfigureBTEWifi configure = new ConfigureBTEWifi(mWXSDKInstance.getContext());
        configure.setSSID(ssid);
        configure.setPsk(psk);
        configure.setFlags(flags);
        configure.setListener(new IBTEConfigureListener() {
            @Override
            public void onConfigureListener(int code, String msg) {
                // Unregisters before replying, then sends the code and message exactly as
                // ConfigureBTEWifi reported them.
                configure.unregister();
                JSONObject object = new JSONObject();
                object.put("code", code);
                object.put("msg", msg);
                LogUtil.d("configureWifiToTBE: " + object.toJSONString());
                callback.invoke(object);
            }
        });
        // The reply comes only through the listener; this method itself returns without one.
        configure.startConfigure();
    }

    /**
     * 开启语音识别
     * */
    @JSMethod()
    public void startSpeechRecognizer(JSONObject params, JSCallback callback) {
        LogUtil.d("startSpeech " + params.toJSONString());
        // Stored before the permission check so the reply can still be sent once startSpeech runs
        // from onRequestPermissionsResult.
        mSpeechCallBack = callback;
        if (checkPermission()) {
            startSpeech();
        } else {
            // The context is cast to Activity, so this path needs the Weex instance to live in
            // one. Speech then waits for onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, RequestCode.REQUEST_COMMON_SPEECH_PERMISSION);
        }
    }

    private void startSpeech() {
        // Both branches show a SpeechDialog whose listener forwards only non-empty text, trimmed,
        // as {result}. An empty result or a null callback sends nothing.
        if (SpeechPlugin.getInstance().getEnv().contains("us")) {
            SpeechDialog dialog = new SpeechDialog(mWXSDKInstance.getContext());
            dialog.setListener(new OnResultListener() {
                @Override
                public void onResult(String text) {
                    if(mSpeechCallBack != null) {
                        if (!TextUtils.isEmpty(text)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("result", text.trim());
                            LogUtil.d("Xunfei Speech " + jsonObject.toJSONString());
                            mSpeechCallBack.invoke(jsonObject);
                        }
                    }
                }
            });
            dialog.show();
        } else {
            SpeechDialog dialog = new SpeechDialog(mWXSDKInstance.getContext());
            dialog.setListener(new OnResultListener() {
                @Override
                public void onResult(String text) {
                    if(mSpeechCallBack != null) {
                        if (!TextUtils.isEmpty(text)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("result", text.trim());
                            LogUtil.d("Xunfei Speech " + jsonObject.toJSONString());
                            mSpeechCallBack.invoke(jsonObject);
                        }
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs the base handler first, then checks each of the two request codes this module
        // issues, independently of each other.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted, so nothing happens. Otherwise
        // the audio permission is rechecked directly rather than read from grantResults, and a
        // denial shows the settings prompt.
        if (requestCode == RequestCode.REQUEST_COMMON_SPEECH_PERMISSION && grantResults.length > 0) {
            if (checkPermission()) {
                startSpeech();
            } else {
                showPermissionDialog(mWXSDKInstance.getContext());
            }
        }
        // Both location permissions must be held for updates to start; otherwise nothing happens
        // here.
        if (requestCode == RequestCode.REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && SystemUtil.checkPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                && SystemUtil.checkPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // mLocationManager was set by the getLocation call that issued this request.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, mListener);
        }
    }

    private void showPermissionDialog(Context context) {
        // Prevents a second prompt from stacking when denials repeat while one is still open.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.module_common_tip);
        builder.setMessage(R.string.module_common_audio_permission);
        builder.setPositiveButton(R.string.module_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens settings through AndroidUtils.goSetting so the user can grant audio
                // permission there; the prompt has no negative button.
                AndroidUtils.goSetting(mWXSDKInstance.getContext());
            }
        });
        mAlertDialog = builder.show();
    }

    private boolean checkPermission() {
        // Only RECORD_AUDIO is checked, and SystemUtil's answer is returned as is.
        if (SystemUtil.checkPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        return false;
    }

    /**
     * 跳转到首页
     */
    @JSMethod(uiThread = true)
    public void goHome() {
        // Starts a fixed launcher activity in another package by explicit component. NEW_TASK lets
        // a context that is not an Activity start it, and TASK_ON_HOME places that task above the
        // home screen, so Back from it returns home.
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.Ixteto.maxi", "com.Ixteto.maxi.manage.MaxiDasProjectActivity");
        intent.setComponent(cn);
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * 返回上一页
     */
    @JSMethod(uiThread = true)
    public void goBack() {
        ((Activity) mWXSDKInstance.getContext()).onBackPressed();
    }

    /**
     * 关闭当前页面
     */
    @JSMethod(uiThread = true)
    public void finish() {
        ((Activity) mWXSDKInstance.getContext()).finish();
    }


    /**
     * 检查权限并获取最新的location
     */
    @JSMethod(uiThread = true)
    public void getLocation(JSCallback callback) {
        this.mLocationCallBack = callback;
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) mWXSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if (SystemUtil.checkPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                && SystemUtil.checkPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // GPS only, with updates at least 2000 ms and 0 m apart; mListener stops them after
            // the first fix.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, mListener);
        } else {
            // Updates are not started here. The result arrives in onRequestPermissionsResult with
            // request code REQUEST_LOCATION_PERMISSION, which starts them on a grant.
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, RequestCode.REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * 获取设备信息
     */
    @JSMethod(uiThread = true)
    public void getDeviceInfo(JSONObject params, JSCallback callback) {
        // fastjson's getString yields null for a missing key, which TextUtils.isEmpty treats like
        // an empty one. In that case the reply carries only password and serialNo.
        String validKey = params.getString("validKey");
        LogUtil.d("validKey: " + validKey);
        // Every path below invokes the callback once, always with password and serialNo.
        if(!TextUtils.isEmpty(validKey)) {
            // The key is transformed by DeviceUtil.getEncrypt, encrypted by RSAUtil with
            // DeviceUtil.getPublicKey, and then URL-encoded as UTF-8.
            String validKey2 = DeviceUtil.getEncrypt(validKey);
            String publicKey = DeviceUtil.getPublicKey();
            validKey2 = RSAUtil.encryptByPublicKey(validKey2, publicKey);
            try {
                validKey2 = URLEncoder.encode(validKey2, "UTF-8");
                JSONObject object = new JSONObject();
                object.put("encrypt", validKey2);
                object.put("password", DeviceUtil.getPassword());
                object.put("serialNo", DeviceUtil.getSN());
                callback.invoke(object);
                LogUtil.d("login: " + object.getString("serialNo"));
            } catch (UnsupportedEncodingException e) {
                JSONObject object = new JSONObject();
                object.put("encrypt", "");
                object.put("password", DeviceUtil.getPassword());
                object.put("serialNo", DeviceUtil.getSN());
                callback.invoke(object);
            }
        } else {
            JSONObject object = new JSONObject();
            object.put("password", DeviceUtil.getPassword());
            object.put("serialNo", DeviceUtil.getSN());
            callback.invoke(object);
        }
    }


    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // No code here reassigns mListener, so the check turns on the manager. Removing updates
        // stops the manager from holding the listener once the page is gone.
        if(mLocationManager != null && mListener != null) {
            mLocationManager.removeUpdates(mListener);
            mLocationManager = null;
        }
    }
}
