/*
 * Drives VideoModule.chooseMedia from the host page through the Matisse picker, its album popup,
 * its preview and the video player, on a test media store of five items in two albums. openPicker
 * starts the call, keeps the started intent in mStarted and builds the picker from it. answer
 * later hands the picker's result back to the host activity with that same intent and reads the
 * host's answer. Grid and popup rows are bound asynchronously, so every lookup goes through
 * waitFor before it touches a view holder. Grid positions follow the newest-first order given in
 * the class comment.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixteto.cloud.example.HostPage;
import com.zhihu.matisse.preview.MediaPlayerActivity;
import com.zhihu.matisse.preview.PreviewActivity;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static com.zhihu.matisse.TestMediaStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job V4: VideoModule.chooseMedia through the picker on a media store of two albums. Newest
 * first, "All media" holds pier.jpg, beach.png, small.gif (Download) and clip.mp4, photo.jpg (Camera).
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseMediaJobTest {

    /**
     * The host page that makes the call. Its lastData and messages hold what VideoModule answered.
     */
    private HostPage mPage;
    /**
     * Set by openPicker and reused by answer. receiveResult must be given the intent that was
     * started, or the host cannot match the result to its request.
     */
    private ShadowActivity.IntentForResult mStarted;

    @Before
    public void setUp() throws Exception {
        // store.add takes the album id, the album name, the file name, the MIME type, the duration
        // in ms and the bytes. Later adds are newer, which is why the Download items come first in
        // "All media".
        TestMediaStore store = TestMediaStore.register();
        store.add("1", "Camera", "photo.jpg", "image/jpeg", 0, TestMediaStore.image("jpg", 640, 480));
        store.add("1", "Camera", "clip.mp4", "video/mp4", 5000, new byte[2048]);
        store.add("2", "Download", "small.gif", "image/gif", 0, TestMediaStore.image("gif", 100, 100));
        store.add("2", "Download", "beach.png", "image/png", 0, TestMediaStore.image("png", 800, 600));
        store.add("2", "Download", "pier.jpg", "image/jpeg", 0, TestMediaStore.image("jpg", 600, 800));
        mPage = new HostPage();
    }

    private MatisseActivity openPicker() throws Exception {
        // maxCount 2 becomes the picker's selection limit, and the "feedback" type is echoed back
        // in the answer that answer checks.
        mPage.call("VideoModule", "chooseMedia", "[{\"maxCount\":2,\"type\":\"feedback\"}]");
        mStarted = shadowOf(mPage.activity).getNextStartedActivityForResult();
        assertEquals(MatisseActivity.class.getName(), mStarted.intent.getComponent().getClassName());
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, mStarted.intent).setup().get();
        // Waits until all five items are in the grid, so the positions used by the tests are
        // stable.
        waitFor(() -> grid(picker).getAdapter().getItemCount() == 5);
        return picker;
    }

    private static RecyclerView grid(Activity picker) {
        return picker.findViewById(R.id.media_grid);
    }

    private static View cell(Activity picker, int position) throws Exception {
        // A holder exists only once the RecyclerView has laid out that position, so the test waits
        // before clicking into it.
        waitFor(() -> grid(picker).findViewHolderForAdapterPosition(position) != null);
        return grid(picker).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens the album popup, picks the album at row, and checks both that the popup closes and
     * that the grid reloads to count items.
     */
    private static void showAlbum(Activity picker, int row, int count) throws Exception {
        picker.findViewById(R.id.album_anchor).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView albums = popup.getContentView().findViewById(R.id.recyclerview);
        waitFor(() -> albums.findViewHolderForAdapterPosition(row) != null);
        albums.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertFalse(popup.isShowing());
        waitFor(() -> grid(picker).getAdapter().getItemCount() == count);
    }

    /** The picker's result reaches the host page, which hands it to VideoModule. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> answer(Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // The picker must have finished itself. Its result code and intent are then replayed to
        // the host as if the system had delivered them.
        assertTrue(finished.isFinishing());
        shadowOf(mPage.activity).receiveResult(mStarted.intent, shadow.getResultCode(), shadow.getResultIntent());
        Map<String, Object> data = mPage.lastData();
        assertEquals("1", data.get("result"));
        assertEquals("feedback", data.get("type"));
        return (List<Map<String, Object>>) data.get("androidPaths");
    }

    @Test
    public void albumsLimitsAndFiltersThenApply() throws Exception {
        MatisseActivity picker = openPicker();
        TextView albumName = picker.findViewById(R.id.selected_album);
        assertEquals("All media", albumName.getText().toString());

        // a 100x100 GIF is below GifSizeFilter(320, 320, 5 MB)
        cell(picker, 2).findViewById(R.id.check_view).performClick();
        assertEquals("A GIF must be at least 320x320 pixels and at most 5.0 MB", ShadowToast.getTextOfLatestToast());

        // albums rows: All media, Download, Camera
        showAlbum(picker, 2, 2);
        assertEquals("Camera", albumName.getText().toString());
        cell(picker, 0).findViewById(R.id.check_view).performClick();
        cell(picker, 1).findViewById(R.id.check_view).performClick();
        TextView apply = picker.findViewById(R.id.button_apply);
        assertEquals("Apply(2)", apply.getText().toString());

        // Row 1 is Download with three items. Selections made in Camera stay counted after
        // switching albums.
        showAlbum(picker, 1, 3);
        assertEquals("Download", albumName.getText().toString());
        // pier.jpg would be a third item, so the limit toast appears and the count stays at 2.
        cell(picker, 0).findViewById(R.id.check_view).performClick();
        assertEquals("At most 2 items can be chosen", ShadowToast.getTextOfLatestToast());
        assertEquals("Apply(2)", apply.getText().toString());

        apply.performClick();
        List<Map<String, Object>> paths = answer(picker);
        assertEquals(2, paths.size());
        // The answer lists items in the order they were selected, with the MIME type cut to
        // "video" or "image" and the duration in ms.
        assertEquals("video", paths.get(0).get("mimeType"));
        assertTrue(((String) paths.get(0).get("path")).endsWith("/Camera/clip.mp4"));
        assertEquals(5000, ((Number) paths.get(0).get("duration")).intValue());
        assertEquals("image", paths.get(1).get("mimeType"));
        assertTrue(((String) paths.get(1).get("path")).endsWith("/Camera/photo.jpg"));
    }

    @Test
    public void previewPlaysSelectsAndConfirms() throws Exception {
        MatisseActivity picker = openPicker();
        // Clicking the thumbnail, not the check box, opens the preview at that item. Position 3 is
        // clip.mp4.
        cell(picker, 3).findViewById(R.id.media_thumbnail).performClick();
        ShadowActivity.IntentForResult toPreview = shadowOf(picker).getNextStartedActivityForResult();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, toPreview.intent).setup().get();
        ViewPager pager = preview.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        assertEquals(3, pager.getCurrentItem());

        // the clip's page plays it in MediaPlayerActivity
        View play = null;
        // The pager keeps neighbouring pages alive, so several fragments have views. The loop
        // keeps the last play button that is visible and leaves play unchanged for the others.
        for (Fragment page : preview.getSupportFragmentManager().getFragments()) {
            View button = page.getView() == null ? null : page.getView().findViewById(R.id.iv_video);
            play = button != null && button.getVisibility() == View.VISIBLE ? button : play;
        }
        play.performClick();
        Intent toPlayer = shadowOf(preview).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), toPlayer.getComponent().getClassName());
        Uri clip = Uri.parse(toPlayer.getStringExtra("path"));
        // The shadow player must know this source's duration and a zero preparing delay, or it
        // cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), clip),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, toPlayer).setup();
        MediaPlayerActivity player = controller.get();
        SurfaceView surface = player.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder never creates a surface on its own, so the test tells each callback that
        // it exists; only then does the activity start playback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // mMediaPlayer is private and is read by reflection. It is replaced on every surface
        // creation, so it is read again after each step.
        waitFor(() -> ReflectionHelpers.<MediaPlayer>getField(player, "mMediaPlayer").isPlaying());
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(player, "mMediaPlayer").isLooping());
        // leaving and coming back releases the first player; closing while the second prepares releases it
        MediaPlayer first = ReflectionHelpers.getField(player, "mMediaPlayer");
        // Destroying and re-creating the surface must release the first player (state END) and
        // create a new one.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = ReflectionHelpers.getField(player, "mMediaPlayer");
        // Destroying the activity must release the second player as well.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

        // select the clip, swipe to the photo, select it, confirm
        TextView count = preview.findViewById(R.id.tv_count);
        // The badge toggles selection of the current page and shows its place in the selection
        // order.
        count.performClick();
        assertEquals("1", count.getText().toString());
        pager.setCurrentItem(4);
        // On the photo's page, the badge shows that the photo is not yet selected.
        assertFalse(count.isSelected());
        count.performClick();
        assertEquals("2", count.getText().toString());
        preview.findViewById(R.id.btn_confirm).performClick();

        ShadowActivity shadowPreview = shadowOf(preview);
        assertEquals(Activity.RESULT_OK, shadowPreview.getResultCode());
        // The preview's confirm result goes back to the picker, which must finish and pass the
        // same selection on to the host.
        shadowOf(picker).receiveResult(toPreview.intent, Activity.RESULT_OK, shadowPreview.getResultIntent());
        List<Map<String, Object>> paths = answer(picker);
        assertEquals("[\"video\",\"image\"]", JSON.toJSONString(new Object[]{
                paths.get(0).get("mimeType"), paths.get(1).get("mimeType")}));
        assertTrue(((String) paths.get(1).get("path")).endsWith("/Camera/photo.jpg"));
    }

    @Test
    public void cancelAnswersNothing() throws Exception {
        MatisseActivity picker = openPicker();
        picker.findViewById(R.id.button_back).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // A cancelled pick comes back with no data. The host must not post any answer to the page.
        shadowOf(mPage.activity).receiveResult(mStarted.intent, Activity.RESULT_CANCELED, null);
        assertTrue(mPage.messages.isEmpty());
    }
}
