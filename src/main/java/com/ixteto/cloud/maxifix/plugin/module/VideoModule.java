/*
 * Bridges Weex JavaScript calls to Android media features: recording, camera capture, picking one
 * video or several media items, thumbnails, file info and video compression. The recording,
 * capture and picking methods store the JS callback in a static field and start an activity with a
 * request code. onActivityResult matches that code, builds a JSON or map result and invokes the
 * stored callback. compressVideo instead hands a CompressListenerImps to VideoCompress, which
 * reports success or failure directly. Static mVideoModule lets that static listener reach the
 * module instance to trigger a media scan of the compressed file.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.ui.media.CaptureActivity;
import com.ixteto.cloud.maxifix.plugin.ui.record.RecordActivity;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.LogUtil;
import com.ixteto.cloud.maxifix.plugin.ui.silicompressor.CompressListenerImp;
import com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoCompress;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;
import com.zhihu.matisse.filter.GifSizeFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * weex 插件基本使用,注意module类名和注解,这样才能让module模块正常注册
 */
public class VideoModule extends WXModule {

    /**
     * Request codes, together with REQUEST_CAPTURE_PICK, must stay distinct, because
     * onActivityResult picks its branch solely by comparing requestCode against each of them.
     */
    private static final int REQUEST_RECORD_CODE = 1001;
    private static final int REQUEST_VIDEO_PICK_CODE = 1002;
    private static final int REQUEST_CAPTURE = 1003;

    /**
     * Folder name under external storage root; compressVideo writes its output into
     * PLUGDIR/compress.
     */
    public static final String PLUGDIR = "IxtetoMaxiFixPlug";

    /**
     * Callbacks are held from the launching call until onActivityResult runs; a second call before
     * then overwrites the stored callback. mChooseVideoCallBack is shared by chooseVideo and
     * chooseMedia, so whichever ran last receives the result.
     */
    private static JSCallback mRecordCallBack;
    private static JSCallback mChooseVideoCallBack;
    private static JSCallback mCaptureCallBack;

    //Matisse
    private static final int REQUEST_CAPTURE_PICK = 1004;
    /**
     * Caller-supplied type from chooseMedia, echoed back unchanged as "type" in the Matisse pick
     * result.
     */
    private String mType;

    /**
     * Set by record and compressVideo; CompressListenerImps is a static class with no outer
     * reference, so onSuccess reaches notificationChangeMedia through this field and skips the
     * scan when it is null.
     */
    private static VideoModule mVideoModule;

    private static String TAG = "video-module";

    private static final String PACKAGENAME = "com.ixteto.cloud.maxifix";

    @JSMethod(uiThread = true)
    public void dismiss() {

        // Broadcast with Constant.ACTION_FINISH goes to receivers registered for that action;
        // nothing is sent when the context is not an Activity.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent();
            intent.setAction(Constant.ACTION_FINISH);
            mWXSDKInstance.getContext().sendBroadcast(intent);
        }

    }

    @JSMethod(uiThread = true)
    public void record(JSONObject object, JSCallback callback) {

        // Without any camera the callback is answered at once with result 0 and no activity is
        // started, so onActivityResult never runs for this call.
        if (Camera.getNumberOfCameras() <= 0) {
            Toast.makeText(mWXSDKInstance.getContext(), R.string.camera_init_error, Toast.LENGTH_SHORT).show();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", 0);
            callback.invoke(jsonObject);
            return;
        }
        Log.e(TAG, "record" + object.toJSONString());
        // Module and callback are stored before launching so onActivityResult and the compression
        // listener can reach them later.
        mVideoModule = this;
        mRecordCallBack = callback;
        // fastjson getIntValue yields 0 for a missing key, so absent maxTime, quality or mimeType
        // fall through to the defaults below (mimeType 0 maps to 258).
        int time = object.getIntValue("maxTime");
        int quality = object.getIntValue("quality");
        int videoType = object.getIntValue("mimeType");
        // map the JS mime type (0, 1, 2) to the recorder's capture mode
        if (videoType == 0) {
            videoType = 258;
        }
        // The checks run in sequence, but 258, 257 and 259 are none of 0, 1 or 2, so a rewritten
        // value is never rewritten again; any other input value is passed through unchanged.
        if (videoType == 1) {
            videoType = 257;
        }
        if (videoType == 2) {
            videoType = 259;
        }

        Log.i(TAG, "record time " + time);
        Log.i(TAG, "quality time " + quality);
        // When the context is not an Activity nothing is launched and the stored callback is never
        // invoked.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), RecordActivity.class);
            // Non-positive quality defaults to 2.
            if (quality <= 0) {
                quality = 2;
            }
            // maxTime is given in seconds and sent in milliseconds: maxTime 15 gives 15000, while
            // 0 or a negative value gives 60000.
            if (time <= 0) {
                time = 60000;
            } else {
                time = time * 1000;
            }
            // Values travel to RecordActivity as extras named maxDuration, quality and mimeType.
            intent.putExtra("maxDuration", time);
            intent.putExtra("quality", quality);
            intent.putExtra("mimeType", videoType);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_RECORD_CODE);
        }


    }

    @JSMethod(uiThread = true)
    public void chooseVideo(JSCallback callback) {
        mChooseVideoCallBack = callback;
        // The picker result comes back under REQUEST_VIDEO_PICK_CODE and is answered through
        // mChooseVideoCallBack.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        intent.setType("video/*");

        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_VIDEO_PICK_CODE);
    }

    //	"maxCount": 录制最大可以拍摄数量
    //    "type": 拍摄类型
    @JSMethod(uiThread = true)
    public void capture(JSONObject object, JSCallback callback) {
        // Unlike record, the callback is stored before the camera check, but with no camera it is
        // answered immediately with result 0.
        Log.e(TAG, "capture" + object.toJSONString());
        mCaptureCallBack = callback;
        if (Camera.getNumberOfCameras() <= 0) {
            Toast.makeText(mWXSDKInstance.getContext(), R.string.camera_init_error, Toast.LENGTH_SHORT).show();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", 0);
            callback.invoke(jsonObject);
            return;
        }
        // maxCount defaults to 0 and type to null when absent; CaptureActivity returns its result
        // as a JSON string in the "data" extra.
        int maxCount = object.getIntValue("maxCount");
        String type = object.getString("type");
        CaptureActivity.launch(((Activity) mWXSDKInstance.getContext()), maxCount, type, REQUEST_CAPTURE);
    }


    @JSMethod(uiThread = true)
    public void chooseMedia(JSONObject object, JSCallback callback) {
        mChooseVideoCallBack = callback;
        object.getIntValue("mimeType");
        mType = object.getString("type");
        // maxCount becomes Matisse's maxSelectable; absent it is 0.
        int maxCount = object.getIntValue("maxCount");

        // Matisse is set to show all media types, reject GIFs beyond 320x320 or 5 MB, allow up to
        // maxCount items and offer originals up to size 10; the selection returns under
        // REQUEST_CAPTURE_PICK.
        Matisse.from(((Activity) mWXSDKInstance.getContext()))
                .choose(MimeType.ofAll(), false)
                .theme(R.style.Matisse_Dracula)
                .countable(false)
                .addFilter(new GifSizeFilter(320, 320, 5 * 1024 * 1024))
                .maxSelectable(maxCount)
                .originalEnable(true)
                .maxOriginalSize(10)
                .imageEngine(new PicassoEngine())
                .forResult(REQUEST_CAPTURE_PICK);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Recording replies in both outcomes: RESULT_OK gives result "1" with path and mimeType,
        // anything else gives "0".
        if (requestCode == REQUEST_RECORD_CODE) {
            JSONObject result = new JSONObject();
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("path");
                String mimeType = data.getStringExtra("mimeType");
                // A first-frame thumbnail is added only when the recorder reports mimeType exactly
                // "video".
                if (mimeType.equals("video")) {
                    result.put("fristFramePath", VideoCompress.getVideoThumb(mWXSDKInstance.getContext(), path));
                }
                result.put("mimeType", mimeType);
                result.put("path", path);
                result.put("result", "1");
            } else {
                result.put("result", "0");
            }

            if (mRecordCallBack != null) {
                mRecordCallBack.invoke(result);
                LogUtil.d(result.toJSONString());
            }
        }
        // Capture replies only on RESULT_OK; on cancel the stored callback is not invoked. The
        // returned string is parsed and forwarded as is.
        if (requestCode == REQUEST_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                String captureData = data.getStringExtra("data");
                LogUtil.d("capture result", captureData);
                if (mCaptureCallBack != null) {
                    mCaptureCallBack.invoke(JSONObject.parse(captureData));
                }
            }

        }

        // Picked URI is queried and only the first row is read; getColumnIndexOrThrow throws if
        // the provider lacks any of these columns.
        if (requestCode == REQUEST_VIDEO_PICK_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri uri = data.getData();
                Log.d(TAG, "onActivityResult: " + uri.toString());
                Map<String, Object> map = new HashMap<>();
                Cursor cursor = mWXSDKInstance.getContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    Log.d(TAG, "videoId: " + videoId);
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                    Log.d(TAG, "title: " + title);
                    String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                    Log.d(TAG, "title: " + title);
                    String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    Log.d(TAG, "videoPath: " + videoPath);
                    int duration = 0;
                    // Duration is read only when the MIME type contains "video", e.g. "video/mp4";
                    // for other types it stays 0.
                    if (mimetype.contains("video")) {
                        duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                    }
                    Log.d(TAG, "duration: " + duration);
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    Log.d(TAG, "size: " + size);
                    long width = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                    Log.d(TAG, "width: " + width);
                    long height = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                    Log.d(TAG, "height: " + height);
                    map.put("errMsg", "chooseVideo:ok");
                    map.put("path", videoPath);
                    map.put("tempFilePath", "file://" + videoPath);
                    // mimeType is reduced to "video" or "image"; a type containing neither leaves
                    // the key out.
                    if (mimetype.contains("video")) {
                        map.put("mimeType", "video");
                    }
                    if (mimetype.contains("image")) {
                        map.put("mimeType", "image");
                    }
                    map.put("width", width);
                    map.put("height", height);
                    map.put("duration", duration);
                    map.put("size", size);

                    map.put("result", "1");
                    cursor.close();
                } else {
                    map.put("result", "0");
                    map.put("errMsg", "chooseVideo:fail");
                }
                if (mChooseVideoCallBack != null) {
                    mChooseVideoCallBack.invoke(map);
                    LogUtil.d(map.toString());
                }
            }

        }


        if (requestCode == REQUEST_CAPTURE_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject jsonObject = new JSONObject();

                // Matisse.obtainMediaPathResult yields a JSON string whose "media" array holds one
                // object per selected item.
                JSONObject mediaResult = JSONObject.parseObject(Matisse.obtainMediaPathResult(data));
                JSONArray jsonArray = mediaResult.getJSONArray("media");

                // Each item's mimeType is shortened by prefix in place, e.g. "image/jpeg" becomes
                // "image"; other prefixes keep the full type.
                for (Object o : jsonArray) {
                    JSONObject media = (JSONObject) o;
                    String mimeType = media.getString("mimeType");

                    if (mimeType.startsWith("video")) {
                        media.put("mimeType", "video");
                    }
                    if (mimeType.startsWith("image")) {
                        media.put("mimeType", "image");
                    }
                }

                // Modified array is returned as androidPaths, with the type from chooseMedia
                // echoed back.
                jsonObject.put("result", "1");
                jsonObject.put("androidPaths", jsonArray);
                jsonObject.put("type", mType);
                if (mChooseVideoCallBack != null) {
                    mChooseVideoCallBack.invoke(jsonObject);
                    LogUtil.d(jsonObject.toString());
                }

            }

        }


    }

    /**
     * Standard media-scanner broadcast for the file URI, so the new compressed file gets indexed
     * and appears to gallery apps.
     */
    private void notificationChangeMedia(String destPath) {
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        File file = new File(destPath);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        ((Activity) mWXSDKInstance.getContext()).sendBroadcast(intent);
    }


    /**
     * URI获取视频信息
     *
     * @param path        视频路径
     * @param jsCallback
     */

    @JSMethod(uiThread = true)
    public void getVideoFileInfo(String path, JSCallback jsCallback) {
        // Runs on the UI thread and returns whatever VideoCompress.getVideoFileInfo builds for the
        // path.
        Log.d(TAG, "getVideoFileInfo path   " + path + "    " + Thread.currentThread().getName());
        JSONObject jsonObjects = VideoCompress.getVideoFileInfo(path);
        Log.d(TAG, jsonObjects.toString());
        jsCallback.invoke(jsonObjects);
    }

    /**
     * Declared with uiThread false; http URLs get a further new thread because the frame must be
     * fetched over the network, and local files are handled on the calling thread. Either way the
     * callback fires off the UI thread.
     */
    @JSMethod(uiThread = false)
    public void getVideoThumb(String path, JSCallback jsCallback) {
        String paths = transformFilePath(path);
        boolean isHttpUrl = VideoCompress.isHttpUrl(paths);
        Log.d(TAG, "getVideoThumb paths   " + paths + "  isHttpUrl  " + isHttpUrl);
        if (isHttpUrl) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = VideoCompress.getVideoThumb(paths);
                    JSONObject result = new JSONObject();
                    result.put("fristFramePath", path);
                    Log.d(TAG, "getVideoThumb " + result.toString());
                    jsCallback.invoke(result);

                }
            }).start();
        } else {

            String thumbPath = VideoCompress.getVideoThumb(paths);
            JSONObject result = new JSONObject();
            result.put("fristFramePath", thumbPath);
            Log.d(TAG, "getVideoThumb " + result.toString());
            jsCallback.invoke(result);
        }
    }

    @JSMethod(uiThread = true)
    public void compressVideo(String path, JSCallback jsCallback) {
        mVideoModule = this;
        String paths = transformFilePath(path);
        // Analysis object supplies isvideo, duration, iscompress and quality, which choose among
        // four outcomes: "0" too long, compression, "2" no compression needed, "3" not a video.
        JSONObject temp = VideoCompress.analyzeVideoWhetherCompress(paths);
        Log.d(TAG, "compressVideo paths " + paths + "  temp " + temp);
        JSONObject resultPath;
        if (temp.getBoolean("isvideo")) {
            String duration = temp.getString("duration");
            // Duration string must parse as an integer, otherwise parseInt throws; e.g. "150"
            // exceeds 120 and returns result "0" with the original path.
            if (Integer.parseInt(duration) > 120) {
                resultPath = new JSONObject();
                resultPath.put("result", "0");//不成功
                resultPath.put("resultPath", path);
                resultPath.put("fristFramePath", VideoCompress.getVideoThumb(paths));
                resultPath.put("message", "视频时长过大");
                Log.d(TAG, "compressVideo resultPath " + resultPath);
                jsCallback.invoke(resultPath);
            } else if (temp.getBoolean("iscompress")) {
                //存在sd卡路径的目录
                String folderPath = Environment.getExternalStorageDirectory().getPath() + File.separator + PLUGDIR + File.separator + "compress";
                // mkdirs creates PLUGDIR and compress together if missing.
                File file = new File(folderPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                //存在sd卡的完整视频压缩路径
                String destPath = folderPath + File.separator + "out_compress_" + new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date()) + ".mp4";
                // Quality "1" to "4" maps to level 0 to 3, i.e. superLow, low, medium, high;
                // values other than those four leave level at -1, which no case below handles.
                String quality = temp.getString("quality");
                int level = -1;
                switch (quality) {
                    case "1":
                        level = 0;
                        break;
                    case "2":
                        level = 1;
                        break;
                    case "3":
                        level = 2;
                        break;
                    case "4":
                        level = 3;
                        break;
                }
                switch (level) {
                    case 0:
                        // Each run gets its own listener carrying the callback and both paths, so
                        // concurrent compressions report independently.
                        VideoCompress.compressVideoSuperLow(paths, destPath, new CompressListenerImps(jsCallback, destPath, paths));
                        break;
                    case 1:
                        VideoCompress.compressVideoLow(paths, destPath, new CompressListenerImps(jsCallback, destPath, paths));
                        break;
                    case 2:
                        VideoCompress.compressVideoMedium(paths, destPath, new CompressListenerImps(jsCallback, destPath, paths));
                        break;
                    case 3:
                        VideoCompress.compressVideoHigh(paths, destPath, new CompressListenerImps(jsCallback, destPath, paths));
                        break;
                }
            } else {
                resultPath = new JSONObject();
                resultPath.put("result", "2");//不需要压缩
                resultPath.put("resultPath", path);
                resultPath.put("fristFramePath", VideoCompress.getVideoThumb(paths));
                resultPath.put("message", "无需压缩");
                Log.d(TAG, "compressVideo resultPath " + resultPath);
                jsCallback.invoke(resultPath);
            }
        } else {
            resultPath = new JSONObject();
            resultPath.put("resultPath", path);
            resultPath.put("result", "3");//格式不对
            resultPath.put("message", "格式不对");
            Log.d(TAG, "compressVideo resultPath " + resultPath);

            jsCallback.invoke(resultPath);
        }
    }

    @JSMethod(uiThread = true)
    public void LogUtils(String message) {
        // Lets JS write into logcat under this module's tag with a JSCALL_LOG prefix.
        Log.d(TAG, "JSCALL_LOG-->" + message);
    }

    private static String transformFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        } else if (path.contains("file:")) {
            return path.replace("file://", "");
        }
        return path;
    }

    @Override
    public void onActivityDestroy() {
        // Static references are released so they do not keep the module or JS callbacks alive
        // after the hosting activity is destroyed.
        super.onActivityDestroy();
        mChooseVideoCallBack = null;
        mRecordCallBack = null;
        mVideoModule = null;
    }


    /**
     * Converts compression outcomes into the JSON reply for compressVideo, using result "1" on
     * success and "4" on failure.
     */
    private static class CompressListenerImps extends CompressListenerImp {
        private JSCallback callback;
        private String destPath;
        private String srcPath;

        public CompressListenerImps(JSCallback callback, String destPath, String srcPath) {
            this.callback = callback;
            this.destPath = destPath;
            this.srcPath = srcPath;
        }

        @Override
        public void onSuccess() {
            JSONObject resultPath = new JSONObject();
            resultPath.put("result", "1");//压缩成功
            resultPath.put("message", "压缩成功");//压缩成功
            // Media scan runs only while mVideoModule is set, i.e. the activity has not been
            // destroyed since compressVideo.
            if (mVideoModule != null) {
                mVideoModule.notificationChangeMedia(destPath);
            }
            resultPath.put("resultPath", destPath);
            // Success reports the output file and a thumbnail taken from it.
            resultPath.put("fristFramePath", VideoCompress.getVideoThumb(destPath));

            Log.d(TAG, "compressVideo resultPath " + resultPath);
            callback.invoke(resultPath);
        }

        @Override
        public void onFail() {
            JSONObject resultPath = new JSONObject();
            resultPath.put("result", "4");//压缩失败
            resultPath.put("resultPath", srcPath);
            resultPath.put("fristFramePath", "file://" + VideoCompress.getVideoThumb(srcPath));
            resultPath.put("message", "压缩失败");
            Log.d(TAG, "compressVideo resultPath " + resultPath);
            callback.invoke(resultPath);
        }
    }
}
