/*
 * Queries the files table with the same MIME filter and newest-first order as AlbumMediaLoader,
 * projecting only bucket id and name. loadInBackground then replaces that cursor with an in-memory
 * one whose three columns are what Album.valueOf reads.
 */
package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.zhihu.matisse.internal.entity.Album;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the albums: one row for all media, then one row per bucket, in the order of each bucket's
 * newest item. Rows are counted here rather than with a GROUP BY, which newer media stores refuse.
 */
public class AlbumLoader extends CursorLoader {

    public static final String COLUMN_BUCKET_ID = "bucket_id";
    public static final String COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name";
    public static final String COLUMN_COUNT = "count";
    private static final String[] COLUMNS = {COLUMN_BUCKET_ID, COLUMN_BUCKET_DISPLAY_NAME, COLUMN_COUNT};

    private AlbumLoader(Context context, String selection, String[] selectionArgs) {
        super(context, MediaStore.Files.getContentUri("external"),
                new String[]{COLUMN_BUCKET_ID, COLUMN_BUCKET_DISPLAY_NAME},
                selection, selectionArgs, AlbumMediaLoader.ORDER_BY);
    }

    /**
     * Uses the same selection and arguments as the All album's media query, so each album's count
     * equals the number of cells its grid will show.
     */
    public static CursorLoader newInstance(Context context) {
        List<String> args = AlbumMediaLoader.mimeTypeArgs();
        return new AlbumLoader(context, AlbumMediaLoader.mimeTypeSelection(args.size()),
                args.toArray(new String[0]));
    }

    @Override
    public Cursor loadInBackground() {
        Cursor media = super.loadInBackground();
        // A LinkedHashMap keeps first-insertion order. Since rows arrive newest first, each bucket
        // keeps the place where its newest item appeared.
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        if (media != null) {
            while (media.moveToNext()) {
                String bucketId = media.getString(0);
                // Putting an existing key keeps its position and only overwrites the name with the
                // one from this older row.
                names.put(bucketId, media.getString(1));
                Integer count = counts.get(bucketId);
                // For example, rows from buckets A, B, A give counts A=2 and B=1, with a total of
                // 3.
                counts.put(bucketId, count == null ? 1 : count + 1);
                total++;
            }
            // The query cursor is closed here because only the MatrixCursor reaches the caller.
            media.close();
        }
        MatrixCursor albums = new MatrixCursor(COLUMNS);
        // The All row comes first, with a null name and the total of every row. If the query
        // returned null, the result is just this row with a count of 0.
        albums.addRow(new Object[]{Album.ALBUM_ID_ALL, null, total});
        for (Map.Entry<String, String> entry : names.entrySet()) {
            albums.addRow(new Object[]{entry.getKey(), entry.getValue(), counts.get(entry.getKey())});
        }
        return albums;
    }
}
