/*
 * Image view whose height follows the drawable's aspect ratio at whatever width the parent allows.
 */
package io.agora.openlive.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ScalingImageView extends AppCompatImageView {

	public ScalingImageView(Context context) {
		super(context);
	}

	public ScalingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		final Drawable d = getDrawable();

		if (d != null) {
            final int width = MeasureSpec.getSize(widthSpec);
            // Width-to-height ratio of the drawable; for example, a 400x200 image gives a factor
            // of 2, so a width of 1080 yields an exact height of 540.
            final float factor = ((float)d.getIntrinsicWidth()/(float)d.getIntrinsicHeight());
            heightSpec =
                	MeasureSpec.makeMeasureSpec((int)((float)width/factor), MeasureSpec.EXACTLY);
        }
		// Without a drawable, the parent's height spec passes through unchanged.
		super.onMeasure(widthSpec, heightSpec);
	}

}
