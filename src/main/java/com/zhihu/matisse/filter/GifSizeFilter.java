/*
 * Refuses GIF items that are too narrow, too low or too large, and returns a localized
 * IncapableCause that names the limits. Items of other types return null at once. The width and
 * height come from a bounds-only decode of the item's content uri, and the byte size comes from
 * the item's size field.
 */
package com.zhihu.matisse.filter;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Refuses a GIF narrower or lower than the minimum, or larger than maxSizeInBytes.
 */
public class GifSizeFilter extends Filter {

    private final int mMinWidth;
    private final int mMinHeight;
    private final int mMaxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mMaxSize = maxSizeInBytes;
    }

    @Override
    protected Set<MimeType> constraintTypes() {
        // Only rows whose mimeType equals the GIF type's string are checked. Any other item
        // passes.
        return EnumSet.of(MimeType.GIF);
    }

    @Override
    public IncapableCause filter(Context context, Item item) {
        if (!needFiltering(item)) {
            return null;
        }
        // Only the bounds are decoded, not the pixels. An unreadable file keeps no size and is refused.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(item.uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException ignored) {
        }
        // All three checks are strict. With a 10 x 10 minimum, a 10 x 10 GIF passes and a 10 x 9
        // one is refused. A file of exactly maxSizeInBytes also passes.
        if (options.outWidth < mMinWidth || options.outHeight < mMinHeight || item.size > mMaxSize) {
            // The limit is shown in megabytes with one decimal. Locale.US keeps the decimal point
            // a dot: 5242880 bytes shows as 5.0.
            return new IncapableCause(context.getString(R.string.error_gif, mMinWidth, mMinHeight,
                    String.format(Locale.US, "%.1f", mMaxSize / 1024f / 1024f)));
        }
        return null;
    }
}
