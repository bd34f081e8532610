package com.ixteto.cloud.maxifix.plugin.target;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Glide target that puts the loaded drawable, at its own size, on the right of the TextView.
 */
public class RightTextViewTarget extends ViewTarget<TextView, Drawable> {

    public RightTextViewTarget(TextView view) {
        super(view);
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        // setCompoundDrawables draws with the bounds as given, so they are set first.
        resource.setBounds(0, 0, resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
        view.setCompoundDrawables(null, null, resource, null);
    }
}
