/*
 * Holds one album row as an immutable id, display name and count. It is built from an AlbumLoader
 * cursor row and passed as a Parcelable, both in AlbumMediaCollection's loader bundle and to
 * PreviewActivity. The all-media album is recognized only by its id and gets its name from
 * resources, because AlbumLoader writes a null name for that row.
 */
package com.zhihu.matisse.internal.entity;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.loader.AlbumLoader;

/**
 * One album (media store bucket) of an AlbumLoader row; the first row is the album of all media.
 */
public class Album implements Parcelable {

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    /**
     * AlbumLoader writes this id for its first row. Every other row carries a media store bucket
     * id.
     */
    public static final String ALBUM_ID_ALL = String.valueOf(-1);

    private final String mId;
    private final String mDisplayName;
    private final long mCount;

    private Album(String id, String displayName, long count) {
        mId = id;
        mDisplayName = displayName;
        mCount = count;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Changing one side without the
     * other mixes up the fields.
     */
    private Album(Parcel source) {
        mId = source.readString();
        mDisplayName = source.readString();
        mCount = source.readLong();
    }

    /**
     * Reads the row the cursor is on.
     */
    public static Album valueOf(Cursor cursor) {
        // Columns are found by name, so the cursor must carry all three AlbumLoader columns. The
        // count is read as a long even though AlbumLoader puts in an Integer.
        return new Album(
                cursor.getString(cursor.getColumnIndex(AlbumLoader.COLUMN_BUCKET_ID)),
                cursor.getString(cursor.getColumnIndex(AlbumLoader.COLUMN_BUCKET_DISPLAY_NAME)),
                cursor.getLong(cursor.getColumnIndex(AlbumLoader.COLUMN_COUNT)));
    }

    public String getId() {
        return mId;
    }

    public long getCount() {
        return mCount;
    }

    public boolean isAll() {
        // Compares the id by string value, so an Album read back from a parcel is still
        // recognized.
        return ALBUM_ID_ALL.equals(mId);
    }

    public String getDisplayName(Context context) {
        if (isAll()) {
            return context.getString(R.string.album_name_all);
        }
        return mDisplayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeString(mId);
        dest.writeString(mDisplayName);
        dest.writeLong(mCount);
    }
}
