/*
 * Wraps an AlertDialog built from a custom layout with a title and two text-view buttons. The
 * constructor inflates the layout and creates the dialog once. setTitle and the two button setters
 * then fill in text and click handlers, and show() displays the dialog at a fixed width. Each
 * button click dismisses the dialog first and then calls the caller's DialogInterface listener
 * with this dialog.
 */
package com.ixteto.cloud.maxifix.plugin.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.maxifix.plugin.R;

public class CenterDialog {
    private Context context;
    /**
     * Created once in the constructor and reused by show(), dismiss() and both button handlers,
     * which pass it to the caller's listener.
     */
    private AlertDialog mDialog;
    private TextView mBtnCancel;
    private TextView mBtnConfirm;
    private TextView mTitleView;

    /** A constructor for the CenterDialog class. */
    public CenterDialog(Context context) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.module_common_layout_center_dialog, null);
        // findViewById returns null when the layout lacks the id, which is why every setter checks
        // its view before use.
        mTitleView = rootView.findViewById(R.id.tv_title);
        mBtnConfirm = rootView.findViewById(R.id.btn_confirm);
        mBtnCancel = rootView.findViewById(R.id.btn_cancel);
        builder.setView(rootView);
        mDialog = builder.create();
    }

    public void setTitle(int resId) {
        if (mTitleView != null)
            mTitleView.setText(resId);
    }

    /** Displays the positive button given a label and DialogInterface.OnClickListener */
    public void setPositiveButton(int resId, final DialogInterface.OnClickListener listener) {
        if (mBtnConfirm != null) {
            mBtnConfirm.setText(resId);
            mBtnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses before notifying, so the dialog is already closing when the
                    // listener runs. The listener receives 0 as its which value here, and 1 from
                    // the negative button.
                    dismiss();
                    if (listener != null)
                        listener.onClick(mDialog, 0);
                }
            });
        }
    }

    /**
     * Displays the negative button given a label and DialogInterface.OnClickListener
     */
    public void setNegativeButton(int resId, final DialogInterface.OnClickListener listener) {
        if (mBtnCancel != null) {
            mBtnCancel.setText(resId);
            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null)
                        listener.onClick(mDialog, 1);
                }
            });
        }
    }

    /**
     * Show
     */
    public void show() {
        if (mDialog != null) {
            mDialog.show();
            // getWindow() is nullable, hence the check. The size is set after show() because
            // showing applies the dialog's default window size, which would override an earlier
            // call. Width comes from AndroidUtils.dp2px(context, 400), and height wraps the
            // content.
            if(mDialog.getWindow() != null) {
                mDialog.getWindow().setLayout(AndroidUtils.dp2px(context, 400), WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * dismiss
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
