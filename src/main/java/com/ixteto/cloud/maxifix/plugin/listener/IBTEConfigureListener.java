/*
 * Reports a Wi-Fi configuration result as a code and a message; CommonModule forwards both to
 * JavaScript.
 */
package com.ixteto.cloud.maxifix.plugin.listener;

public interface IBTEConfigureListener {

    void onConfigureListener(int code, String msg);
}
