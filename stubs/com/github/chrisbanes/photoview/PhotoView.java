// Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoView (not served by any registry
// here): an ImageView that shows the preview picture; zooming comes from PhotoViewAttacher.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
