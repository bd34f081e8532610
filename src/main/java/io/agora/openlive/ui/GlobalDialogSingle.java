package io.agora.openlive.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A dialog with a message and one button; an empty title shows none. The button's listener
 * decides what happens.
 */
public class GlobalDialogSingle {
    private AlertDialog mDialog;

    public GlobalDialogSingle(Activity context, String title, String message, String positiveText,
                              DialogInterface.OnClickListener listener) {
        mDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .create();
    }

    public void show() {
        mDialog.show();
    }
}
