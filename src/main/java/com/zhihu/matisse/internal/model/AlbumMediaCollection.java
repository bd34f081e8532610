/*
 * Has the same lifecycle as AlbumCollection, using loader id 2: onCreate first, then load for each
 * album choice. The album travels as a Parcelable in the loader's argument bundle, and
 * onCreateLoader reads it back to build the bucket query. onDestroy destroys the loader and drops
 * the callbacks.
 */
package com.zhihu.matisse.internal.model;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.loader.AlbumMediaLoader;

import java.lang.ref.WeakReference;

/**
 * Loads the media of an album in the background through the activity's LoaderManager. Each load
 * replaces the previous one.
 */
public class AlbumMediaCollection implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 2;
    /**
     * The key that load writes and onCreateLoader reads. Both sides must use the same string.
     */
    private static final String ARGS_ALBUM = "args_album";

    private WeakReference<FragmentActivity> mContext;
    private LoaderManager mLoaderManager;
    private AlbumMediaCallbacks mCallbacks;

    public void onCreate(FragmentActivity activity, AlbumMediaCallbacks callbacks) {
        mContext = new WeakReference<>(activity);
        mLoaderManager = LoaderManager.getInstance(activity);
        mCallbacks = callbacks;
    }

    public void load(Album album) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_ALBUM, album);
        // restartLoader discards whatever load is running or finished under this id and starts a
        // new one with these arguments. Switching albums therefore never delivers the previous
        // album's cursor, which initLoader would keep.
        mLoaderManager.restartLoader(LOADER_ID, args, this);
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        // With the callbacks cleared, the null checks below drop any result that arrives after
        // destruction.
        mCallbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This loader is only created through load, which always supplies this bundle.
        Album album = args.getParcelable(ARGS_ALBUM);
        return AlbumMediaLoader.newInstance(mContext.get(), album);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumMediaLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumMediaReset();
        }
    }

    public interface AlbumMediaCallbacks {
        void onAlbumMediaLoad(Cursor cursor);

        void onAlbumMediaReset();
    }
}
