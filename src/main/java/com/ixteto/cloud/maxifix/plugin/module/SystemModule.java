/*
 * Exposes Android system features to Weex pages: notification state, package, build and channel
 * info, picking a video or photo, capturing a photo, listing and joining Wi-Fi networks, and
 * in-app picture taking. Most flows are split in two: a JS method stores its JSCallback in a
 * field, starts an activity or permission request, and the answer comes back later through
 * onActivityResult or onRequestPermissionsResult, matched by request code. connectWifi registers
 * mReceiver, which compares the connected SSID with mSsid, reports through mConnectWifiCallback
 * and then unregisters. takePicture keeps a static callback so the static push methods can send
 * picture results without a module instance.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.common.listener.IConnectListener;
import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.common.utils.SystemUtil;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.CarPhoto;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.bean.RequestCode;
import com.ixteto.cloud.maxifix.plugin.eventbus.BusEvent;
import com.ixteto.cloud.maxifix.plugin.eventbus.EventType;
import com.ixteto.cloud.maxifix.plugin.ui.camera.TakePictureActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SystemModule extends WXModule {
    /**
     * Shared by both dialog helpers; each returns early while this dialog is showing, so only one
     * of the location prompts is on screen at a time.
     */
    private AlertDialog mAlertDialog;
    /**
     * Kept in a field because the list may be produced later, from onRequestPermissionsResult,
     * after the user grants location permission.
     */
    private JSCallback mWifiListCallBack;
    /**
     * Set by connectWifi and read by mReceiver when the connectivity broadcast arrives.
     */
    private JSCallback mConnectWifiCallback;
    /**
     * Each pick call overwrites its callback, so if a second pick starts before the first result
     * returns, only the latest caller is answered.
     */
    private JSCallback mChoosePhotoCallBack;
    private JSCallback mChooseVideoCallBack;
    /**
     * Target network for the pending connection; mReceiver compares it with the current SSID after
     * stripping quotes.
     */
    private String mSsid;
    /**
     * Output file for a camera capture; set by choosePhoto type 2 and read again when the capture
     * result arrives.
     */
    private File   mPhotoFile;

    /**
     * Invokes with 1 or 0 through invokeAndKeepAlive so the page can keep the callback; any
     * exception is swallowed, and then the callback never fires.
     */
    @JSMethod
    public void isNotificationEnable(JSCallback callback) {
        try {
            boolean notificationEnabled = AndroidUtils.isNotificationEnabled(mWXSDKInstance.getContext());
            callback.invokeAndKeepAlive(notificationEnabled ? 1 : 0);
        } catch (Exception e) {
        }
    }

    /**
     * Failures to open the settings screen are ignored, and the page gets no signal either way.
     */
    @JSMethod
    public void openNotificationSetting() {
        try {
            AndroidUtils.gotoSetting(mWXSDKInstance.getContext());
        } catch (Exception e) {
        }
    }

    @JSMethod
    public void getPackageName(JSCallback callback) {
        String packageName = mWXSDKInstance.getContext().getPackageName();
        callback.invoke(packageName);
    }

    /**
     * Defaults to the current time formatted to the minute as a 12-digit string, and uses the
     * "build" value from the assets config.json instead when that file exists and parses.
     */
    @JSMethod
    public void getBuildNo(JSCallback callback) {
        String buildNo = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        String configJson = AndroidUtils.getAssetString(mWXSDKInstance.getContext(), "config.json");
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject config = JSONObject.parseObject(configJson);
                // fastjson's getString returns null for an absent key, so a parseable config
                // without "build" replaces the timestamp with null.
                buildNo = config.getString("build");
            } catch (RuntimeException e) {
            }
        }
        callback.invoke(buildNo);
    }

    /**
     * Reads the value through SystemUtil.getMeta and wraps it as {"channel": value} before
     * invoking the callback.
     */
    @JSMethod
    public void getChannel(JSCallback callback) {
        String channel = SystemUtil.getMeta(mWXSDKInstance.getContext(), "UMENG_CHANNEL");
        JSONObject json = new JSONObject();
        json.put("channel", channel);
        callback.invoke(json);
        LogUtil.d("channel ",json.toJSONString());
    }

    /**
     * The picked video is reported in onActivityResult under REQUEST_VIDEO_PICK_CODE.
     */
    @JSMethod
    public void chooseVideo(JSONObject param,JSCallback callback){
        mChooseVideoCallBack = callback;
        //打开系统视频选择
        Intent it = new Intent(Intent.ACTION_PICK);
        it.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");  // 视频起始目录
        // Intent.setType clears any data URI set before it, so the picker receives only the MIME
        // filter.
        it.setType("video/*");                                                 // 选择的必须为视频文件
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(it, RequestCode.REQUEST_VIDEO_PICK_CODE);
    }

    /**
     * Type 1 opens the gallery picker and type 2 opens the camera. Any other type starts nothing,
     * so the stored callback is never answered.
     */
    @JSMethod
    public void choosePhoto(JSONObject param,JSCallback callback){
        mChoosePhotoCallBack = callback;
        LogUtil.d("choosePhoto", param.toJSONString());
        int type = param.getIntValue("type");
        if (type == 1) {
            // 打开系统图片选择
            Intent it = new Intent(Intent.ACTION_PICK);
            it.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "image/*");  // 视频起始目录
            it.setType("image/*");                                                 // 选择的必须为图片文件
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(it, RequestCode.REQUEST_PHOTO_PICK_CODE);
        }
        if (type == 2) {
            // The name comes from the current epoch milliseconds, e.g. 1700000000000.jpg, inside
            // the app-specific external pictures directory.
            mPhotoFile = new File(mWXSDKInstance.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mWXSDKInstance.getContext(), "com.ixteto.cloud.maxifix.plugin.dc.fileprovider", mPhotoFile);
            } else {
                uri = Uri.fromFile(mPhotoFile);
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, RequestCode.REQUEST_PHOTO_CAPTURE_CODE);
        }
    }

    /**
     * Dispatches on request code and handles only RESULT_OK, so a cancelled pick or capture never
     * invokes the stored callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode.REQUEST_VIDEO_PICK_CODE && resultCode == Activity.RESULT_OK){
            Uri uri = data.getData();
            JSONObject json = new JSONObject();
            //获取ContentResolver
            ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();
            //查询所选文件的信息
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            // Reads only the first row of the picked item. getColumnIndexOrThrow throws
            // IllegalArgumentException if the provider lacks any of these columns. A null or empty
            // cursor yields {"code":1}.
            if (null != cursor && cursor.moveToNext()) {
                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
                String mimeType= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
                long width = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH));
                long height = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT));
                cursor.close();
                json.put("code",0);
                json.put("title",fileName);
                json.put("mime",mimeType);
                json.put("path",filePath);
                json.put("uri","file://"+filePath);
                json.put("width",width);
                json.put("height",height);
                json.put("size",size);
            }else{
                json.put("code",1);
            }
            if (mChooseVideoCallBack!=null){
                LogUtil.d("photo: ",json.toJSONString());
                mChooseVideoCallBack.invoke(json);
            }
        }
        if (requestCode == RequestCode.REQUEST_PHOTO_CAPTURE_CODE && resultCode == Activity.RESULT_OK){
            // Rebuilds the FileProvider content URI for mPhotoFile and only logs it; no callback
            // is invoked for a capture here.
            Uri uri = FileProvider.getUriForFile(mWXSDKInstance.getContext(), "com.ixteto.cloud.maxifix.plugin.dc.fileprovider", mPhotoFile);
            LogUtil.d("capture photo: "+uri.toString());
        }
        // Uses the same query and result shape as the video branch, but answers through
        // mChoosePhotoCallBack.
        if (requestCode == RequestCode.REQUEST_PHOTO_PICK_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            JSONObject json = new JSONObject();
            //获取ContentResolver
            ContentResolver contentResolver = mWXSDKInstance.getContext().getContentResolver();
            //查询所选文件的信息
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (null != cursor && cursor.moveToNext()) {
                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));
                long width = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH));
                long height = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT));
                cursor.close();
                json.put("code", 0);
                json.put("title", fileName);
                json.put("mime", mimeType);
                json.put("path", filePath);
                json.put("uri", "file://" + filePath);
                json.put("width", width);
                json.put("height", height);
                json.put("size", size);
            } else {
                json.put("code", 1);
            }
            if (mChoosePhotoCallBack != null) {
                LogUtil.d("photo: ", json.toJSONString());
                mChoosePhotoCallBack.invoke(json);
            }
        }
    }

    /**
     * Answers {"isEnable": true|false} from SystemUtil.isWifiEnable.
     */
    @JSMethod
    public void isWifiEnable(JSCallback callback) {
        LogUtil.d("isWifiEnable: ");
        boolean wifiEnable = SystemUtil.isWifiEnable(mWXSDKInstance.getContext());
        JSONObject json = new JSONObject();
        json.put("isEnable", wifiEnable);
        callback.invoke(json);
    }

    /**
     * Order matters: location services must be on first, otherwise a dialog is shown and the call
     * returns without answering; the page must call again after enabling them. Next come
     * permissions: if both are granted, the scan runs now; otherwise the request result continues
     * in onRequestPermissionsResult using the stored callback.
     */
    @JSMethod
    public void getWifiList(JSCallback callback) {
        mWifiListCallBack = callback;
        if (!SystemUtil.isLocationEnable(mWXSDKInstance.getContext())) {
            showPermissionDialog(mWXSDKInstance.getContext());
            return;
        } else {
            // Location is now on, so any leftover prompt from an earlier call is closed.
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
        }
        if (checkPermission()) {
            getWifiList();
        } else {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            },RequestCode.REQUEST_PERMISSION);

        }
    }

    /**
     * The dialog is not cancelable. Its only button casts the context to Activity and sends the
     * user to the location settings.
     */
    private void showPermissionDialog(Context context) {
        if (mAlertDialog != null  && mAlertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.module_common_tip);
        dialog.setMessage(R.string.module_common_location);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.module_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SystemUtil.goLocationSetting((Activity) context);
            }
        });
        mAlertDialog = dialog.show();
    }

    /**
     * Does nothing when no callback is stored. Entries with an empty SSID are skipped.
     */
    private void getWifiList() {
        if (mWifiListCallBack != null) {
            LogUtil.d("getWifiList: ");
            List<ScanResult> wifiList = SystemUtil.getWifiList(mWXSDKInstance.getContext());
            JSONArray array = new JSONArray();
            for (ScanResult scanResult : wifiList) {
                if (!TextUtils.isEmpty(scanResult.SSID)) {
                    JSONObject json = new JSONObject();
                    json.put("ssid", scanResult.SSID);
                    json.put("capabilities", scanResult.capabilities);
                    //TBE 设备排在列表最前
                    if (!TextUtils.isEmpty(scanResult.SSID) && scanResult.SSID.contains("TBE")) {
                        // Each match is inserted at index 0, so matches end up in reverse scan
                        // order. For example, scan order A, TBE1, B, TBE2 gives TBE2, TBE1, A, B.
                        array.add(0, json);
                    } else {
                        array.add(json);
                    }
                }
            }
            // A plain invoke, so each stored callback receives one list.
            mWifiListCallBack.invoke(array);
        }
    }

    /**
     * If permission is missing, the request is made and the method returns without invoking the
     * callback. The permission result only triggers getWifiList, so the page must call connectWifi
     * again.
     */
    @JSMethod
    public void connectWifi(JSONObject json, final JSCallback callback) {
        LogUtil.d("connectWifi: "+json.getString("ssid"));
        if (!checkPermission()) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            },RequestCode.REQUEST_PERMISSION);
            return;
        }
        mConnectWifiCallback = callback;
        mSsid = json.getString("ssid");
        String password = json.getString("psk");
        // An empty "psk" falls back to a built-in default password.
        if (TextUtils.isEmpty(password)) {
            password = "TBE20000";
        }
        String type = json.getString("capabilities");
        if (TextUtils.isEmpty(type)) {
            // Missing "capabilities" defaults to "WPA|WPA2" for the connect call.
            type = "WPA|WPA2";
        }
        // The SSID must appear in the current scan results. Otherwise the page gets isSuccess
        // false at once, and no receiver is registered.
        ScanResult wifiResult = SystemUtil.getWifiResult(mWXSDKInstance.getContext(), mSsid);
        if (wifiResult == null) {
            JSONObject result = new JSONObject();
            result.put("isSuccess", false);
            result.put("msg", "没有扫码到 TBE200");
            LogUtil.d("connectWifi: "+result.toJSONString());
            callback.invoke(result);
            return;
        }
        // Registered before connecting so the connectivity broadcast for the new network is not
        // missed.
        registerReceiver(mWXSDKInstance.getContext());
        SystemUtil.connectWifi(mWXSDKInstance.getContext(), mSsid, password, type, new IConnectListener() {
            // Only logs. Below Android Q the page is answered by mReceiver, and otherwise by
            // onConnectQListener.
            @Override
            public void onConnectListener(boolean success, String message) {
                LogUtil.d("等待广播接受者" + success);
            }

            @Override
            public void onConnectQListener(boolean success, String message) {
                JSONObject result = new JSONObject();
                result.put("isSuccess", success);
                LogUtil.d("connectWifi: "+result.toJSONString());
                callback.invoke(result);
            }
        } );

    }

    /**
     * Answers {"isConnected": bool} for the given "ssid" via SystemUtil.isWifiConnect.
     */
    @JSMethod
    public void isWifiConnect(JSONObject json,JSCallback callback){
        LogUtil.d("isWifiConnect: "+json.toJSONString());
        String ssid = json.getString("ssid");
        boolean wifiConnect = SystemUtil.isWifiConnect(mWXSDKInstance.getContext(), ssid);
        JSONObject result = new JSONObject();
        result.put("isConnected", wifiConnect);
        callback.invoke(result);
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    private boolean checkPermission() {
        boolean isLocationPermission = SystemUtil.checkPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isCoarsePermission = SystemUtil.checkPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        return isLocationPermission && isCoarsePermission;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Relies on grantResults following the request order, fine location first and coarse
        // second. Both must be granted to run the scan; otherwise the permission dialog is shown.
        if (requestCode == RequestCode.REQUEST_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                getWifiList();
            } else {
                showLocationPermissionDialog(mWXSDKInstance.getContext());
            }
        }
    }


    /**
     * Unlike showPermissionDialog, this one can be cancelled, and its button calls
     * AndroidUtils.goSetting instead of the location settings.
     */
    private void showLocationPermissionDialog(Context context) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.module_common_tip);
        dialog.setMessage(R.string.module_common_location_permission);
        dialog.setPositiveButton(R.string.module_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AndroidUtils.goSetting(context);
            }
        });
        mAlertDialog = dialog.show();
    }
    /**
     * Each successful connectWifi call registers mReceiver again for CONNECTIVITY_ACTION.
     */
    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * Skips unregistering when the context or receiver is null.
     */
    private void unRegisterReceiver(Context context) {
        if (context != null && mReceiver != null) {
            context.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Sends Constant.ACTION_FINISH only when the instance is hosted in an Activity; whatever
     * listens for that action decides what closes.
     */
    @JSMethod(uiThread = true)
    public void dismiss() {
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent();
            intent.setAction(Constant.ACTION_FINISH);
            mWXSDKInstance.getContext().sendBroadcast(intent);
        }
    }
    /**
     * getSSID returns the name wrapped in quotes, e.g. "MyNet" with quotes becomes MyNet, before
     * it is compared with mSsid. Broadcasts for other networks are ignored and leave the receiver
     * registered.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
                WifiManager manager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                String ssid = info.getSSID();
                String currentSsid = ssid.replace("\"", "");
                if (!TextUtils.isEmpty(mSsid) && currentSsid.equals(mSsid)) {
                    // Only below Android Q does this path re-check the connection and answer the
                    // page; newer versions are answered by the connect listener.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if (mConnectWifiCallback != null) {
                            boolean wifiConnect = SystemUtil.isWifiConnect(mWXSDKInstance.getContext(), currentSsid);
                            JSONObject json = new JSONObject();
                            json.put("isSuccess", wifiConnect);
                            LogUtil.d("receiver connectWifi: "+json.toJSONString());
                            mConnectWifiCallback.invoke(json);
                        }
                    }
                    // Unregisters on every version once the target network is seen, so each
                    // registration ends after one match.
                    unRegisterReceiver(mWXSDKInstance.getContext());
                }
            }
        }
    };

    /**
     * Passes the whole param object to TakePictureActivity as a JSON string and keeps the callback
     * in the static field.
     */
    @JSMethod(uiThread = true)
    public void takePicture(JSONObject param, JSCallback callback) {
        LogUtil.d("takePicture",param.toJSONString());
        mPictureCallback = callback;
        TakePictureActivity.launch(mWXSDKInstance.getContext(), param.toJSONString());
    }

    /**
     * Static, so all module instances share it and the latest takePicture caller replaces any
     * earlier one.
     */
    private static JSCallback mPictureCallback;

    /**
     * Uses invokeAndKeepAlive so several photos can be streamed to the same callback, each as
     * {"path", "uuid"}.
     */
    public static void pushPicture(CarPhoto photo) {
        if (mPictureCallback != null) {
            JSONObject result = new JSONObject();
            result.put("path", photo.path);
            result.put("uuid", photo.uuid);
            mPictureCallback.invokeAndKeepAlive(result);
        }
    }


    /**
     * A plain invoke, which Weex treats as the final call on this callback, ending the stream that
     * pushPicture feeds.
     */
    public static void pushAllPicture(JSONObject result) {
        if (mPictureCallback != null) {
            mPictureCallback.invoke(result);
        }
    }

    /**
     * Wraps the JSON in a TYPE_SEND_PICTURE BusEvent on the default EventBus; subscribers there do
     * the actual sending.
     */
    @JSMethod(uiThread = true)
    public void sendPicture(JSONObject json) {
        BusEvent event = new BusEvent(EventType.TYPE_SEND_PICTURE, json);
        EventBus.getDefault().post(event);
    }
}
