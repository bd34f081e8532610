/*
 * Previews an album's media full screen in a pager, with a strip of the current selection below
 * it. mSelectedCollection is restored from the caller's bundle or saved state.
 * AlbumMediaCollection loads the album asynchronously, and its cursor fills mAlbumItems for the
 * pager. mMediaItem tracks the item on screen, and paging, strip taps and the count toggle keep
 * the pager, strip highlight, count badge and confirm label in step. Confirm returns the chosen
 * media with isConfirm true, and back returns the selection bundle with isConfirm false.
 */
package com.zhihu.matisse.preview;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteto.cloud.module.recyclerview.BaseRecyclerViewAdapter;
import com.zhihu.matisse.GalleryPlugin;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.model.AlbumMediaCollection;
import com.zhihu.matisse.internal.model.SelectedItemCollection;

import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener,
        BaseRecyclerViewAdapter.OnRecyclerViewItemClickListener,
        AlbumMediaCollection.AlbumMediaCallbacks,
        ViewPager.OnPageChangeListener {

    /**
     * Intent keys. EXTRA_DEFAULT_BUNDLE brings the incoming selection, EXTRA_RESULT_BUNDLE carries
     * it back on back navigation, and EXTRA_ITEM and EXTRA_ALBUM name the starting item and the
     * album to page through.
     */
    public static final String EXTRA_ITEM = "extra_item";
    public static final String EXTRA_DEFAULT_BUNDLE = "extra_default_bundle";
    public static final String EXTRA_RESULT_BUNDLE = "extra_result_bundle";
    public static final String EXTRA_ALBUM = "extra_album";
    private RecyclerView mRecyclerView;
    private ImageView mBackView;
    private TextView mCountView;
    private TextView mConfirmView;
    /**
     * mMediaItems backs the strip. mAlbumItems is filled from the album cursor and backs the
     * pager.
     */
    private List<Item> mMediaItems = new ArrayList<>();
    private List<Item> mAlbumItems = new ArrayList<>();

    private MediaAdapter mAdapter;
    private AlbumMediaCollection mCollection = new AlbumMediaCollection();
    /**
     * Built as a field with this, but it can only be queried after its own onCreate call inside
     * onCreate below.
     */
    private SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);

    private ViewPager mViewPager;
    /**
     * Starts as the launched item. It is replaced by the first album item when the cursor arrives,
     * then by whatever page becomes selected.
     */
    private Item mMediaItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_gallery_activity_preview);

        mCountView = findViewById(R.id.tv_count);
        mConfirmView = findViewById(R.id.btn_confirm);
        mViewPager = findViewById(R.id.view_pager);
        mRecyclerView = findViewById(R.id.recyclerView);
        mBackView = findViewById(R.id.btn_back);
        mCountView.setOnClickListener(this);
        mConfirmView.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(this);
        mBackView.setOnClickListener(this);

        // Saved state wins over the intent, so a recreated activity keeps toggles made after
        // launch instead of reverting to the caller's original selection.
        if (savedInstanceState == null) {
            mSelectedCollection.onCreate(getIntent().getBundleExtra(EXTRA_DEFAULT_BUNDLE));
        } else {
            mSelectedCollection.onCreate(savedInstanceState);
        }

        // Loading is asynchronous, and onAlbumMediaLoad fills the pager later, so the pager has no
        // adapter while onCreate runs.
        mCollection.onCreate(this, this);
        Album album = getIntent().getParcelableExtra(EXTRA_ALBUM);
        mCollection.load(album);

        Item currentItem = getIntent().getParcelableExtra(PreviewActivity.EXTRA_ITEM);
        mMediaItem = currentItem;

        refreshCountView(currentItem);

        // The flag set here only drives the strip highlight in MediaAdapter. Membership itself
        // lives in mSelectedCollection.
        List<Item> items = mSelectedCollection.asList();
        for (Item item : items) {
            if (item.equals(currentItem)) {
                item.isSelected = true;
            }
        }
        mMediaItems.addAll(items);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mAdapter = new MediaAdapter(mMediaItems);
        mAdapter.setOnRecyclerViewItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        refreshConfirmView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSelectedCollection.onSaveInstanceState(outState);
    }

    /**
     * With at least one selection, the label includes a count taken from the strip list's size.
     * Otherwise it falls back to the plain default text.
     */
    private void refreshConfirmView() {
        if (mSelectedCollection.count() > 0) {
            mConfirmView.setText(getString(R.string.button_apply, mMediaItems.size()));
        } else {
            mConfirmView.setText(getString(R.string.button_apply_default));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            // With a selection, every selected item is returned. With none, the item currently on
            // screen is wrapped in a one-element list and returned instead.
            if (mSelectedCollection.count() > 0) {
                Intent result = new Intent();
                result.putExtra(Matisse.EXTRA_RESULT_SELECTION_MEDIA, mSelectedCollection.getMediaList());
                result.putExtra("isConfirm", true);
                setResult(RESULT_OK, result);
                finish();
            } else {
                List<Item> items = new ArrayList<>();
                items.add(mMediaItem);
                Intent result = new Intent();
                result.putExtra(Matisse.EXTRA_RESULT_SELECTION_MEDIA, mSelectedCollection.getMediaList(items));
                result.putExtra("isConfirm", true);
                setResult(RESULT_OK, result);
                finish();
            }
        }
        if (v.getId() == R.id.tv_count) {
            // refreshCountView keeps the badge's selected state equal to whether mMediaItem is in
            // the collection, so it decides between removing and adding.
            if (mCountView.isSelected()) {
                mCountView.setSelected(false);
                mMediaItem.isSelected = false;
                mSelectedCollection.remove(mMediaItem);
            } else {
                // At the limit the add is refused with a toast naming the maximum, and the early
                // return leaves the strip and labels as they were.
                if (mSelectedCollection.maxSelectableReached()) {
                    String warning = String.format(GalleryPlugin.getInstance().getApplication().getString(R.string.module_gallery_max_capture_count), String.valueOf(mSelectedCollection.currentMaxSelectable()));
                    Toast.makeText(GalleryPlugin.getInstance().getApplication(), warning, Toast.LENGTH_SHORT).show();
                    return;
                }
                mCountView.setSelected(true);
                mMediaItem.isSelected = true;
                mSelectedCollection.add(mMediaItem);
            }
            // The strip is rebuilt from the collection, so an added or removed item appears or
            // vanishes at once.
            List<Item> items = mSelectedCollection.asList();
            mAdapter.resetData(items);
            refreshCountView(mMediaItem);
            refreshConfirmView();
        }

        if (v.getId() == R.id.btn_back) {
            doBack();
        }
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /**
     * Back reports RESULT_OK rather than a cancel and carries the whole selection bundle, so
     * toggles made here reach the caller. isConfirm false marks it apart from a confirm.
     */
    private void doBack() {
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_BUNDLE, mSelectedCollection.getDataWithBundle());
        result.putExtra("isConfirm", false);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Clears every highlight, then sets only the tapped one. The pager jump depends on Item.equals
     * finding that same item in the album list.
     */
    @Override
    public void onItemClick(View view, int position) {
        for (Item item : mMediaItems) {
            item.isSelected = false;
        }

        Item item = mMediaItems.get(position);
        item.isSelected = true;

        mAdapter.notifyDataSetChanged();

        int itemPosition = mAlbumItems.indexOf(item);
        mViewPager.setCurrentItem(itemPosition, false);
    }


    /**
     * Builds a new list instead of appending, reading from the cursor's current position forward.
     * When the album is empty, the pager is given no adapter.
     */
    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        mAlbumItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            mAlbumItems.add(Item.valueOf(cursor));
        }
        if (!mAlbumItems.isEmpty()) {
            mMediaItem = mAlbumItems.get(0);
            PreviewAdapter adapter = new PreviewAdapter(getSupportFragmentManager(), mAlbumItems);
            mViewPager.setAdapter(adapter);
            Item currentItem = getIntent().getParcelableExtra(EXTRA_ITEM);
            // The intent's item is looked up again here, because mMediaItem was just overwritten
            // with the first album item.
            int itemPosition = mAlbumItems.indexOf(currentItem);
            mViewPager.setCurrentItem(itemPosition, false);
        }
    }

    @Override
    public void onAlbumMediaReset() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * A negative position or an empty album leaves all state as it was. Otherwise the strip
     * highlight moves by equality, so a page outside the selection clears every highlight.
     */
    @Override
    public void onPageSelected(int position) {
        if (position < 0) return;
        if (mAlbumItems.size() <= 0) {
            return;
        }
        mMediaItem = mAlbumItems.get(position);
        for (Item item : mMediaItems) {
            item.isSelected = false;
            if (mMediaItem.equals(item)) {
                item.isSelected = true;
            }
        }
        mAdapter.notifyDataSetChanged();
        refreshCountView(mMediaItem);
    }

    /**
     * A selected item shows the total selected count, not its own position. An unselected item
     * shows empty text.
     */
    private void refreshCountView(Item item) {
        boolean isSelected = mSelectedCollection.isSelected(item);
        mCountView.setSelected(isSelected);
        if (isSelected) {
            mCountView.setText(mSelectedCollection.count() + "");
        } else {
            mCountView.setText("");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
