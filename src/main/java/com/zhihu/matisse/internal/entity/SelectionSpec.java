/*
 * Holds the picker's settings in one process-wide instance, created by the holder class the first
 * time getInstance is called. getCleanInstance resets that same object to defaults before a new
 * configuration is written into it. Loaders, adapters and SelectedItemCollection all read from it
 * at call time, so every one of them sees the latest values.
 */
package com.zhihu.matisse.internal.entity;

import android.support.annotation.StyleRes;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.engine.impl.PicassoEngine;
import com.zhihu.matisse.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The settings of the running picker, filled by SelectionCreator.
 */
public final class SelectionSpec {

    public Set<MimeType> mimeTypeSet;
    @StyleRes
    public int themeId;
    public int maxSelectable;
    public List<Filter> filters;
    public ImageEngine imageEngine;

    private SelectionSpec() {
        reset();
    }

    public static SelectionSpec getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static SelectionSpec getCleanInstance() {
        SelectionSpec selectionSpec = getInstance();
        selectionSpec.reset();
        return selectionSpec;
    }

    /**
     * Defaults: every MIME type from MimeType.ofAll, the Dracula theme, one selectable item, no
     * filters and Picasso thumbnails.
     */
    private void reset() {
        mimeTypeSet = MimeType.ofAll();
        themeId = R.style.Matisse_Dracula;
        maxSelectable = 1;
        filters = new ArrayList<>();
        imageEngine = new PicassoEngine();
    }

    /**
     * The JVM initializes this class only on its first access, which yields a single instance
     * without any explicit locking.
     */
    private static final class InstanceHolder {
        private static final SelectionSpec INSTANCE = new SelectionSpec();
    }
}
