package com.ixteto.cloud.maxifix.plugin.ui.camera;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.bean.CarPhoto;
import com.ixteto.cloud.module.recyclerview.BaseRecyclerViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The strip's adapter: resetData refills the list the screens keep; delete taps tell their row. */
@RunWith(RobolectricTestRunner.class)
public class PhotoStripTest {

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

        adapter.resetData(next);
        assertEquals(next, kept);
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void deleteTapReportsItsRowAndVideoShowsDuration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView strip = new RecyclerView(activity);
        strip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        final PhotoAdapter adapter = new PhotoAdapter(new ArrayList<>(Arrays.asList(photo("video", 65), photo("image", 0))));
        strip.setAdapter(adapter);
        activity.setContentView(strip);
        shadowOf(Looper.getMainLooper()).idle();

        final int[] tapped = {-1};
        adapter.setOnRecyclerViewItemChildClickListener(new BaseRecyclerViewAdapter.OnRecyclerViewItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseRecyclerViewAdapter from, View view, int position) {
                assertSame(adapter, from);
                tapped[0] = position;
            }
        });
        strip.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        assertEquals(1, tapped[0]);
        assertEquals("01:05", ((TextView) strip.getChildAt(0).findViewById(R.id.tv_duration)).getText().toString());
        assertEquals(View.GONE, strip.getChildAt(1).findViewById(R.id.layout_video).getVisibility());
    }
}
