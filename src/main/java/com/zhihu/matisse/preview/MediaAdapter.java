/*
 * Binds each Item to a thumbnail cell in a horizontal strip, loading the picture with Glide from
 * the item's uri and using the plugin's application as the Glide context. Video items also show an
 * overlay carrying a minutes:seconds label built by getDuration, while image items hide that
 * overlay. The item's isSelected flag picks one of two cell backgrounds, so the strip can
 * highlight one entry.
 */
package com.zhihu.matisse.preview;

import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.ixteto.cloud.module.recyclerview.BaseRecyclerViewAdapter;
import com.ixteto.cloud.module.recyclerview.BaseViewHolder;
import com.bumptech.glide.Glide;
import com.zhihu.matisse.GalleryPlugin;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;

import java.util.List;

public class MediaAdapter extends BaseRecyclerViewAdapter<Item> {

    public MediaAdapter(@NonNull List<Item> data) {
        super(R.layout.module_gallery_list_item_photo, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Item item) {
        ImageView imageView = helper.getView(R.id.iv_photo);
        helper.setOnClickListener(R.id.btn_delete, new OnItemChildClickListener());
        if (MimeType.isImage(item.mimeType)) {
            helper.setVisible(R.id.layout_video, false);
            Glide.with(GalleryPlugin.getInstance().getApplication())
                    .load(item.uri)
                    .into(imageView);
        }
        if (MimeType.isVideo(item.mimeType)) {
            helper.setVisible(R.id.layout_video, true);
            // Dividing by 1000 and casting drops any partial second, so 65999 becomes 65, which is
            // shown as 01:05.
            helper.setText(R.id.tv_duration, getDuration((int) (item.duration / 1000)));
            Glide.with(GalleryPlugin.getInstance().getApplication())
                    .load(item.uri)
                    .into(imageView);
        }
        //设置选中和没选中背景
        if (item.isSelected) {
            helper.setBackgroundRes(R.id.main_layout, R.drawable.module_gallery_bg_capture_photo_selected);
        } else {
            helper.setBackgroundRes(R.id.main_layout, R.drawable.module_gallery_bg_capture_photo);
        }
    }

    /**
     * Takes whole seconds. Minutes are not wrapped into hours, so 3725 gives min 62 and sec 5, and
     * the result is "62:05". A value below ten gets a leading zero.
     */
    public String getDuration(int duration) {
        StringBuilder duStr = new StringBuilder();
        int min = duration / 60;
        if (min < 10) {
            duStr.append("0" + min);
        } else {
            duStr.append("" + min);
        }
        duStr.append(":");
        int sec = duration - (min * 60);
        if (sec < 10) {
            duStr.append("0" + sec);
        } else {
            duStr.append("" + sec);
        }
        return duStr.toString();
    }
}
