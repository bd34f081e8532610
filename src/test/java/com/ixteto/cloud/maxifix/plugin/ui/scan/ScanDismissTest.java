/*
 * Opens a scan page and calls dismiss from a different module in each round; the SystemModule
 * round uses the code page and the others use the OCR page. Idling the main looper lets the close
 * that dismiss triggers run before finishing is checked, and the module name is the failure
 * message.
 */
package com.ixteto.cloud.maxifix.plugin.ui.scan;

import android.app.Activity;
import android.os.Looper;

import com.ixteto.cloud.maxifix.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job N3: dismiss from ScanModule, SystemModule or VideoModule closes the open scan page. */
@RunWith(RobolectricTestRunner.class)
public class ScanDismissTest {

    @Test
    public void dismissFromEachModuleClosesTheScanPage() {
        ScanPages pages = new ScanPages();
        String[] modules = {"ScanModule", "SystemModule", "VideoModule"};
        for (int i = 0; i < modules.length; i++) {
            Activity activity = i == 1
                    ? pages.scan("{\"ocrType\":6}", ScanCodeActivity.class, R.id.scan_code_preview)
                    : pages.scan("{\"ocrType\":1}", ScanActivity.class, R.id.scan_view);
            assertFalse(activity.isFinishing());
            pages.page.call(modules[i], "dismiss", "[]");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(modules[i], activity.isFinishing());
        }
    }
}
