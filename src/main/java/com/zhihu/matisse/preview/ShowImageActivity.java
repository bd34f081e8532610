/*
 * Shows one image full screen with pinch zoom, taking a uri string from the "path" extra, and the
 * back button simply finishes. Glide decodes the image as a bitmap asynchronously into a
 * PhotoView. Its listener then updates the PhotoViewAttacher so that zoom and fit match the loaded
 * bitmap.
 */
package com.zhihu.matisse.preview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.zhihu.matisse.R;

public class ShowImageActivity extends AppCompatActivity {

    private PhotoView mPhotoView;
    private ImageView mBackView;
    private String mPath;

    /**
     * The path must be a uri string that Uri.parse can read, since onCreate loads it that way.
     */
    public static void launch(Context context, String path) {
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_gallery_activity_show_image);
        mPath = getIntent().getStringExtra("path");
        mPhotoView = findViewById(R.id.photo_view);
        mBackView = findViewById(R.id.btn_back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Created before the request so the listener can capture it. update() then recomputes
        // scaling for the bitmap once it is shown.
        PhotoViewAttacher attacher = new PhotoViewAttacher(mPhotoView);
        Glide.with(this)
                .asBitmap()
                .load(Uri.parse(mPath))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                                   Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        attacher.update();
                        // Returning false lets Glide hand the bitmap to the PhotoView target as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default, and nothing
                        // else is shown to the user.
                        return false;
                    }
                })
                .into(mPhotoView);
    }
}
