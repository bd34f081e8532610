/*
 * Inflates a splash layout into itself, sets its icon view to 500 by 500 pixels, and plays an
 * animated GIF in it through Glide.
 */
package com.ixteto.cloud.maxifix.plugin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixteto.cloud.maxifix.plugin.R;
import com.bumptech.glide.Glide;

public class SplashView extends RelativeLayout {

    private ImageView mIconView;

    public SplashView(Context context){
        this(context,null);
    }

    public SplashView(Context context,AttributeSet attrs){
        this(context,attrs,0);
    }

    public SplashView(Context context,AttributeSet attrs,int defStyleAttr){
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.layout_splash,this);

        mIconView =  findViewById(R.id.iv_icon);

        ViewGroup.LayoutParams layoutParams = mIconView.getLayoutParams();
        // These are raw pixels, not dp, so the icon's physical size changes with screen density.
        layoutParams.width = 500;
        layoutParams.height = 500;
        mIconView.setLayoutParams(layoutParams);
        // Glide.with(this) binds the request to the lifecycle of the view's host, so loading stops
        // when that host is destroyed.
        Glide.with(this).asGif().load(R.drawable.loading).into(mIconView);
    }
}
