package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Loads the picker grid's thumbnails.
 */
public interface ImageEngine {

    /**
     * Loads a square thumbnail, resize x resize pixels, center-cropped.
     */
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
}
