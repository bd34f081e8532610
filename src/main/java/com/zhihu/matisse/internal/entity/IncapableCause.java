package com.zhihu.matisse.internal.entity;

import android.content.Context;
import android.widget.Toast;

/**
 * Why an item can't be selected; shown to the user as a toast.
 */
public class IncapableCause {

    public final String message;

    public IncapableCause(String message) {
        this.message = message;
    }

    public static void handleCause(Context context, IncapableCause cause) {
        Toast.makeText(context, cause.message, Toast.LENGTH_SHORT).show();
    }
}
