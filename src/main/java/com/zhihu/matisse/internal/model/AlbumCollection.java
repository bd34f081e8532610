/*
 * Connects the activity's LoaderManager to an AlbumCallbacks listener. onCreate must run first to
 * store the activity, the manager and the callbacks. loadAlbums then starts or reattaches loader
 * 1, and its cursor is handed on in onLoadFinished. onDestroy destroys the loader and drops the
 * callbacks, so a late result reaches no one.
 */
package com.zhihu.matisse.internal.model;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zhihu.matisse.internal.loader.AlbumLoader;

import java.lang.ref.WeakReference;

/**
 * Loads the album list in the background through the activity's LoaderManager.
 */
public class AlbumCollection implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Differs from AlbumMediaCollection's id 2, because both collections use the same activity's
     * LoaderManager.
     */
    private static final int LOADER_ID = 1;

    private WeakReference<FragmentActivity> mContext;
    private LoaderManager mLoaderManager;
    private AlbumCallbacks mCallbacks;

    public void onCreate(FragmentActivity activity, AlbumCallbacks callbacks) {
        // A weak reference does not keep the activity reachable after it is gone.
        mContext = new WeakReference<>(activity);
        mLoaderManager = LoaderManager.getInstance(activity);
        mCallbacks = callbacks;
    }

    public void loadAlbums() {
        // initLoader reuses an existing loader with this id and delivers its last cursor instead
        // of querying again.
        mLoaderManager.initLoader(LOADER_ID, null, this);
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        // Cleared so that the null checks in the callbacks below drop any result that comes after
        // destruction.
        mCallbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return AlbumLoader.newInstance(mContext.get());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumLoad(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumReset();
        }
    }

    public interface AlbumCallbacks {
        void onAlbumLoad(Cursor cursor);

        void onAlbumReset();
    }
}
