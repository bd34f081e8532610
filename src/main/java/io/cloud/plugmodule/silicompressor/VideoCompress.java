/*
 * Offers video compression, metadata inspection and first-frame thumbnail helpers. Each
 * compressVideo* method starts an AsyncTask that hands its source and destination paths to
 * VideoController.convertVideo with a fixed quality number, and reports start, progress and result
 * through a CompressListener on the main thread. getVideoFileInfo reads size, dimensions, bitrate
 * and duration into a JSONObject. analyzeVideoWhetherCompress builds on that object to decide
 * whether compression is worthwhile and which quality number to use. getVideoThumb extracts a
 * frame from a local file or URL and saves it as a small JPEG on external storage.
 */
package io.cloud.plugmodule.silicompressor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCompress {

    private static final String TAG = VideoCompress.class.getSimpleName();

    /**
     * 低清效果
     */
    public static VideoCompressTask compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        // Quality 3 is passed unchanged to VideoController; execute starts the work right away,
        // and the returned task gives the caller a handle on the running job.
        VideoCompressTask task = new VideoCompressTask(listener, 3);
        task.execute(srcPath, destPath);
        return task;
    }
    /**
     * 超低清效果
     */
    public   static VideoCompressTask compressVideoSuperLow(String srcPath, String destPath, CompressListener listener) {
        Log.d("convertVideo","compressVideoSuperLow  "+srcPath);
        // Same as the other factories but with quality 4.
        VideoCompressTask task = new VideoCompressTask(listener, 4);
        task.execute(srcPath, destPath);
        return task;
    }

    /**
     * 高清效果
     */
    public static VideoCompressTask compressVideoHigh(String srcPath, String destPath, CompressListener listener) {
        // Quality 1 is the value analyzeVideoWhetherCompress picks for frames of 1920x1080 pixels
        // or more.
        VideoCompressTask task = new VideoCompressTask(listener, 1);
        task.execute(srcPath, destPath);
        return task;
    }

    /**
     * 中等效果
     */
    public static VideoCompressTask compressVideoMedium(String srcPath, String destPath, CompressListener listener) {
        // Quality 2 matches the analyzer's middle-high resolution bucket.
        VideoCompressTask task = new VideoCompressTask(listener, 2);
        task.execute(srcPath, destPath);
        return task;
    }

    /**
     * 异步压缩任务
     */
    public static class VideoCompressTask extends AsyncTask<String, Float, Boolean> {
        /**
         * May be null; every callback below checks it before calling, so a task without a listener
         * still compresses.
         */
        private CompressListener mListener;
        private int mQuality;

        public VideoCompressTask(CompressListener listener, int quality) {
            mListener = listener;
            mQuality = quality;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground starts.
            if (mListener != null) {
                mListener.onCompressStart();
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Runs on a background thread and expects execute to receive the source path first and
            // the destination second. Controller progress is forwarded through publishProgress,
            // which AsyncTask delivers to onProgressUpdate on the main thread.
            return VideoController.getInstance().convertVideo(strings[0], strings[1], mQuality,
                    new VideoController.CompressProgressListener() {

                        @Override
                        public void onProgress(float percent) {
                            publishProgress(percent);
                        }
                    });
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            if (mListener != null) {
                // Each publishProgress call carries a single value, so only the first element is
                // read.
                mListener.onProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mListener != null) {
                // The Boolean from convertVideo is unboxed here to choose between onSuccess and
                // onFail.
                if (result) {
                    mListener.onSuccess();
                } else {
                    mListener.onFail();
                }
            }
        }
    }

    /**
     * 获取视频基本信息
     * @param srcPath
     * @return
     */
    public  static JSONObject getVideoFileInfo(String srcPath) {
        Log.d("convertVideo","getVideoFileInfo  "+srcPath);
        JSONObject jsonObject = new JSONObject();
        File file = new File(srcPath);
        // Integer division rounds down to whole megabytes, so a 5.5 MB file reports 5. A missing
        // file has length 0.
        long mb = file.length() / (1024 * 1024);
        jsonObject.put("fileSize", mb);
        try {
            // If the retriever throws, the object holds only fileSize. Width, height and bitrate
            // are stored before duration is parsed, so a non-numeric duration leaves those three
            // keys without a duration key.
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(srcPath);// 本地视频的路径
            String videoWidth = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);// 获得视频宽度
            String videoHeight = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);// 获得视频高度
            String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ;// 获得视频时长
            String bitrate = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);// 比特率
            media.release();
            jsonObject.put("width", videoWidth);
            jsonObject.put("height", videoHeight);
            jsonObject.put("bitrate", bitrate);
            // Converts milliseconds to whole seconds by truncation, so 15999 ms becomes 15.
            jsonObject.put("duration", Integer.parseInt(duration)/1000);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
    public  static JSONObject analyzeVideoWhetherCompress(String srcPath){
        JSONObject data = getVideoFileInfo(srcPath);
        Log.d(TAG,"analyzeVideoWhetherCompress data " + data);
        Boolean isvideo=false;
        int filesize = 0;
        int videoduration = 0;
        int videowidth=0;
        int videoheight=0;
        int qualityresult = 0;
        // isvideo stays false unless a duration parses below.
        data.put("isvideo",isvideo);
        if(data != null && data.containsKey("fileSize")){
            try {
                // fileSize is read back as a string and stored again as an int.
                filesize= Integer.parseInt( data.getString("fileSize"));
                data.put("fileSize",filesize);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if(data != null && data.containsKey("duration")){
            try {
                videoduration= Integer.parseInt( data.getString("duration"));
                isvideo=true;
                data.put("isvideo",isvideo);
                // Setting qualityresult to 1 also acts as a flag that a duration was found, which
                // gates the resolution step below.
                qualityresult=1;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The same variable is reused for the compress decision, which starts as false.
        isvideo = false;
        data.put("iscompress",isvideo);
        // 按时长（秒）和文件大小（MB）判断是否需要压缩
        if(videoduration<15 &&videoduration>0  ){
            if(filesize>5){
                isvideo=true;
                data.put("iscompress",isvideo);
            }
        }
        else if(videoduration<30 &&videoduration>=15  ){
            if(filesize>10){
                isvideo=true;
                data.put("iscompress",isvideo);
            }
        }
        else if(videoduration<45 &&videoduration>=30  ){
            if(filesize>15){
                isvideo=true;
                data.put("iscompress",isvideo);
            }
        }
        else if(videoduration<61 &&videoduration>=45){
            if(filesize>20){
                isvideo=true;
                data.put("iscompress",isvideo);
            }
        }
        // The quality key is written only when a duration was parsed. Width or height that fails
        // to parse counts as 0, which falls into quality 4.
        if(qualityresult ==1){
            if(data != null && data.containsKey("width")){
                try {
                    videowidth= Integer.parseInt( data.getString("width"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if(data != null && data.containsKey("height")){
                try {
                    videoheight= Integer.parseInt( data.getString("height"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // A 1280x720 frame gives 921600 pixels, exactly 960*960, so it gets quality 2. A
            // 640x480 frame gives 307200, below 518400, so it gets quality 4.
            int allpixel =videowidth*videoheight;  //总pixel
            if(allpixel >= ((1920 * 1080))){
                qualityresult=1;
                data.put("quality","1");
            }
            else if(allpixel >=  960*960){
                qualityresult=2;
                data.put("quality","2");
            }
            else if(allpixel >=  (720*720)){
                qualityresult=3;
                data.put("quality","3");
            }else{
                qualityresult=4;
                data.put("quality","4");
            }
        }

        return  data;
    }
    /**
     * 判断是否是链接
     *
     * @param path 链接地址
     * @return true 是
     */
    public static boolean isHttpUrl(String path) {
        Pattern patt = Pattern.compile("^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\\\/])+$".trim());
        // The path is trimmed before matching, so it must not be null.
        Matcher matcher = patt.matcher(path.trim());
        return matcher.matches();
    }
    /**
     * 获取视频文件首帧图片
     *
     * @param filePath 视频地址
     * @return 保存到本地的图片地址
     */
    public static String getVideoThumb(String filePath) {

        boolean isHttp =  isHttpUrl(filePath);

        // The thumbnail folder sits under external storage and is created on first use.
        final String THUMB_SAVE_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "DemoVideoApp" + File.separator + "fristFrame";
        File dirs = new File(THUMB_SAVE_DIR);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        String ts = String.valueOf(System.currentTimeMillis());
        // Dropping the first six digits of the millisecond clock keeps the rest: a 13-digit value
        // leaves seven digits plus ".jpg".
        ts = ts.substring(6, ts.length()) + ".jpg";
        File file = new File(dirs, ts);

        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        Bitmap resizeBitmap = null;
        try {
            if(isHttp){
                // Remote sources go through the overload that takes request headers, here an empty
                // map.
                media.setDataSource(filePath, new HashMap<String, String>());
            }
            else {
                media.setDataSource(filePath);
            }
            // The no-argument getFrameAtTime asks the retriever for a representative frame. A null
            // frame yields an empty path.
            bitmap = media.getFrameAtTime();
            if (bitmap == null) {
                return "";
            }
            int width = 80;
            int height = 80;
            // The frame is forced to 80x80 regardless of aspect ratio, with filtering turned on
            // for smoother scaling.
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        } finally {
            // The finally block releases the retriever on every path, including the early returns
            // above.
            try {
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A file with the same generated name is replaced.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            FileOutputStream stream = new FileOutputStream(file);
            // Writes the JPEG at quality 95, then recycles both bitmaps, which cannot be used
            // afterwards.
            resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            bitmap.recycle();
            resizeBitmap.recycle();
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        // On success the absolute JPEG path is returned; every failure above returns an empty
        // string instead.
        return file.getAbsolutePath();
    }

    /**
     * VideoCompressTask invokes these callbacks on the main thread. onProgress receives whatever
     * percent value VideoController reports.
     */
    public interface CompressListener {
        void onCompressStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }
}
