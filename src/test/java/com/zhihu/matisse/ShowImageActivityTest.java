/*
 * Starts ShowImageActivity from the intent its launch helper fires for a real PNG file, waits
 * until the photo view has a drawable, and checks that clicking the back button finishes the
 * activity.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.zhihu.matisse.preview.ShowImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static com.zhihu.matisse.TestMediaStore.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job J4: ShowImageActivity shows the image of its "path" URI and closes on Back.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

    @Test
    public void showsTheImageOfItsPath() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shown.png");
        // TestMediaStore.image gives real encoded bytes, so the activity has a genuine 300x200 PNG
        // to decode.
        Files.write(file.toPath(), TestMediaStore.image("png", 300, 200));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records the intent on the caller's shadow instead of starting anything; the
        // test reads that intent and builds the activity from it, so the extras are exactly what
        // launch put in.
        ShowImageActivity.launch(caller, Uri.fromFile(file).toString());
        Intent intent = shadowOf(caller).getNextStartedActivity();

        ShowImageActivity activity = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        ImageView photo = activity.findViewById(R.id.photo_view);
        // The image arrives asynchronously, so waitFor keeps running the main looper until the
        // drawable is set, and fails the test if it never is.
        waitFor(() -> photo.getDrawable() != null);

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
