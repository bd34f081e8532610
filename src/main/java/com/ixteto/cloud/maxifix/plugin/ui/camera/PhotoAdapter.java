package com.ixteto.cloud.maxifix.plugin.ui.camera;

import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.CarPhoto;
import com.ixteto.cloud.module.recyclerview.BaseRecyclerViewAdapter;
import com.ixteto.cloud.module.recyclerview.BaseViewHolder;

import java.util.List;
import java.util.Locale;

/**
 * The strip of taken photos and videos. A photo shows its picture, a video its thumbnail and
 * duration; the frame marks the selected entry, a veil marks a photo still uploading, and the
 * delete button is reported as a child click.
 */
public class PhotoAdapter extends BaseRecyclerViewAdapter<CarPhoto> {

    public PhotoAdapter(@NonNull List<CarPhoto> data) {
        super(R.layout.camera_list_item_photo, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CarPhoto item) {
        ImageView imageView = helper.getView(R.id.iv_photo);
        helper.setOnClickListener(R.id.btn_delete, new OnItemChildClickListener());
        boolean isVideo = "video".equals(item.mimeType);
        helper.setVisible(R.id.layout_video, isVideo);
        if (isVideo) {
            helper.setText(R.id.tv_duration, getDuration(item.duration));
        }
        Glide.with(imageView.getContext().getApplicationContext())
                .load(isVideo ? item.thumbPath : item.path)
                .into(imageView);
        helper.setVisible(R.id.layout_progress, item.isProgress);
        helper.setBackgroundRes(R.id.main_layout, item.isSelected
                ? R.drawable.camera_bg_photo_selected : R.drawable.camera_bg_photo);
    }

    /**
     * Whole seconds as mm:ss, e.g. 65 as "01:05".
     */
    private String getDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
