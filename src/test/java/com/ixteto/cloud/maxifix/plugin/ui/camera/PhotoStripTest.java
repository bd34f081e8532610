/*
 * Checks that PhotoAdapter.resetData writes new items into the very list passed to its
 * constructor, so a screen holding that list sees the same contents the adapter counts.
 */
package com.ixteto.cloud.maxifix.plugin.ui.camera;

import com.ixteto.cloud.maxifix.plugin.bean.CarPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The strip's adapter: resetData refills the list the screens keep. */
@RunWith(RobolectricTestRunner.class)
public class PhotoStripTest {

    /**
     * The path joins mimeType and duration, so the three photos below differ and list equality
     * checks each element.
     */
    private static CarPhoto photo(String mimeType, int duration) {
        CarPhoto photo = new CarPhoto();
        photo.path = "/nowhere/" + mimeType + duration + ".jpg";
        photo.mimeType = mimeType;
        photo.duration = duration;
        return photo;
    }

    @Test
    public void resetDataRefillsTheListGivenToTheConstructor() {
        List<CarPhoto> kept = new ArrayList<>(Arrays.asList(photo("image", 0)));
        PhotoAdapter adapter = new PhotoAdapter(kept);
        List<CarPhoto> next = Arrays.asList(photo("video", 65), photo("image", 0), photo("image", 1));

        // After the reset the kept list equals next element for element, its old single photo
        // replaced, and the adapter counts three.
        adapter.resetData(next);
        assertEquals(next, kept);
        assertEquals(3, adapter.getItemCount());
    }
}
