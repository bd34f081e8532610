/*
 * Drives the host page as JS would: a module call answers through page.last() or page.lastData(),
 * and for chooseVideo the test plays the system picker by answering the activity the module
 * started for a result.
 */
package com.ixteto.cloud.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The host stand-in: a module's callback, and an activity result forwarded to the module, reach JS. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void callbackAndForwardedResultReachJs() {
        HostPage page = new HostPage();
        page.call("SystemModule", "getPackageName", "[]");
        assertEquals("callback SystemModule.getPackageName \"com.ixteto.cloud.maxifix.plugin\"", page.last().toString());

        // The code 1 asserted below can only come from the module after the host activity passes
        // this picked-video result on to it.
        page.call("SystemModule", "chooseVideo", "[{}]");
        Intent pick = Shadows.shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nothing.here/video/1")));
        assertNotNull(page.lastData());
        assertEquals(1, page.lastData().get("code"));
    }
}
