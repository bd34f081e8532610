/*
 * Fills a Toolbar with a left container, a right container and a title from an inflated layout,
 * then builds clickable items into the containers from lists of ToolBarItem. Each item becomes a
 * view according to its type: 1 is a plain text label, 2 is a fixed-size image, and 3 is text with
 * an icon attached through a Glide target. Every click goes through fireEvent, which reports the
 * item id under the event name "navCallBack" to the listener given to setListener. Icons are read
 * from the app's assets with Glide caching switched off. The constructor's init must have run
 * before the builders or setTitleView are called, because they use the views it looks up.
 */
package com.ixteto.cloud.maxifix.plugin.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.TitleItem;
import com.ixteto.cloud.maxifix.plugin.bean.ToolBarItem;
import com.ixteto.cloud.maxifix.plugin.component.IEventListener;
import com.ixteto.cloud.maxifix.plugin.target.LeftTextViewTarget;
import com.ixteto.cloud.maxifix.plugin.target.RightTextViewTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class IxtetoToolBar extends Toolbar {

    /**
     * Used to create the item views and to start the Glide requests.
     */
    private Context mContext;
    private LinearLayout mLeftLayout;
    private LinearLayout mRightLayout;
    private TextView mTitleView;

    /**
     * May be null. Click handlers read this field when the click happens, so a listener set after
     * the items are built still receives their clicks.
     */
    private IEventListener listener;

    public void setListener(IEventListener listener) {
        this.listener = listener;
    }

    public IxtetoToolBar(Context context) {
        this(context,null);
    }

    public IxtetoToolBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public IxtetoToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        // Inflating with this as the root puts the layout's children straight into the toolbar,
        // which the findViewById calls below depend on.
        inflate(mContext, R.layout.layout_toolbar, this);

        mLeftLayout = findViewById(R.id.layout_left);
        mRightLayout = findViewById(R.id.layout_right);

        mTitleView = findViewById(R.id.tv_title);

    }

    /**
     * Clears the right container before rebuilding it, so passing null or an empty list leaves it
     * empty. Items whose type is not 1, 2 or 3 are skipped without any view being created.
     */
    public void initRightView(List<ToolBarItem> list) {
        mRightLayout.removeAllViews();
        if(list != null && list.size() > 0){
            for (final ToolBarItem item : list){
                // The checks are separate ifs, but an item has a single type, so at most one
                // branch runs for each item.
                if(item.type == 1){
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(mContext);
                    textView.setLayoutParams(layoutParams);
                    textView.setText(item.getDesc());
                    textView.setSingleLine(true);
                    // The single-argument setTextSize takes scaled pixels (sp).
                    textView.setTextSize(item.getFontSize());
                    // An empty colour keeps the TextView's default colour. A string
                    // Color.parseColor cannot read, such as "blue1", throws
                    // IllegalArgumentException, and the label falls back to black.
                    if(!TextUtils.isEmpty(item.color)){
                        try{
                            textView.setTextColor(Color.parseColor(item.color));
                        }catch (Exception e){
                            textView.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Because item is final, each anonymous listener keeps the item from
                            // its own loop iteration.
                            fireEvent(item.id);
                        }
                    });
                    mRightLayout.addView(textView);
                }
                if(item.type == 2){
                    // Images get a fixed box of 45 by 22 dp, converted to pixels by AndroidUtils.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(AndroidUtils.dp2px(mContext,45), AndroidUtils.dp2px(mContext,22));
                    ImageView imageView = new ImageView(mContext);
                    imageView.setLayoutParams(layoutParams);
                    setImageView(imageView,item.iconSrc);
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fireEvent(item.id);
                        }
                    });
                    mRightLayout.addView(imageView);
                }
                if(item.type == 3){
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(mContext);
                    textView.setSingleLine(true);
                    textView.setLayoutParams(layoutParams);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setText(item.getDesc());
                    textView.setTextSize(item.getFontSize());
                    if(!TextUtils.isEmpty(item.color)){
                        try{
                            textView.setTextColor(Color.parseColor(item.color));
                        }catch (Exception e){
                            textView.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // fireEvent checks the listener again, so this handler and the
                            // handlers without this check behave the same way.
                            if(null != listener) {
                                fireEvent(item.id);
                            }
                        }
                    });
                    // The icon loads asynchronously. The text view is added at once, and
                    // RightTextViewTarget receives the image when Glide delivers it.
                    setRightDrawable(textView,item.iconSrc);
                    mRightLayout.addView(textView);
                }

            }
        }
    }

    /**
     * Every click from every item ends up here. When no listener is set, the click is ignored.
     */
    private void fireEvent(String id){
        if(listener != null) {
            listener.onFireEvent("navCallBack", id);
        }
    }

    /**
     * Builds the left container with the same rules and the same type-to-view mapping as
     * initRightView.
     */
    public void initLeftView(List<ToolBarItem> list) {
        mLeftLayout.removeAllViews();
        if(list != null && list.size() > 0){
            for (final ToolBarItem item : list){
                if(item.type == 1){
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(mContext);
                    textView.setLayoutParams(layoutParams);
                    textView.setText(item.getDesc());
                    textView.setSingleLine(true);
                    textView.setTextSize(item.getFontSize());
                    if(!TextUtils.isEmpty(item.color)){
                        try{
                            textView.setTextColor(Color.parseColor(item.color));
                        }catch (Exception e){
                            textView.setTextColor(Color.parseColor("#000000"));
                        }
                    }

                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(null != listener) {
                                fireEvent(item.id);
                            }
                        }
                    });
                    mLeftLayout.addView(textView);
                }
                if(item.type == 2){
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(AndroidUtils.dp2px(mContext,45),AndroidUtils.dp2px(mContext,22));
                    ImageView imageView = new ImageView(mContext);
                    imageView.setLayoutParams(layoutParams);
                    setImageView(imageView,item.iconSrc);
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(null != listener) {
                                fireEvent(item.id);
                            }
                        }
                    });
                    mLeftLayout.addView(imageView);
                }
                if(item.type == 3){
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(mContext);
                    textView.setLayoutParams(layoutParams);
                    textView.setSingleLine(true);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setText(item.getDesc());
                    textView.setTextSize(item.getFontSize());
                    if(!TextUtils.isEmpty(item.color)){
                        try{
                            textView.setTextColor(Color.parseColor(item.color));
                        }catch (Exception e){
                            textView.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    // For type 3 on the left, the icon goes through LeftTextViewTarget instead of
                    // RightTextViewTarget.
                    setLeftDrawable(textView,item.iconSrc);
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fireEvent(item.id);
                        }
                    });
                    mLeftLayout.addView(textView);
                }
            }
        }
    }

    private void setLeftDrawable(final TextView textView, String iconSrc) {
        String url = "file:///android_asset/apps/__UNI__A865019/www" + iconSrc +"@2x.png";

        RequestOptions options = new RequestOptions();
        // With the memory cache skipped and the disk strategy set to NONE, every call reads the
        // file from assets again.
        options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);

        // Using the application context ties the request to the application's lifecycle rather
        // than to an Activity's.
        Glide.with(mContext.getApplicationContext()).setDefaultRequestOptions(options).load(url).into(new LeftTextViewTarget(textView));
    }

    private void setRightDrawable(final TextView textView, String iconSrc) {
        String url = "file:///android_asset/apps/__UNI__A865019/www" + iconSrc + "@2x.png";

        RequestOptions options = new RequestOptions();
        options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);

        Glide.with(mContext.getApplicationContext()).setDefaultRequestOptions(options).load(url).into(new RightTextViewTarget(textView));
    }

    private void setImageView(ImageView imageView,String iconSrc){
        String url = "file:///android_asset/apps/__UNI__A865019/www" + iconSrc + "@2x.png";
        RequestOptions options = new RequestOptions();
        options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        // The image is loaded straight into the ImageView, without a custom target.
        Glide.with(mContext.getApplicationContext()).setDefaultRequestOptions(options).load(url).into(imageView);
    }

    /**
     * The name is always applied, and the colour only when it is non-empty. Unlike the item
     * builders there is no fallback here, so an unreadable colour string passes
     * IllegalArgumentException up to the caller.
     */
    public void setTitleView(TitleItem titleItem) {
        mTitleView.setText(titleItem.name);

        if(!TextUtils.isEmpty(titleItem.color)){
            mTitleView.setTextColor(Color.parseColor(titleItem.color));
        }

        // fontSize is read as scaled pixels (sp).
        mTitleView.setTextSize(titleItem.fontSize);
    }
}
