/*
 * Glide loads the image named by the launching intent into the view under the panel. Every control
 * click goes through the one onClick, which picks the action by view id. The panel is kept in a
 * field from onCreate until onDestroy releases it.
 */
package io.agora.openlive.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenranix.common.ExtralKey;

import io.agora.openlive.R;
import io.agora.openlive.ui.StarWhitePanel;

/**
 * Draws over a captured screen image: the image of the extra ExtralKey.RECORD_IMG_PATH lies under
 * a StarWhitePanel, with pen, eraser, clean and close controls.
 */
public class EditImageActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate and used by onClick and onDestroy, so neither may run before setContentView
     * has inflated the panel.
     */
    private StarWhitePanel mPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        ImageView imageView = findViewById(R.id.edit_image);
        mPanel = findViewById(R.id.edit_panel);
        findViewById(R.id.edit_pen).setOnClickListener(this);
        findViewById(R.id.edit_eraser).setOnClickListener(this);
        findViewById(R.id.edit_clean).setOnClickListener(this);
        findViewById(R.id.edit_close).setOnClickListener(this);

        String path = getIntent().getStringExtra(ExtralKey.RECORD_IMG_PATH);
        // Glide ties the load to this activity's lifecycle, so a load still running is dropped
        // when the activity is destroyed.
        Glide.with(this).load(path).into(imageView);
    }

    @Override
    public void onClick(View v) {
        // Only the four controls registered in onCreate reach here; any other id falls through and
        // does nothing.
        int id = v.getId();
        if (id == R.id.edit_pen) {
            mPanel.setMode(StarWhitePanel.Pen);
        } else if (id == R.id.edit_eraser) {
            mPanel.setMode(StarWhitePanel.Eraser);
        } else if (id == R.id.edit_clean) {
            mPanel.clean();
        } else if (id == R.id.edit_close) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the panel's screen-sized bitmap.
        mPanel.finilize();
    }
}
