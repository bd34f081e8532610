package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

/**
 * A rule an item must pass before it can be selected.
 */
public abstract class Filter {

    /**
     * The types this filter looks at; items of other types always pass.
     */
    protected abstract Set<MimeType> constraintTypes();

    /**
     * @return why the item can't be selected, or null when it may be
     */
    public abstract IncapableCause filter(Context context, Item item);

    protected boolean needFiltering(Item item) {
        for (MimeType type : constraintTypes()) {
            if (type.toString().equals(item.mimeType)) {
                return true;
            }
        }
        return false;
    }
}
