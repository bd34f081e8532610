/*
 * Binds album rows from a cursor into a RecyclerView, showing each album's display name followed
 * by its count in full-width parentheses. The row whose name equals the value given to
 * setSelection is shown blue and the others black. Clicks are forwarded to an
 * AdapterView.OnItemClickListener. The popup window calls setSelection and then
 * notifyDataSetChanged, so the highlight moves to the chosen album.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;

public class AlbumsRecyclerAdapter extends RecyclerViewCursorAdapter<AlbumsRecyclerAdapter.MyViewHolder> {

    private Context mContext;
    private AdapterView.OnItemClickListener listener;
    private String mDisplayName;

    public AlbumsRecyclerAdapter(Context context, Cursor c) {
        super(c);
        mContext = context;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelection(String selection) {
        this.mDisplayName = selection;
    }

    @Override
    protected void onBindViewHolder(MyViewHolder holder, Cursor cursor) {


        // With no cursor, nothing is bound, so a recycled view keeps whatever text and color it
        // last had.
        if (cursor == null) {
            return;
        }

        Album album = Album.valueOf(cursor);

        String displayName = album.getDisplayName(mContext);
        long count = album.getCount();

        TextView albumNameView = holder.itemView.findViewById(R.id.album_name);
        // An album named "Camera" holding 12 items shows as "Camera（12）".
        albumNameView.setText(displayName + "（" + count + "）");
        // Matching is by display name, so an empty selection leaves every row black, and two
        // albums with the same name would both be highlighted.
        if (!TextUtils.isEmpty(mDisplayName) && album.getDisplayName(mContext).equals(mDisplayName)) {
            albumNameView.setTextColor(Color.parseColor("#007AFF"));
        } else {
            albumNameView.setTextColor(Color.parseColor("#000000"));
        }

        // A new listener is attached on every bind. The position is read at click time, so it
        // reflects any moves since binding. The parent passed on is null and the id is the view's
        // id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(null, view, holder.getAdapterPosition(), view.getId());
                }
            }
        });

    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.album_list_item, viewGroup, false);
        return new MyViewHolder(view);
    }

    /**
     * item type (header/item)
     */
    @Override
    protected int getItemViewType(int position, Cursor cursor) {
        // Every row uses the same view type, 1.
        return 1;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
