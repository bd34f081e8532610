/*
 * Helps choose camera sizes and builds video thumbnails. The size pickers sort the given list in
 * place by width, using the ascending or descending comparator held in static fields. equalRate
 * screens for a width-to-height ratio near 4:3. getVideoThumb saves a video frame as a full-size
 * JPEG under Constant.THUMB_DIR and reports the outcome as a JSON string.
 */
package com.ixteto.cloud.maxifix.plugin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtil {

    /**
     * Both comparators hold no state, so one shared instance of each serves every call.
     */
    private static CameraSizeComparator sizeComparator = new CameraSizeComparator();
    private static CameraSizeDownComparator sizeDownComparator = new CameraSizeDownComparator();


    /**
     * Sorts in place widest first and returns the same list object, so the caller's list is
     * reordered too.
     */
    public static List<Camera.Size> getSize(List<Camera.Size> allSupportedSize) {
        Collections.sort(allSupportedSize, sizeDownComparator);
        return allSupportedSize;
    }

    /**
     * 选择合适的分辨率 并不是越大越好
     *
     * @return 最终返回的分辨率，首先判断长宽比例 再获取最小的 分辨率
     */
    public static Camera.Size getPreviewSize(List<Camera.Size> list, int threshold) {
        // Sorts the caller's list in place by width, narrowest first. It picks the first size
        // wider than threshold with a ratio close to 4:3. If none matches, it picks the widest. For
        // threshold=800 and sizes 640x480, 1024x768, 1280x720 it picks 1024x768.
        if(list==null || list.size()==0){return null;}
        Collections.sort(list, sizeComparator);
        int i = 0;
        for (Camera.Size s : list) {
            if ((s.width > threshold) && equalRate(s, 1.33f)) {
                LogUtil.d("最终设置预览尺寸:w = " + s.width + "h = " + s.height+"");
                break;
            }
            i++;
        }
        // When the loop finds no match, i equals the size and stepping back selects the last,
        // widest entry.
        if (i == list.size())
            i--;


        return list.get(i);
    }

    /**
     * 选择合适的分辨率 并不是越大越好
     *
     * @return 最终返回的分辨率，首先判断长宽比例 再获取最小的 分辨率
     */
    public static Camera.Size getPictureSize(List<Camera.Size> list, int threshold) {
        if(list==null || list.size()==0){return null;}
        Collections.sort(list, sizeComparator);
        int i = 0;
        for (Camera.Size s : list) {
            if ((s.width > threshold) && equalRate(s, 1.33f)) {
                LogUtil.d("最终设置图片尺寸:w = " + s.width + "h = " + s.height+"");
                break;
            }
            i++;
        }
        if (i == list.size())
            i--;

        return list.get(i);
    }

    /**
     * 判断比例是否合适
     *
     * @param s    Size对象
     * @param rate 宽高比例
     */
    public static boolean equalRate(Camera.Size s, float rate) {
        // Accepts a ratio within 0.2 of rate either side: with 1.33, 640x480 (1.333) passes, while
        // 1280x720 (1.778) and a square size (1.0) fail.
        float r = (float) (s.width) / (float) (s.height);
        if (Math.abs(r - rate) <= 0.2) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Orders by width only, narrowest first; sizes with equal width but different heights compare
     * as equal and keep their original relative order, since Collections.sort is stable.
     */
    public static class CameraSizeComparator implements Comparator<Camera.Size> {
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return 1;
            } else {
                return -1;
            }
        }

    }

    /**
     * Mirror of CameraSizeComparator, widest first, used by getSize.
     */
    public static class CameraSizeDownComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return -1;
            } else {
                return 1;
            }
        }

    }

    /**
     * Returns a JSON string with path and a result code that stays 0 unless the frame is written.
     * On success result becomes 1, and duration in whole seconds and thumbName are added.
     */
    public static String getVideoThumb(Context context, String path){
        JSONObject result = new JSONObject();
        result.put("path",path);
        File file = new File(Constant.THUMB_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        String name = new File(path).getName();
        // The name comes only from the source file's name via DeviceUtil.getMd5Value, not its
        // folder, so calls for files with the same name write to the same JPEG, replacing it.
        String fileName = DeviceUtil.getMd5Value(name) + ".jpg";
        File jpegFile = new File(file, fileName);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

            result.put("result", 0);
            retriever.setDataSource(path);
            String  duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Bitmap resultBitmap = retriever.getFrameAtTime();
            // No frame, as for audio-only input, returns early with result still 0; the finally
            // block still releases the retriever.
            if (resultBitmap == null) {
                return result.toJSONString();
            }
            if (jpegFile.exists()) {
                jpegFile.delete();
            }
            FileOutputStream fos = null;
            try {
                jpegFile.createNewFile();
                fos = new FileOutputStream(jpegFile);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                resultBitmap.recycle();
                // Duration metadata is in milliseconds; dividing by 1000 truncates, so 61999
                // becomes 61 seconds.
                result.put("duration", (int) (Long.parseLong(duration) / 1000L));
                result.put("thumbName", fileName);
                result.put("result", 1);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result.toJSONString();

    }
}
