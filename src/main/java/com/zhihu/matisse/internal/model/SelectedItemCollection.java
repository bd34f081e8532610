/*
 * Keeps the selection in a LinkedHashSet, so Item.equals removes duplicates while the set keeps
 * the order of picking. onCreate must be called before any other method, because it creates the
 * set. One bundle format serves for saved state and for handing the selection to and from
 * PreviewActivity. The limit and the filters are read from SelectionSpec on every call.
 */
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.os.Bundle;

import com.zhihu.matisse.R;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.Media;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The picked items, in the order they were picked, up to SelectionSpec.maxSelectable.
 */
public class SelectedItemCollection {

    private static final String STATE_SELECTION = "state_selection";

    private final Context mContext;
    private Set<Item> mItems;

    public SelectedItemCollection(Context context) {
        mContext = context;
    }

    /**
     * Takes the selection of a getDataWithBundle() or onSaveInstanceState bundle, or starts empty
     * when bundle is null.
     */
    public void onCreate(Bundle bundle) {
        if (bundle == null) {
            mItems = new LinkedHashSet<>();
        } else {
            List<Item> saved = bundle.getParcelableArrayList(STATE_SELECTION);
            // Copying into a LinkedHashSet keeps the saved order and drops any repeated item.
            mItems = new LinkedHashSet<>(saved);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Copies the set into an ArrayList, because the bundle stores a parcelable list under this
        // key.
        outState.putParcelableArrayList(STATE_SELECTION, new ArrayList<>(mItems));
    }

    public Bundle getDataWithBundle() {
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        return bundle;
    }

    public boolean add(Item item) {
        // Returns false and changes nothing when an equal item is already present. The limit is
        // not checked here, so callers check isAcceptable first.
        return mItems.add(item);
    }

    public boolean remove(Item item) {
        return mItems.remove(item);
    }

    public List<Item> asList() {
        return new ArrayList<>(mItems);
    }

    public boolean isSelected(Item item) {
        return mItems.contains(item);
    }

    public int count() {
        return mItems.size();
    }

    public boolean maxSelectableReached() {
        // With maxSelectable 9, nine picked items make this true. The >= also covers a selection
        // already larger than the limit.
        return mItems.size() >= currentMaxSelectable();
    }

    public int currentMaxSelectable() {
        return SelectionSpec.getInstance().maxSelectable;
    }

    /**
     * Why the item can't be added: the limit is reached or a filter refuses it. null when it can
     * be added.
     */
    public IncapableCause isAcceptable(Item item) {
        // The limit is checked before the filters, so a full selection gives the count message
        // even for an item that a filter would also refuse.
        if (maxSelectableReached()) {
            return new IncapableCause(String.format(mContext.getString(R.string.module_gallery_max_capture_count),
                    String.valueOf(currentMaxSelectable())));
        }
        // Filters run in list order, and the first one that refuses decides the message.
        for (Filter filter : SelectionSpec.getInstance().filters) {
            IncapableCause cause = filter.filter(mContext, item);
            if (cause != null) {
                return cause;
            }
        }
        return null;
    }

    /**
     * The whole selection, in selection order, for the "extra_result_selection_media" extra.
     */
    public ArrayList<Media> getMediaList() {
        return getMediaList(asList());
    }

    /**
     * Copies only mimeType, duration and path into each Media, in the order of the given list.
     */
    public ArrayList<Media> getMediaList(List<Item> items) {
        ArrayList<Media> mediaList = new ArrayList<>();
        for (Item item : items) {
            Media media = new Media();
            media.mimeType = item.mimeType;
            media.duration = item.duration;
            media.path = item.path;
            mediaList.add(media);
        }
        return mediaList;
    }
}
