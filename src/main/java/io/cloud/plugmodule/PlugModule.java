package io.cloud.plugmodule;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.cloud.plugmodule.silicompressor.CompressListenerImp;
import io.cloud.plugmodule.silicompressor.VideoCompress;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PlugModule extends WXModule {
    /**
     * Package in which every launched activity class is resolved; setClassName pairs it with a
     * fully qualified class name.
     */
    private static final String PACKAGENAME = "com.ixteto.cloud.maxifix";
    /**
     * Request codes let onActivityResult tell camera-frame results from recording results; any
     * other code goes to the superclass.
     */
    private static final int REQUEST_SELECT_VIN_CODE = 1000;
    private static final int REQUEST_RECORD_CODE = 1001;

    private static String TAG = "PlugModule";
    /**
     * Debounce clock shared by both camera-frame methods: a call within 1200 ms of the last
     * accepted one is dropped. For calls at t, t+900 and t+1300 ms, the second is dropped, and the
     * third launches because lastTime is still t.
     */
    private static long lastTime = 0;

    public static final String PLUGDIR = "IxtetoMaxiFixPlug";

    static {
        Log.e(TAG, "PlugModule load");
    }

    /**
     * Last module instance recorded by the camera-frame and compress methods, used by callBack and
     * CompressListenerImps; it is null until one of those runs.
     */
    private static PlugModule plugModule;

    @JSMethod(uiThread = true)
    public void getCameraFrameData() {
        // Recorded before the debounce check, so even a dropped call becomes the target of the
        // static callBack.
        plugModule = this;
        if (System.currentTimeMillis() - lastTime < 1200) {
            return;
        }
        lastTime = System.currentTimeMillis();
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent();
            Log.d(TAG, "getCameraFrameData setClassName ");
            // Opens the same screen as getCameraFrameDataNoButton, but without the "hide" and
            // "type" extras.
            intent.setClassName(PACKAGENAME, "io.cloud.plugmodule.cameradata.NativePageActivity");
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_SELECT_VIN_CODE);
        }
    }

    @JSMethod(uiThread = true)
    public void getCameraFrameDataNoButton(String type) {
        plugModule = this;
        if (System.currentTimeMillis() - lastTime < 1200) {
            return;
        }
        lastTime = System.currentTimeMillis();
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent();
            intent.setClassName(PACKAGENAME, "io.cloud.plugmodule.cameradata.NativePageActivity");
            // Passes "hide" as true and the caller's type string; the result still arrives under
            // REQUEST_SELECT_VIN_CODE.
            intent.putExtra("hide", true);
            intent.putExtra("type", type);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_SELECT_VIN_CODE);
        }
    }

    @JSMethod(uiThread = true)
    public void notificationAppCarData(String str) {
        Log.d(TAG, "notificationAppCarData  " + str + "  this  " + this + "   mWXSDKInstance  " + mWXSDKInstance);

        // Sends the string as the "data" extra of a broadcast with this action; nothing is sent
        // without an Activity context.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent();
            intent.setAction("io.cloud.plugmode.cardata");
            intent.putExtra("data", str);
            mWXSDKInstance.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Lets native code fire a global Weex event by tag on the last recorded module; if no module
     * is recorded, the event is dropped without notice.
     */
    public static void callBack(String tag, Map<String, Object> params) {
        if (plugModule != null) {
            plugModule.mWXSDKInstance.fireGlobalEventCallback(tag, params);
        }
    }

    @JSMethod(uiThread = true)
    public void record(String time) {
        Log.e(TAG, "record time " + time);
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent();
            // The default length is 60 s in milliseconds. A numeric time string is read as
            // seconds, so "15" gives 15000; a non-numeric string logs the exception and keeps
            // 60000.
            int rtime = 60 * 1000;
            if (!TextUtils.isEmpty(time)) {
                try {
                    rtime = Integer.valueOf(time) * 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra("time", rtime);
            intent.setClassName(PACKAGENAME, "io.cloud.plugmodule.record.CameraActivity");
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_RECORD_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "requestCode== " + requestCode + "  resultCode== " + resultCode);
        // For a camera-frame result, code 101 maps to type "1" and 102 to type "2". Any other code
        // leaves params empty, and "myEvent" fires in every case.
        if (requestCode == REQUEST_SELECT_VIN_CODE) {
            Map<String, Object> params = new HashMap<>();

            if (resultCode == 101) {
                params.put("type", "1");
            } else if (resultCode == 102) {
                params.put("type", "2");
            }

            Log.e(TAG, "CODE params== " + params.toString());
            mWXSDKInstance.fireGlobalEventCallback("myEvent", params);

        } else if (requestCode == REQUEST_RECORD_CODE) {
            Map<String, Object> params = new HashMap<>();

            // A recording result of 101 carries the file in the "path" extra. The file is
            // announced to the media scanner and its first frame extracted before "videoComplete"
            // fires with result "1"; any other code sends result "0" with no path.
            if (resultCode == 101) {
                String path = data.getStringExtra("path");
                notificationChangeMedia(path);
                String fristFramePath = VideoCompress.getVideoThumb(path);
                params.put("path", path);
                params.put("fristFramePath", fristFramePath);
                params.put("result", "1");
            } else {
                params.put("result", "0");
            }
            Log.e(TAG, "RECORD params== " + params.toString());
            mWXSDKInstance.fireGlobalEventCallback("videoComplete", params);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks the system media scanner to index the file so media providers can list it; the instance
     * context is cast to Activity.
     */
    private void notificationChangeMedia(String file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(file)));
        ((Activity) mWXSDKInstance.getContext()).sendBroadcast(intent);
    }

    @JSMethod(uiThread = true)
    public void getVideoFileInfo(String path, JSCallback callback) {
        Log.d(TAG, "getVideoFileInfo path   " + path + "    " + Thread.currentThread().getName());
        final JSONObject videoFileInfo = VideoCompress.getVideoFileInfo(path);
        Log.d(TAG, videoFileInfo.toString());
        callback.invoke(videoFileInfo);
    }

    @JSMethod(uiThread = false)
    public void getVideoThumb(String path, JSCallback callback) {
        String paths = transformFilePath(path);
        boolean isHttpUrl = VideoCompress.isHttpUrl(paths);
        Log.d(TAG, "getVideoThumb paths   " + paths + "  isHttpUrl  " + isHttpUrl);
        if (isHttpUrl) {
            // remote videos are fetched off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String fristFramePath = VideoCompress.getVideoThumb(paths);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("fristFramePath", fristFramePath);
                    Log.d(TAG, "getVideoThumb " + jsonObject.toString());
                    callback.invoke(jsonObject);
                }
            }).start();
        } else {
            // Local files are handled inline on the module's non-UI call thread (uiThread =
            // false).
            String fristFramePath = VideoCompress.getVideoThumb(paths);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fristFramePath", fristFramePath);
            Log.d(TAG, "getVideoThumb " + jsonObject.toString());
            callback.invoke(jsonObject);
        }
    }


    @JSMethod(uiThread = true)
    public void compressVideo(String path, JSCallback callback) {
        plugModule = this;
        String paths = transformFilePath(path);
        JSONObject videoInfo = VideoCompress.analyzeVideoWhetherCompress(paths);
        Log.d(TAG, "compressVideo paths " + paths + "  videoInfo " + videoInfo);
        // The "result" value gives the outcome: "3" when the file is not a video, "0" when its
        // duration is over 60, "2" when no compression is needed, and otherwise "1" or "4" later
        // from the listener. Replies "0", "2" and "3" echo the caller's path unchanged.
        if (videoInfo.getBoolean("isvideo")) {
            int duration = Integer.parseInt(videoInfo.getString("duration"));
            // An over-long video is rejected before any file is written; the reply still carries
            // its size and a thumbnail.
            if (duration > 60) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", "0");
                jsonObject.put("resultPath", path);
                jsonObject.put("duration", duration);
                jsonObject.put("fileSize", videoInfo.getString("fileSize"));
                jsonObject.put("fristFramePath", VideoCompress.getVideoThumb(paths));
                jsonObject.put("message", "视频时长过大");
                Log.d(TAG, "compressVideo resultPath " + jsonObject);
                callback.invoke(jsonObject);
                return;
            }
            if (videoInfo.getBoolean("iscompress")) {
                // Output goes under <external storage>/IxtetoMaxiFixPlug/compress. The folder is
                // created on first use.
                String destPath = Environment.getExternalStorageDirectory().getPath()
                        + File.separator + PLUGDIR + File.separator + "compress";

                File file = new File(destPath);
                if (!file.exists()){
                    file.mkdirs();
                }
                // The file name carries the local time to the second in yyyyMMdd_HHmmss form,
                // after the "out_compress_" prefix.
                destPath = destPath + File.separator + "out_compress_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
                String quality = videoInfo.getString("quality");
                // VideoCompress's quality string "1" to "4" selects the SuperLow, Low, Medium or
                // High preset. Each preset gets a new listener holding the callback and both
                // paths.
                switch (quality) {
                    case "1":
                        VideoCompress.compressVideoSuperLow(paths, destPath, new CompressListenerImps(callback, destPath, paths));
                        break;
                    case "2":
                        VideoCompress.compressVideoLow(paths, destPath, new CompressListenerImps(callback, destPath, paths));
                        break;
                    case "3":
                        VideoCompress.compressVideoMedium(paths, destPath, new CompressListenerImps(callback, destPath, paths));
                        break;
                    case "4":
                        VideoCompress.compressVideoHigh(paths, destPath, new CompressListenerImps(callback, destPath, paths));
                        break;
                }
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", "2");
                jsonObject.put("resultPath", path);
                jsonObject.put("fristFramePath", VideoCompress.getVideoThumb(paths));
                jsonObject.put("message", "无需压缩");
                Log.d(TAG, "compressVideo resultPath " + jsonObject);
                callback.invoke(jsonObject);
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("resultPath", path);
            jsonObject.put("result", "3");
            jsonObject.put("message", "格式不对");
            Log.d(TAG, "compressVideo resultPath " + jsonObject);
            callback.invoke(jsonObject);
        }
    }

    @JSMethod(uiThread = true)
    public void LogUtils(String message) {
        Log.d(TAG, "JSCALL_LOG-->" + message);
    }

    /**
     * Listener for one compression, holding its JS callback and both paths. It is static and keeps
     * no module reference; it reaches a module only through plugModule, to request a media scan on
     * success.
     */
    private static class CompressListenerImps extends CompressListenerImp {

        private JSCallback callback;
        private String destPath;
        private String srcPath;

        public CompressListenerImps(JSCallback callBack, String destPath, String srcPath) {
            this.callback = callBack;
            this.destPath = destPath;
            this.srcPath = srcPath;
        }

        @Override
        public void onSuccess() {
            JSONObject jsonObject = new JSONObject();
            // A success reply names the compressed file and its thumbnail; the file is scanned
            // into media first if a module is recorded.
            jsonObject.put("result", "1");
            jsonObject.put("message", "压缩成功");
            if (plugModule != null) {
                plugModule.notificationChangeMedia(destPath);
            }
            jsonObject.put("resultPath", destPath);
            jsonObject.put("fristFramePath", VideoCompress.getVideoThumb(destPath));
            Log.d(TAG, "compressVideo resultPath " + jsonObject);
            callback.invoke(jsonObject);
        }

        @Override
        public void onFail() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", "4");
            jsonObject.put("resultPath", srcPath);
            jsonObject.put("fristFramePath", "file://" + VideoCompress.getVideoThumb(srcPath));
            jsonObject.put("message", "压缩失败");
            Log.d(TAG, "compressVideo resultPath " + jsonObject);
            callback.invoke(jsonObject);
        }
    }

    private static String transformFilePath(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            if (filePath.contains("file:")) {
                filePath = filePath.replace("file://", "");
            }
        }
        return filePath;
    }

}
