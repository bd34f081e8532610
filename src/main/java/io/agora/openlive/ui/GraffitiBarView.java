/*
 * Shows a horizontal strip of images on a call screen and opens a full-screen pager when one is
 * tapped. The constructor binds the activity's gallery layout and RecyclerView and attaches an
 * adapter. addData appends an image path or URL to the shared imageLists, which the adapter reads
 * for its count and its bindings. updateUI then shows the strip only for the local-only view type,
 * and only once at least one image exists.
 */
package io.agora.openlive.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenranix.common.ExtralKey;
import com.zenranix.common.MediaConst;

import io.agora.openlive.AgoraSdk;
import io.agora.openlive.R;
import io.agora.openlive.activities.CallActivity;
import io.agora.openlive.activities.ImagePagerActivity;

import java.util.ArrayList;
import java.util.List;

public class GraffitiBarView {
    private View mediaBarLayout;
    private int viewMediaType;
    boolean isPad;

    private RecyclerView recyclerView;
    GraffitiViewAdapter adapter;
    List<ImageItem> imageLists = new ArrayList<>();

    public GraffitiBarView(int viewMediaType, boolean isPad, CallActivity activity) {
        this.viewMediaType = viewMediaType;
        this.isPad = isPad;

        setGridView(activity);
    }

    /**
     * Every other view type stays GONE; for example, local-only with 0 images stays GONE and with
     * 1 image becomes VISIBLE. Adding an image does not change visibility, so call this after
     * addData.
     */
    public void updateUI() {
        int visibility = View.GONE;
        if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_LOCAL) {
            visibility = (imageLists.size() > 0) ? View.VISIBLE : View.GONE;
        }
        mediaBarLayout.setVisibility(visibility);
    }

    public void addData(String data) {
        ImageItem imageItem = new ImageItem();
        imageItem.setImages(data);
        imageLists.add(imageItem);
        // Full refresh, so every visible item is rebound after each single append.
        adapter.notifyDataSetChanged();
    }

    public boolean hasImages() {
        return imageLists.size() > 0;
    }

    /**
     * init gridview
     */
    private void setGridView(Activity activity) {
        // Both views must exist in the activity's layout; the constructor runs this first, so
        // adapter and mediaBarLayout are set before updateUI or addData use them.
        mediaBarLayout = activity.findViewById(R.id.layout_media_gallery);
        recyclerView =  activity.findViewById(R.id.grid);

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        // Built on the application context rather than the activity, which is why the click
        // handler must add FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        adapter = new GraffitiViewAdapter(AgoraSdk.getApplication().getApplicationContext());
        recyclerView.setAdapter(adapter);
    }

    public class GraffitiViewAdapter extends RecyclerView.Adapter<GalleryHolder> {
        Context context;

        public GraffitiViewAdapter(Context context) {
            this.context = context;
        }
        @NonNull
        @Override
        public GalleryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Tablet and phone item layouts differ, but both must contain an ImageView with id
            // itemImage for GalleryHolder to find.
            int layoutId = isPad ? R.layout.pad_list_item : R.layout.list_item;
            View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
            return new GalleryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GalleryHolder holder, int position) {
            // Captured as final so the listener opens the image bound at this position, handing it
            // to ImagePagerActivity under the graffiti path extra.
            final String imageUrl = imageLists.get(position).getImages();
            Glide.with(context).load(imageUrl).into(holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    intent.putExtra(ExtralKey.GRAFFITI_IMG_PATH, imageUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return imageLists.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which stays consistent only while items are appended,
            // as addData does.
            return position;
        }
    }

    public class GalleryHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        public GalleryHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.itemImage);
        }
    }

    /**
     * Holds one image path or URL, as given to addData and loaded by Glide.
     */
    public class ImageItem {
        private String images;

        public String getImages() {
            return images;
        }

        public void setImages(String images) {
            this.images = images;
        }
    }

    public void finilize() {

    }
}
