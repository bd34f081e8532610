/*
 * Binds each cursor row to a grid cell. The adapter rebuilds an Item from the row, asks the
 * configured image engine for a square thumbnail, shows a formatted duration for videos, and
 * checks the mark when the shared SelectedItemCollection holds an equal item. Taps go to the
 * listener. The adapter never changes the selection itself, so whoever does must call
 * notifyDataSetChanged afterwards.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;

/**
 * The picker grid: one cell per media row of the album cursor, with a check mark that shows the
 * selection and a duration for videos.
 */
public class AlbumMediaAdapter extends RecyclerViewCursorAdapter<AlbumMediaAdapter.MediaViewHolder> {

    private final Context mContext;
    private final SelectedItemCollection mSelectedCollection;
    private final OnMediaClickListener mListener;
    /**
     * A solid color drawable shown in each cell until its thumbnail has loaded.
     */
    private final Drawable mPlaceholder = new ColorDrawable(0xFF37474F);
    private final int mThumbnailSize;

    public AlbumMediaAdapter(Context context, SelectedItemCollection selectedCollection, int spanCount,
                             OnMediaClickListener listener) {
        // Starts with no cursor, so the grid has no cells until swapCursor supplies the album's
        // rows.
        super(null);
        mContext = context;
        mSelectedCollection = selectedCollection;
        mListener = listener;
        // One column's width in pixels. A 1080-pixel-wide screen with 3 columns asks for 360 x 360
        // thumbnails, and integer division drops any remainder.
        mThumbnailSize = context.getResources().getDisplayMetrics().widthPixels / spanCount;
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.module_gallery_media_grid_item, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(MediaViewHolder holder, Cursor cursor) {
        // The base class has already moved the cursor to this position.
        final Item item = Item.valueOf(cursor);
        SelectionSpec.getInstance().imageEngine.loadThumbnail(mContext, mThumbnailSize, mPlaceholder, holder.thumbnail, item.uri);

        if (MimeType.isVideo(item.mimeType)) {
            holder.duration.setVisibility(View.VISIBLE);
            // Duration is stored in milliseconds. Dividing by 1000 gives whole seconds, so 75500
            // ms shows as 01:15.
            holder.duration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        } else {
            holder.duration.setVisibility(View.GONE);
        }

        // Uses Item.equals, so this freshly read item matches the copy stored in the selection.
        boolean selected = mSelectedCollection.isSelected(item);
        holder.check.setSelected(selected);
        holder.check.setText(selected ? "✓" : "");

        // Listeners are set again on every bind. Otherwise a recycled holder would keep the item
        // of an earlier row.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onMediaClick(item);
            }
        });
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCheckClick(item);
            }
        });
    }

    @Override
    protected int getItemViewType(int position, Cursor cursor) {
        // Every row uses the same cell layout.
        return 0;
    }

    public interface OnMediaClickListener {
        /** The cell was tapped: preview it. */
        void onMediaClick(Item item);

        /** The check mark was tapped: select or unselect it. */
        void onCheckClick(Item item);
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView duration;
        final TextView check;

        MediaViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.media_thumbnail);
            duration = itemView.findViewById(R.id.video_duration);
            check = itemView.findViewById(R.id.check_view);
        }
    }
}
