package io.agora.openlive.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenranix.common.ExtralKey;

import io.agora.openlive.R;

/**
 * Shows one graffiti image of the call's strip full screen; the path or URL comes in the extra
 * ExtralKey.GRAFFITI_IMG_PATH. A tap on the image or on Close goes back to the call.
 */
public class ImagePagerActivity extends Activity {
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        mImageView = findViewById(R.id.pager_image);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        mImageView.setOnClickListener(close);
        findViewById(R.id.pager_close).setOnClickListener(close);

        String path = getIntent().getStringExtra(ExtralKey.GRAFFITI_IMG_PATH);
        Glide.with(this).load(path).into(mImageView);
    }
}
