/*
 * Holds the launching activity weakly, so the builder doesn't keep it reachable. SelectionCreator
 * gets it through getActivity and does nothing when it is gone. obtainMediaPathResult turns the
 * picker's serialized Media list into fastjson text.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zhihu.matisse.internal.entity.Media;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * Entry of the gallery picker: Matisse.from(activity).choose(types, exclusive)... forResult(code),
 * then obtainMediaPathResult(data) in the activity's onActivityResult.
 */
public final class Matisse {

    public static final String EXTRA_RESULT_SELECTION_MEDIA = "extra_result_selection_media";

    private final WeakReference<Activity> mContext;

    private Matisse(Activity activity) {
        mContext = new WeakReference<>(activity);
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /**
     * mediaTypeExclusive is ignored, and each call builds a new SelectionCreator.
     */
    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes);
    }

    /**
     * The chosen media in selection order, as JSON text
     * {"media":[{"mimeType":"image/jpeg","path":"/abs/file","duration":0}, ...]}.
     */
    @SuppressWarnings("unchecked")
    public static String obtainMediaPathResult(Intent data) {
        JSONArray array = new JSONArray();
        // data must carry this extra; if the list is null, the loop below throws
        // NullPointerException.
        List<Media> mediaList = (List<Media>) data.getSerializableExtra(EXTRA_RESULT_SELECTION_MEDIA);
        for (Media media : mediaList) {
            JSONObject object = new JSONObject();
            object.put("mimeType", media.mimeType);
            object.put("path", media.path);
            object.put("duration", media.duration);
            // Appended in list order, so the JSON keeps the order of the selection.
            array.add(object);
        }
        JSONObject result = new JSONObject();
        result.put("media", array);
        return result.toJSONString();
    }

    Activity getActivity() {
        // Null once the activity has been garbage-collected.
        return mContext.get();
    }
}
