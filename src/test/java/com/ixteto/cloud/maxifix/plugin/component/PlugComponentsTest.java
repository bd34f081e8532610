/*
 * Builds the splash and toolbar components through the host activity's createComponent and
 * inspects the views they draw. The splash check waits for Glide's load by pumping the main
 * looper, then watches the GIF's frame index turn over to see it loop. The toolbar check feeds
 * JSON strings as attributes, reads the title and side items they produce, clicks one item to see
 * the navCallBack event reach JS, then calls updateAttrs to see the same views redrawn.
 */
package com.ixteto.cloud.maxifix.plugin.component;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash (K1) and toolbar (K3) components as a page places them. */
@RunWith(RobolectricTestRunner.class)
public class PlugComponentsTest {

    @Test
    public void k1SplashLoopsTheLoadingGif() throws Exception {
        HostPage page = new HostPage();
        View splash = (View) page.activity.createComponent("splash", "splash1", null).getHostView();
        ImageView icon = splash.findViewById(R.id.iv_icon);
        // The icon is expected at 500 px wide.
        assertEquals(500, icon.getLayoutParams().width);

        // Glide decodes on its own threads and sets the drawable on the main thread.
        Drawable drawable = icon.getDrawable();
        // At most 200 tries of 25 ms each, about 5 s; if no GifDrawable has arrived by then, the
        // cast below fails the test.
        for (int i = 0; i < 200 && !(drawable instanceof GifDrawable); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            drawable = icon.getDrawable();
        }
        GifDrawable gif = (GifDrawable) drawable;
        // Two frames, so a looping GIF alternates its frame index between 0 and 1.
        assertEquals(2, gif.getFrameCount());
        // The host's window is not shown here, so the drawable is made visible as on a shown page.
        gif.setVisible(true, true);
        assertTrue(gif.isRunning());
        // Looping: the frame index keeps turning over (1 -> 0 -> 1 ...).
        int changes = 0;
        int last = gif.getFrameIndex();
        // Each pass advances the main looper clock by 50 ms; four turnovers must be seen within
        // 400 passes, or the count stays below 4 and the final assert fails.
        for (int i = 0; i < 400 && changes < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (gif.getFrameIndex() != last) {
                last = gif.getFrameIndex();
                changes++;
            }
        }
        assertEquals(4, changes);
    }

    @Test
    public void k3ToolbarDrawsParsedAttributesAndFiresNavCallBack() {
        HostPage page = new HostPage();
        Map<String, Object> attrs = new HashMap<>();
        // Attributes arrive as JSON text, not as maps; the color "#FF0000" should come out as the
        // opaque ARGB 0xFFFF0000.
        attrs.put("title", "{\"name\":\"Orders\",\"fontSize\":18,\"fontWeight\":700,\"color\":\"#FF0000\"}");
        attrs.put("leftData", "[{\"type\":1,\"des\":\"Back\",\"id\":\"back\",\"fontSize\":14,\"color\":\"#00FF00\"}]");
        // As asserted below, the icon-only type 2 item becomes an ImageView at index 0 and the
        // type 3 item with a des becomes a TextView at index 1.
        attrs.put("rightData", "[{\"type\":2,\"id\":\"share\",\"iconSrc\":\"/static/share\"},"
                + "{\"type\":3,\"des\":\"Filter\",\"id\":\"filter\",\"fontSize\":14,\"iconSrc\":\"/static/filter\"}]");
        View toolbar = (View) page.activity.createComponent("toolbar", "toolbar1", attrs).getHostView();

        TextView title = toolbar.findViewById(R.id.tv_title);
        assertEquals("Orders", title.getText().toString());
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        LinearLayout left = toolbar.findViewById(R.id.layout_left);
        LinearLayout right = toolbar.findViewById(R.id.layout_right);
        assertEquals("Back", ((TextView) left.getChildAt(0)).getText().toString());
        assertEquals(0xFF00FF00, ((TextView) left.getChildAt(0)).getCurrentTextColor());
        assertTrue(right.getChildAt(0) instanceof ImageView);
        assertEquals("Filter", ((TextView) right.getChildAt(1)).getText().toString());

        // The event is named after the component id "toolbar1" and carries the clicked item's id
        // in its detail.
        right.getChildAt(1).performClick();
        assertEquals("event toolbar1.navCallBack {\"detail\":{\"id\":\"filter\"}}", page.last().toString());

        // Changed attributes redraw it; a dropped list empties its side.
        Map<String, Object> changed = new HashMap<>();
        changed.put("title", "{\"name\":\"Details\",\"fontSize\":16}");
        // An empty rightData string empties the right side, while leftData, absent from this map,
        // keeps its one item.
        changed.put("rightData", "");
        page.activity.getComponent("toolbar1").updateAttrs(changed);
        // The same TextView found before the update is checked, so the title view is updated
        // rather than replaced.
        assertEquals("Details", title.getText().toString());
        assertEquals(0, right.getChildCount());
        assertEquals(1, left.getChildCount());
    }
}
