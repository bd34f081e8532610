/*
 * Lets the presenter show or hide the call screen and launch activities for a result.
 */
package io.agora.openlive.call;

import android.content.Intent;

public interface ScreenHandler extends BaseInterface {

    void setVisible(boolean isVisible);

    void startActivityForResult(Intent intent, int requestCode);

}
