/*
 * Shows one Item inside the preview pager. The item travels as a Parcelable in the fragment
 * arguments, is read in onCreate and drawn in onCreateView. Images load through Glide into a
 * zoomable PhotoView. Videos show the same still with zoom disabled, plus a play button that opens
 * MediaPlayerActivity with the item's uri string.
 */
package com.zhihu.matisse.preview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixteto.cloud.common.utils.LogUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;

public class PreviewFragment extends Fragment implements View.OnClickListener {

    private Item mMediaItem;
    private PhotoView mPhotoView;
    private ImageView mVideoView;

    /**
     * Keeping the item in the arguments lets the system rebuild the fragment with its item after
     * recreation, which a constructor field would not survive.
     */
    public static PreviewFragment newInstance(Item item) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every item needs a non-null uri here, because the log call invokes toString on it.
        mMediaItem = getArguments().getParcelable("data");
        LogUtil.d("item:", mMediaItem.uri.toString());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.module_gallery_fragment_preview, container, false);
        mVideoView = view.findViewById(R.id.iv_video);
        mVideoView.setOnClickListener(this);

        mPhotoView = view.findViewById(R.id.photo_view);
        refreshPhotoView(mMediaItem);
        return view;
    }

    /**
     * Glide loads the bitmap asynchronously, so the attacher is refreshed in onResourceReady to
     * fit zoom bounds to the real image. Returning false in both callbacks leaves Glide's normal
     * delivery to the view unchanged. A mime type that is neither image nor video keeps the
     * layout's default visibility.
     */
    public void refreshPhotoView(Item item) {
        PhotoViewAttacher attacher = new PhotoViewAttacher(mPhotoView);
        Glide.with(this)
                .asBitmap()
                .load(item.uri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                                   Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        attacher.update();
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(mPhotoView);

        if (MimeType.isImage(item.mimeType)) {
            mVideoView.setVisibility(View.GONE);
            mPhotoView.setClickable(true);
            mPhotoView.setEnabled(true);
        }
        if (MimeType.isVideo(item.mimeType)) {
            mVideoView.setVisibility(View.VISIBLE);
            mPhotoView.setClickable(false);
            mPhotoView.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_video) {
            // A null uri is passed on as an empty string.
            MediaPlayerActivity.launch(getActivity(), mMediaItem.uri != null ? mMediaItem.uri.toString() : "");
        }
    }
}
