/*
 * Tests the Matisse rules underneath the picker without its activities: the GIF size filter, the
 * selection limit, selection equality, obtainMediaPathResult's JSON, and how PreviewActivity acts
 * before and after its album loads. Each test adds files to a fresh TestMediaStore and reads them
 * back as Items through a content resolver query. Matisse.from(...).choose(...) is called before
 * each SelectedItemCollection is made, because the collection is given no spec of its own and
 * takes its limit and filters from that call.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zhihu.matisse.filter.GifSizeFilter;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.Media;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.preview.PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatisseRulesTest {

    private TestMediaStore mStore;
    private Activity mActivity;

    @Before
    public void setUp() {
        mStore = TestMediaStore.register();
        mActivity = Robolectric.buildActivity(Activity.class).get();
    }

    /**
     * Reads the row that store.add just created, by its _id, so each Item carries the store's path
     * and MIME type.
     */
    private Item item(long id) {
        try (Cursor cursor = mActivity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, "_id=?", new String[]{String.valueOf(id)}, null)) {
            cursor.moveToFirst();
            return Item.valueOf(cursor);
        }
    }

    /**
     * isAcceptable gives null for an acceptable item; otherwise its message is returned. It is
     * called twice, and both calls must agree.
     */
    private static String message(SelectedItemCollection collection, Item item) {
        return collection.isAcceptable(item) == null ? null : collection.isAcceptable(item).message;
    }

    @Test
    public void selectionLimitAndFilters() throws Exception {
        Item wideGif = item(mStore.add("1", "A", "ok.gif", "image/gif", 0, TestMediaStore.image("gif", 320, 330)));
        Item narrowGif = item(mStore.add("1", "A", "narrow.gif", "image/gif", 0, TestMediaStore.image("gif", 319, 400)));
        // The filter's size limit is this GIF's length minus one, so heavyGif is refused by
        // exactly one byte while its 400x400 size passes.
        byte[] big = TestMediaStore.image("gif", 400, 400);
        Item heavyGif = item(mStore.add("1", "A", "heavy.gif", "image/gif", 0, big));
        Item tinyJpeg = item(mStore.add("1", "A", "tiny.jpg", "image/jpeg", 0, TestMediaStore.image("jpg", 10, 10)));
        Item clip = item(mStore.add("1", "A", "clip.mp4", "video/mp4", 3000, new byte[64]));

        // Sets the limit of 2 and the GIF filter that the collection created next applies.
        Matisse.from(mActivity).choose(MimeType.ofAll(), false).maxSelectable(2)
                .addFilter(new GifSizeFilter(320, 320, big.length - 1));
        SelectedItemCollection collection = new SelectedItemCollection(mActivity);
        collection.onCreate(null);

        // GIFs: both sides at least the minimum and not over the size; other types pass unread
        String gifError = "A GIF must be at least 320x320 pixels and at most "
                + String.format(java.util.Locale.US, "%.1f", (big.length - 1) / 1024f / 1024f) + " MB";
        // 320x330 passes: both sides are at least 320.
        assertNull(message(collection, wideGif));
        // 319x400 fails: one side under the minimum is enough.
        assertEquals(gifError, message(collection, narrowGif));
        assertEquals(gifError, message(collection, heavyGif));
        // A JPEG far smaller than 320x320 still passes, because the filter only reads GIFs.
        assertNull(message(collection, tinyJpeg));

        // the limit: the third is refused until one is taken out; isSelected is no part of equality
        collection.add(wideGif);
        collection.add(clip);
        assertEquals("At most 2 items can be chosen", message(collection, tinyJpeg));
        // A fresh Item for the same row, marked selected, must still match the one added earlier,
        // both for isSelected and for remove.
        Item copy = item(clip.id);
        copy.isSelected = true;
        assertTrue(collection.isSelected(copy));
        collection.remove(copy);
        assertNull(message(collection, tinyJpeg));
    }

    @Test
    public void obtainMediaPathResultListsTheSelectionInOrder() throws Exception {
        Item photo = item(mStore.add("1", "A", "photo.jpg", "image/jpeg", 0, TestMediaStore.image("jpg", 20, 20)));
        Item clip = item(mStore.add("1", "A", "clip.mp4", "video/mp4", 4200, new byte[64]));
        // The limit of 3 leaves room for both items, so only the order is under test.
        Matisse.from(mActivity).choose(MimeType.ofAll(), false).maxSelectable(3);
        SelectedItemCollection collection = new SelectedItemCollection(mActivity);
        collection.onCreate(null);
        collection.add(clip);
        collection.add(photo);

        // The selection travels in the "extra_result_selection_media" extra. obtainMediaPathResult
        // reads it back as a JSON object with a "media" array.
        Intent data = new Intent().putExtra("extra_result_selection_media", collection.getMediaList());
        JSONArray media = JSONObject.parseObject(Matisse.obtainMediaPathResult(data)).getJSONArray("media");
        assertEquals(2, media.size());
        // Unlike the host page's answer, this JSON keeps the full MIME type and lists items in the
        // order they were added, video first.
        assertEquals("video/mp4", media.getJSONObject(0).getString("mimeType"));
        assertEquals(clip.path, media.getJSONObject(0).getString("path"));
        assertEquals(4200, media.getJSONObject(0).getLongValue("duration"));
        assertEquals("image/jpeg", media.getJSONObject(1).getString("mimeType"));
        assertTrue(media.getJSONObject(1).getString("path").endsWith("/A/photo.jpg"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void previewKeepsTheSelectionAndActsOnTheLaunchedItem() throws Exception {
        mStore.add("1", "A", "one.jpg", "image/jpeg", 0, TestMediaStore.image("jpg", 20, 20));
        Item two = item(mStore.add("1", "A", "two.jpg", "image/jpeg", 0, TestMediaStore.image("jpg", 20, 20)));
        Matisse.from(mActivity).choose(MimeType.ofAll(), false).maxSelectable(3);
        SelectedItemCollection collection = new SelectedItemCollection(mActivity);
        collection.onCreate(null);
        collection.add(two);

        MatrixCursor albums = new MatrixCursor(new String[]{"bucket_id", "bucket_display_name", "count"});
        albums.addRow(new Object[]{"1", "A", 2});
        // Album.valueOf reads the cursor's current row, so the cursor must be moved onto the row
        // first.
        albums.moveToFirst();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.EXTRA_ALBUM, Album.valueOf(albums))
                .putExtra(PreviewActivity.EXTRA_ITEM, two)
                .putExtra(PreviewActivity.EXTRA_DEFAULT_BUNDLE, collection.getDataWithBundle());
        // before the album has loaded, the badge and confirm act on the launched item
        PreviewActivity early = Robolectric.buildActivity(PreviewActivity.class, intent).create().get();
        early.findViewById(R.id.tv_count).performClick();
        early.findViewById(R.id.btn_confirm).performClick();
        // The launched item, two.jpg, must be first in the returned selection.
        List<Media> media = (List<Media>) shadowOf(early).getResultIntent().getSerializableExtra("extra_result_selection_media");
        assertEquals(two.path, media.get(0).path);

        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        // After recreation the selection must come back from saved state, so the apply button
        // still counts the one selected item.
        controller.recreate();
        TextView confirm = controller.get().findViewById(R.id.btn_confirm);
        assertEquals("Apply(1)", confirm.getText().toString());
    }
}
