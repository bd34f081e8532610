/*
 * Compresses videos in the background, inspects video files to decide whether and how strongly to
 * compress them, and writes preview thumbnails. analyzeVideoWhetherCompress builds on
 * getVideoFileInfo's metadata. It adds an iscompress flag and a quality string from 1 to 4,
 * matching the levels the four compressVideo methods pass to VideoCompressTask. Each compressVideo
 * method starts a task at once and returns it, and the task reports start, progress and outcome to
 * the optional listener, with progress relayed from VideoController. getVideoThumb grabs a frame
 * with MediaMetadataRetriever, shrinks it and saves it as a JPEG, returning its path or an empty
 * string.
 */
package com.ixteto.cloud.maxifix.plugin.ui.silicompressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCompress {

    private static final String TAG = "VideoCompress";

    /**
     * Callbacks a caller passes to the compressVideo methods; VideoCompressTask calls them from
     * its main-thread hooks: onCompressStart before work, onProgress as percentages arrive, then
     * onSuccess or onFail according to the task's result.
     */
    public interface CompressListener {
        void onCompressStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    //压缩视频
    public static VideoCompressTask compressVideoHigh(String srcPath, String desPath, CompressListener listener) {
        // Quality 1 is the level analyzeVideoWhetherCompress recommends for frames of at least
        // 1920x1080 pixels; execute starts the task right away, so the returned task is already
        // running.
        VideoCompressTask task = new VideoCompressTask(listener, 1);
        task.execute(srcPath, desPath);
        return task;
    }
    public static VideoCompressTask compressVideoMedium(String srcPath, String desPath, CompressListener listener) {
        VideoCompressTask task = new VideoCompressTask(listener, 2);
        task.execute(srcPath, desPath);
        return task;
    }
    public static VideoCompressTask compressVideoLow(String srcPath, String desPath, CompressListener listener) {
        VideoCompressTask task = new VideoCompressTask(listener, 3);
        task.execute(srcPath, desPath);
        return task;
    }
    public static VideoCompressTask compressVideoSuperLow(String srcPath, String desPath, CompressListener listener) {
        Log.d("convertVideo", "compressVideoSuperLow  "+srcPath);
        VideoCompressTask task = new VideoCompressTask(listener, 4);
        task.execute(srcPath, desPath);
        return task;
    }




    /**
     * Reads width, height, bitrate and duration with MediaMetadataRetriever and returns them in a
     * JSON object. fileSize is whole megabytes rounded down, so a 5.9 MB file gives 5 and anything
     * under 1 MB gives 0. Duration goes from milliseconds to whole seconds, so 14500 gives 14. If
     * reading fails the exception is only logged and the object keeps only the keys put before the
     * failure, possibly none, so callers must check for each key.
     */
    public static JSONObject getVideoFileInfo(String filePath) {
        Log.d("convertVideo", "getVideoFileInfo  "+filePath);
        String bitrate;
        String width;
        String height;
        String duration;
        JSONObject data = new JSONObject();
        File videoFile = new File(filePath);
        long fileSize = videoFile.length() / 1024 / 1024;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            width =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            data.put("fileSize", fileSize);
            data.put("width", width);
            data.put("height", height);
            data.put("bitrate", bitrate);
            data.put("duration", Integer.parseInt(duration) / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Decides whether a file needs compressing from its duration and size, and picks a quality
     * level from its pixel count; the result is getVideoFileInfo's object plus isvideo, iscompress
     * and, for videos, quality.
     */
    public static JSONObject analyzeVideoWhetherCompress(String filePath) {
        JSONObject data = getVideoFileInfo(filePath);
        Log.d(TAG, "analyzeVideoWhetherCompress data " + data);
        data.put("isvideo", false);
        int filesize = 0;
        int durationTime = 0;
        if (data != null && data.containsKey("fileSize")) {
            try {
                filesize = Integer.parseInt(data.getString("fileSize"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // isvideo becomes true only when a duration was stored, which getVideoFileInfo does last,
        // so a file whose metadata could not be read counts as not a video.
        boolean isvideo = false;
        if (data != null && data.containsKey("duration")) {
            try {
                durationTime = Integer.parseInt(data.getString("duration"));
                isvideo = true;
                data.put("isvideo", true);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Each 15-second band of duration allows 5 MB more before compression is wanted: a
        // 20-second clip of 12 MB falls in the 15 to 30 band with limit 10, so iscompress is true,
        // while the same clip at 10 MB is not. Durations of 0 or over 120 seconds never set
        // iscompress.
        data.put("iscompress", false);
        if (durationTime < 15 && durationTime > 0) {
            if (filesize > 5) {
                data.put("iscompress", true);
            }
        } else if (durationTime < 30 && durationTime >= 15) {
            if (filesize > 10) {
                data.put("iscompress", true);
            }
        } else if (durationTime < 45 && durationTime >= 30) {
            if (filesize > 15) {

                data.put("iscompress", true);
            }
        } else if (durationTime < 60 && durationTime >= 45) {
            if (filesize > 20) {

                data.put("iscompress", true);
            }
        } else if (durationTime < 75 && durationTime >= 60) {
            if (filesize > 25) {

                data.put("iscompress", true);
            }
        } else if (durationTime < 90 && durationTime >= 75) {
            if (filesize > 30) {

                data.put("iscompress", true);
            }
        } else if (durationTime <= 120 && durationTime >= 90) {
            if (filesize > 35) {

                data.put("iscompress", true);
            }
        }
        if (isvideo) {
            int width = 0;
            int height = 0;
            if (data != null && data.containsKey("width")) {
                try {
                    width = Integer.parseInt(data.getString("width"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (data != null && data.containsKey("height")) {
                try {
                    height = Integer.parseInt(data.getString("height"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Only the product counts, so orientation does not matter: 1280x720 and 720x1280 both
            // give 921600, which reaches the 1280*720 bound and yields quality 2. Missing or
            // unparsable sizes leave 0 and give quality 4.
            int wh = width * height;

            if (wh >= 1920 * 1080) {
                data.put("quality", "1");
            } else if (wh >= 1280 * 720) {
                data.put("quality", "2");
            } else if (wh >= 960 * 540) {
                data.put("quality", "3");
            } else {
                data.put("quality", "4");
            }

        }
        return data;

    }

    /**
     * Runs one compression off the main thread: params are the source and destination paths,
     * progress is a float percent, and the result is the boolean that VideoController.convertVideo
     * returns.
     */
    public static class VideoCompressTask extends AsyncTask<String, Float, Boolean> {
        private CompressListener mListener;
        private int mQuality;

        public VideoCompressTask(CompressListener listener, int quality) {
            mListener = listener;
            mQuality = quality;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.onCompressStart();
            }
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            String srcPath = paths[0];
            String desPath = paths[1];
            return VideoController.getInstance().convertVideo(srcPath, desPath, mQuality, new VideoController.CompressProgressListener() {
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
                mListener.onProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mListener != null) {
                if (result) {
                    mListener.onSuccess();
                } else {
                    mListener.onFail();
                }
            }
        }
    }

    //视频预览封面

    /**
     * 是否是http地址
     */
    public static boolean isHttpUrl(String url){
        String pattern = "^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\\\/])+$";
        Pattern patt = Pattern.compile(pattern.trim());
        Matcher matcher = patt.matcher(url.trim());
        return matcher.matches();
    }

    public static String getVideoThumb(String path) {
        return getVideoThumb(null, path);
    }

    /**
     * Saves a quarter-size JPEG of a video frame and returns its absolute path, or an empty string
     * when no frame could be read or the file could not be written. Without a context the image
     * goes in a folder under shared external storage; with one it goes in the app's own external
     * files directory.
     */
    public static String getVideoThumb(Context context, String path) {
        boolean isHttp = isHttpUrl(path);
        Bitmap bitmap = null;
        String folderPath;
        if (context == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "IxtetoMaxiFixPlug" + File.separator + "fristFrame";
        } else {
            folderPath = context.getExternalFilesDir("fristFrame").getAbsolutePath();
        }

        File file = new File(folderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Naming by the current time in milliseconds normally gives each call its own file, so
        // earlier thumbnails are kept and accumulate.
        String imageName=String.valueOf(System.currentTimeMillis()) + ".jpg";
        File jpegFile = new File(file, imageName);
         //获取视频的缩略图
        Bitmap resultBitmap=null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network sources go through the overload taking a header map, passed empty here;
            // local paths use the plain overload.
            if(isHttp){
                retriever.setDataSource(path, new HashMap());
            }else{
                retriever.setDataSource(path);
            }

            resultBitmap = retriever.getFrameAtTime();
            if (resultBitmap == null) {
                // No frame to show, as for an audio-only file.
                return "";
            }
            int bitmapWidth = resultBitmap.getWidth();
            int bitmapHeight = resultBitmap.getHeight();
            // Both sides are divided by 4 with integer division, so a 1920x1080 frame becomes
            // 480x270.
            int scale=4;
            bitmap= Bitmap.createScaledBitmap(resultBitmap,bitmapWidth/scale,bitmapHeight/scale,true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(jpegFile.exists()){
            jpegFile.delete();
        }
        FileOutputStream fos = null;
        try {
            jpegFile.createNewFile();
            fos = new FileOutputStream(jpegFile);
            // Quality 100 is the highest JPEG setting; both bitmaps are recycled only after a
            // successful write.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            resultBitmap.recycle();
            bitmap.recycle();

        } catch (IOException e) {
            e.printStackTrace();
            // An empty string tells the caller no thumbnail was written.
            return "";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jpegFile.getAbsolutePath();
    }
}
