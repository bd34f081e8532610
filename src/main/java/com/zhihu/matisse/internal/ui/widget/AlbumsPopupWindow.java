/*
 * Drop-down album picker: a PopupWindow holding a RecyclerView fed by a cursor adapter, opened and
 * closed by clicks on an anchor view, with an arrow image flipping between up and down icons.
 * setArrowView, setPopupAnchorView and setDropView must be called before setSelectedTextView,
 * which attaches the click listener to the anchor. setAdapter must be called before the anchor is
 * clicked or a selection is made. Choosing a position dismisses the popup, marks the album in the
 * adapter, shows its name in the selected text view and notifies the item-selected listener.
 */
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixteto.cloud.common.utils.LogUtil;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.ui.adapter.AlbumsRecyclerAdapter;
import com.zhihu.matisse.internal.ui.adapter.RecyclerViewCursorAdapter;
import com.zhihu.matisse.internal.utils.Platform;

public class AlbumsPopupWindow {
    /**
     * Caps how many rows' height the list reserves; longer lists scroll inside that height.
     */
    private static final int MAX_SHOWN_COUNT = 8;

    private PopupWindow mPopupWindow;
    private RecyclerView mRecyclerView;
    private ImageView mArrowView;
    private View mAnchorView;
    private View mDropView;
    private Context mContext;
    private RecyclerViewCursorAdapter mAdapter;
    private TextView mSelected;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;

    public AlbumsPopupWindow(@NonNull Context context) {
        mContext = context;
        mPopupWindow = new PopupWindow(context, null,
                R.attr.popupWindowStyle);

        View root = View.inflate(context, R.layout.pop_window_album, null);
        mRecyclerView = root.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        mPopupWindow.setContentView(root);
        // The width is 300 dp, converted to pixels for the current screen density.
        mPopupWindow.setWidth(dp2px(mContext, 300));
        mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Together with focusable and outside-touchable, a non-null background lets taps outside
        // the popup and the back key dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Every dismissal, whether by an outside tap, the back key or code, resets the arrow to
        // unselected with the down icon, so mArrowView must be set before the popup can close.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mArrowView.setSelected(false);
                hideAnimation();
            }
        });
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Lets callers choose an album by cursor position without a tap, for example to preselect one;
     * the position must be a valid row in the adapter's cursor.
     */
    public void setSelection(Context context, int position) {
        onItemSelected(context, position);
    }

    private void onItemSelected(Context context, int position) {
        // dismiss() does nothing when the popup is not showing, so the arrow is reset here
        // directly as well.
        if (mArrowView.isSelected()) {
            hideAnimation();
        }
        mArrowView.setSelected(false);
        mPopupWindow.dismiss();

        Cursor cursor = mAdapter.getCursor();
        // The adapter's own cursor is moved to the row, so the album read here is the one shown at
        // that position.
        cursor.moveToPosition(position);
        Album album = Album.valueOf(cursor);
        String displayName = album.getDisplayName(context);
        ((AlbumsRecyclerAdapter) mAdapter).setSelection(displayName);
        // Rebinds every row so the blue highlight moves to the newly selected name.
        mAdapter.notifyDataSetChanged();
        // setSelectedTextView hides the text, so the first selection fades it in from alpha 0 to 1
        // over the platform's long animation time; later selections only replace the text.
        if (mSelected.getVisibility() == View.VISIBLE) {
            mSelected.setText(displayName);
        } else {
            // transit selection indicator
            if (Platform.hasICS()) {
                mSelected.setAlpha(0);
                mSelected.setVisibility(View.VISIBLE);
                mSelected.setText(displayName);
                mSelected.animate().alpha(1)
                        .setDuration(context.getResources().getInteger(
                                android.R.integer.config_longAnimTime))
                        .start();
            } else {
                mSelected.setVisibility(View.VISIBLE);
                mSelected.setText(displayName);
            }
        }
        if (mOnItemSelectedListener != null) {
            // Passes null for parent and view; the id comes from the adapter for that position.
            mOnItemSelectedListener.onItemSelected(null, null, position, mAdapter.getItemId(position));
        }
    }

    public void setAdapter(RecyclerViewCursorAdapter adapter) {
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);
    }

    public void setSelectedTextView(TextView textView) {
        mSelected = textView;
        // Hidden until the first selection makes it visible.
        mSelected.setVisibility(View.GONE);
        mAnchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LogUtil.d("onClick", mPopupWindow.isShowing() + "");
                // A click on the anchor toggles the popup: if it is showing it is closed,
                // otherwise the arrow is flipped and the list is sized and shown.
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mArrowView.setSelected(false);
                    hideAnimation();
                } else {
                    if (!mArrowView.isSelected()) {
                        mArrowView.setSelected(true);
                        showAnimation();
                    } else {
                        mArrowView.setSelected(false);
                        hideAnimation();
                    }

                    int itemHeight = v.getResources()
                            .getDimensionPixelSize(R.dimen.album_item_height);
                    ViewGroup.LayoutParams lp = mRecyclerView.getLayoutParams();
                    // With an item height of 50 px, 5 albums give 50 * (5 + 1) = 300 px, while 10
                    // albums exceed the cap and give 50 * 8 = 400 px.
                    lp.height = mAdapter.getItemCount() > MAX_SHOWN_COUNT
                            ? itemHeight * MAX_SHOWN_COUNT
                            : itemHeight * (mAdapter.getItemCount() + 1);
                    mRecyclerView.setLayoutParams(lp);
                    // Shifts the popup 65 dp left and 20 dp up from its default spot below the
                    // drop view.
                    int offsetX = -1 * (dp2px(mContext, 65));
                    int offsetY = -1 * dp2px(mContext, 20);
                    mPopupWindow.showAsDropDown(mDropView, offsetX, offsetY);
                }
            }
        });
    }

    private void showAnimation() {
        mArrowView.setImageResource(R.drawable.module_gallery_ic_up);

    }

    private void hideAnimation() {
        mArrowView.setImageResource(R.drawable.module_gallery_ic_down);
    }

    public void setArrowView(ImageView view) {
        mArrowView = view;
    }

    public void setPopupAnchorView(View view) {
        mAnchorView = view;
    }

    public void setDropView(View view) {
        mDropView = view;
    }

    public int dp2px(Context context, int dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 65 dp at density 2.75 is
        // 178.75, then 179.25, giving 179.
        return (int) (dpValue * scale + 0.5f);
    }

    public boolean isShowing() {
        // Also guards a null window, so callers can check the popup at any time.
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }
}
