/*
 * Builds the cursor loader for one album's grid. The selection keeps only the configured MIME
 * types with a positive size and, for any album but All, adds a bucket_id match. The two selection
 * helpers are shared with AlbumLoader so that both queries see the same rows.
 */
package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the media of one album (all albums for the "All" album), newest first, limited to the
 * picker's MIME types.
 */
public class AlbumMediaLoader extends CursorLoader {

    static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            "duration",
            MediaStore.MediaColumns.DATA};
    /**
     * Newest first. AlbumLoader reuses this order so that buckets are listed by their newest item.
     */
    static final String ORDER_BY = MediaStore.MediaColumns.DATE_ADDED + " DESC";

    private AlbumMediaLoader(Context context, String selection, String[] selectionArgs) {
        super(context, MediaStore.Files.getContentUri("external"), PROJECTION, selection, selectionArgs, ORDER_BY);
    }

    public static CursorLoader newInstance(Context context, Album album) {
        List<String> args = mimeTypeArgs();
        String selection = mimeTypeSelection(args.size());
        // The bucket id argument is appended after the MIME arguments, which matches its ? coming
        // last in the selection.
        if (!album.isAll()) {
            selection += " AND " + AlbumLoader.COLUMN_BUCKET_ID + "=?";
            args.add(album.getId());
        }
        return new AlbumMediaLoader(context, selection, args.toArray(new String[0]));
    }

    /**
     * "mime_type IN (?,...) AND _size>0", one parameter per MIME type.
     */
    static String mimeTypeSelection(int count) {
        // One ? per argument. For two types this gives "mime_type IN (?,?) AND _size>0".
        String[] marks = new String[count];
        Arrays.fill(marks, "?");
        return MediaStore.MediaColumns.MIME_TYPE + " IN (" + TextUtils.join(",", marks) + ") AND "
                + MediaStore.MediaColumns.SIZE + ">0";
    }

    static List<String> mimeTypeArgs() {
        List<String> args = new ArrayList<>();
        // Reads the shared spec each time, so it must be configured before a loader is built. The
        // order of the arguments only needs to match the count of placeholders.
        for (MimeType type : SelectionSpec.getInstance().mimeTypeSet) {
            args.add(type.toString());
        }
        return args;
    }
}
