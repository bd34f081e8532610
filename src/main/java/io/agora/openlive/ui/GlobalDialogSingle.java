package io.agora.openlive.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * A dialog with a message and one button; an empty title shows none. The button's listener
 * decides what happens, including closing the dialog.
 */
public class GlobalDialogSingle {
    private AlertDialog mDialog;

    public GlobalDialogSingle(Activity context, String title, String message, String positiveText,
                              DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setCancelable(false);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        mDialog = builder.create();
    }

    public void show() {
        mDialog.show();
    }
}
