/*
 * Wires three collections to the views. AlbumCollection fills the album popup, and its first
 * result selects row 0. Each album choice then restarts AlbumMediaCollection, whose cursor feeds
 * the grid adapter. SelectedItemCollection is shared with that adapter: it is the state saved
 * across recreation and the state exchanged with PreviewActivity through bundles. Every change to
 * the selection is followed by notifyDataSetChanged and updateApplyView, which keeps the check
 * marks and the Apply label in step.
 */
package com.zhihu.matisse.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.AlbumCollection;
import com.zhihu.matisse.internal.model.AlbumMediaCollection;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter;
import com.zhihu.matisse.internal.ui.adapter.AlbumsRecyclerAdapter;
import com.zhihu.matisse.internal.ui.widget.AlbumsPopupWindow;
import com.zhihu.matisse.preview.PreviewActivity;

/**
 * The picker: the album chosen in the top bar's popup shown as a grid; the check marks select
 * up to SelectionSpec.maxSelectable items that pass the filters; a cell opens PreviewActivity.
 * Apply (or a confirm in the preview) gives RESULT_OK with "extra_result_selection_media";
 * Cancel or Back gives RESULT_CANCELED.
 */
public class MatisseActivity extends AppCompatActivity implements View.OnClickListener,
        AlbumCollection.AlbumCallbacks,
        AlbumMediaCollection.AlbumMediaCallbacks,
        AlbumMediaAdapter.OnMediaClickListener {

    /**
     * Marks results from the preview. onActivityResult ignores any other request code.
     */
    private static final int REQUEST_CODE_PREVIEW = 23;
    /**
     * Sets both the grid's column count and the adapter's thumbnail size, so each thumbnail fills
     * one column.
     */
    private static final int SPAN_COUNT = 3;

    private final AlbumCollection mAlbumCollection = new AlbumCollection();
    private final AlbumMediaCollection mMediaCollection = new AlbumMediaCollection();
    /**
     * Its set does not exist until onCreate calls mSelectedCollection.onCreate, so it can't be
     * used before then.
     */
    private final SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);

    private AlbumsPopupWindow mAlbumsPopup;
    private AlbumsRecyclerAdapter mAlbumsAdapter;
    private AlbumMediaAdapter mMediaAdapter;
    private TextView mApplyView;
    private Album mCurrentAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(SelectionSpec.getInstance().themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_gallery_activity_matisse);
        // Restores the selection saved by onSaveInstanceState, or starts empty on a fresh launch.
        // It must run before the grid binds, because binding reads the set.
        mSelectedCollection.onCreate(savedInstanceState);

        findViewById(R.id.button_back).setOnClickListener(this);
        mApplyView = findViewById(R.id.button_apply);
        mApplyView.setOnClickListener(this);

        RecyclerView grid = findViewById(R.id.media_grid);
        grid.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        // The adapter shares mSelectedCollection, so its check marks read this activity's
        // selection directly.
        mMediaAdapter = new AlbumMediaAdapter(this, mSelectedCollection, SPAN_COUNT, this);
        grid.setAdapter(mMediaAdapter);

        // Album rows report their taps here (with a null parent); the popup shows the choice only
        // through setSelection.
        mAlbumsAdapter = new AlbumsRecyclerAdapter(this, null);
        mAlbumsAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position serves both to show the album's name in the popup and to
                // move the album cursor in onAlbumSelected.
                mAlbumsPopup.setSelection(MatisseActivity.this, position);
                onAlbumSelected(position);
            }
        });
        mAlbumsPopup = new AlbumsPopupWindow(this);
        mAlbumsPopup.setArrowView(findViewById(R.id.album_arrow));
        mAlbumsPopup.setPopupAnchorView(findViewById(R.id.album_anchor));
        mAlbumsPopup.setDropView(findViewById(R.id.toolbar));
        mAlbumsPopup.setAdapter(mAlbumsAdapter);
        mAlbumsPopup.setSelectedTextView(findViewById(R.id.selected_album));

        // The media collection is set up before loadAlbums, since the first album result calls
        // onAlbumSelected, which loads through it.
        mMediaCollection.onCreate(this, this);
        mAlbumCollection.onCreate(this, this);
        mAlbumCollection.loadAlbums();
        // Shows the default label, or the restored count after recreation.
        updateApplyView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSelectedCollection.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Dismissed so that the popup's window does not outlive the activity.
        mAlbumsPopup.dismiss();
        // Destroys both loaders and clears their callbacks, so no later result reaches this
        // activity.
        mAlbumCollection.onDestroy();
        mMediaCollection.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_apply) {
            Intent result = new Intent();
            // getMediaList returns the selection in the order the items were picked.
            result.putExtra(Matisse.EXTRA_RESULT_SELECTION_MEDIA, mSelectedCollection.getMediaList());
            setResult(RESULT_OK, result);
            finish();
        } else if (v.getId() == R.id.button_back) {
            // Back also ends the picker with no result data.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onAlbumLoad(Cursor cursor) {
        // Only the first album result picks an album. A later result only refreshes the popup and
        // keeps the current album and grid.
        boolean first = mAlbumsAdapter.getCursor() == null;
        mAlbumsAdapter.swapCursor(cursor);
        if (first) {
            // The first row is the album of all media.
            mAlbumsPopup.setSelection(this, 0);
            onAlbumSelected(0);
        }
    }

    @Override
    public void onAlbumReset() {
        // Clears the popup's rows when the loader releases the album cursor.
        mAlbumsAdapter.swapCursor(null);
    }

    /**
     * Moves the album cursor to the chosen row and reads it into mCurrentAlbum, which the preview
     * later receives. An album cursor must already be loaded.
     */
    private void onAlbumSelected(int position) {
        Cursor cursor = mAlbumsAdapter.getCursor();
        cursor.moveToPosition(position);
        mCurrentAlbum = Album.valueOf(cursor);
        mMediaCollection.load(mCurrentAlbum);
    }

    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        // Each new media load replaces the previous album's rows in the grid.
        mMediaAdapter.swapCursor(cursor);
    }

    @Override
    public void onAlbumMediaReset() {
        // Empties the grid when the loader releases its cursor, so no cell reads from it
        // afterwards.
        mMediaAdapter.swapCursor(null);
    }

    @Override
    public void onMediaClick(Item item) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra(PreviewActivity.EXTRA_ALBUM, mCurrentAlbum);
        intent.putExtra(PreviewActivity.EXTRA_ITEM, item);
        // The preview gets a snapshot bundle of the selection, not the live collection. Its
        // changes come back only through onActivityResult.
        intent.putExtra(PreviewActivity.EXTRA_DEFAULT_BUNDLE, mSelectedCollection.getDataWithBundle());
        startActivityForResult(intent, REQUEST_CODE_PREVIEW);
    }

    @Override
    public void onCheckClick(Item item) {
        // Unchecking is always allowed. Checking goes through isAcceptable, and a refusal shows a
        // toast and changes nothing.
        if (mSelectedCollection.isSelected(item)) {
            mSelectedCollection.remove(item);
        } else {
            IncapableCause cause = mSelectedCollection.isAcceptable(item);
            if (cause != null) {
                IncapableCause.handleCause(this, cause);
                return;
            }
            mSelectedCollection.add(item);
        }
        // Redraws every cell, since the position of the changed item isn't known here.
        mMediaAdapter.notifyDataSetChanged();
        updateApplyView();
    }

    /**
     * The preview confirms with its own list (isConfirm true), which becomes the picker's result;
     * going back from it brings its selection, which replaces this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled preview, or any other request, leaves the selection unchanged.
        if (requestCode != REQUEST_CODE_PREVIEW || resultCode != RESULT_OK) {
            return;
        }
        if (data.getBooleanExtra("isConfirm", false)) {
            Intent result = new Intent();
            // The preview's list is passed through unchanged as this picker's result, under the
            // same extra key.
            result.putExtra(Matisse.EXTRA_RESULT_SELECTION_MEDIA,
                    data.getSerializableExtra(Matisse.EXTRA_RESULT_SELECTION_MEDIA));
            setResult(RESULT_OK, result);
            finish();
        } else {
            // onCreate replaces the whole set with the bundle's items. A missing bundle leaves the
            // selection empty. The grid and the Apply label are refreshed afterwards.
            mSelectedCollection.onCreate(data.getBundleExtra(PreviewActivity.EXTRA_RESULT_BUNDLE));
            mMediaAdapter.notifyDataSetChanged();
            updateApplyView();
        }
    }

    private void updateApplyView() {
        int count = mSelectedCollection.count();
        // Apply is enabled only when at least one item is picked. Two picked items, for example,
        // show button_apply formatted with 2.
        mApplyView.setEnabled(count > 0);
        if (count > 0) {
            mApplyView.setText(getString(R.string.button_apply, count));
        } else {
            mApplyView.setText(getString(R.string.button_apply_default));
        }
    }
}
