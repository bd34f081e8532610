/*
 * Wraps whatever background the layout already has in a CustomDrawable and installs that as the
 * background. After every layout pass it gives the drawable a rectangle path taken from the child
 * with id region_view, pulled in by 3dp on each side. The path uses coordinates relative to this
 * layout, which is also the drawable's coordinate space.
 */
package com.ixteto.cloud.maxifix.plugin.view;

import android.content.Context;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixteto.cloud.maxifix.plugin.R;

public class CustomLayout extends RelativeLayout {

    private Context mContext;
    private CustomDrawable mCustomDrawable;

    public CustomLayout(@NonNull Context context) {
        this(context,null);
    }

    public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs , 0);
    }

    public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // Runs after super() has applied the XML attributes, so getBackground() returns the
        // background declared in XML; it is null when none was set.
        mCustomDrawable = new CustomDrawable(getBackground());
        setBackground(mCustomDrawable);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The child's left, top, right and bottom are only final once super.onLayout has placed
        // the children, so the path must be rebuilt after that call.
        super.onLayout(changed, left, top, right, bottom);
        //重新设置镂空区域的Path
        resetBackgroundHoleArea();
    }

    private void resetBackgroundHoleArea() {
        //根据 id 找到目标镂空的View
        View regionView = findViewById(R.id.region_view);
        //设置镂空区域的Path
        Path path = null;
        // When there is no region_view child, the path stays null and the drawable keeps whatever
        // path it had before.
        if (regionView != null ) {
            path = new Path();
            //使用相对父布局的坐标，四边各向内收缩 3dp
            path.addRect(regionView.getLeft() + dp2Px(3), regionView.getTop() + dp2Px(3), regionView.getRight() -dp2Px(3),
                    regionView.getBottom() - dp2Px(3), Path.Direction.CW);
        }
        //设置 CustomDrawable 的镂空路径
        if (path != null) mCustomDrawable.setSrcPath(path);
    }


    public int dp2Px(Context context, float dipValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 2.75 gives
        // 8.25 + 0.5 = 8.75, which becomes 8.
        return (int) (dipValue * scale + 0.5f);
    }

    public int dp2Px(float dipValue)
    {
        // Relies on mContext having been set in initView, which every constructor reaches.
        final float scale = mContext.getResources().getDisplayMetrics().density;

        return (int) (dipValue * scale + 0.5f);
    }
}
