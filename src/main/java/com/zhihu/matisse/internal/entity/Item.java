/*
 * Represents one media store file as an immutable value read from an AlbumMediaLoader cursor row,
 * with a content uri built from its id and MIME type. Items travel as Parcelables between the
 * picker and the preview. In SelectedItemCollection's set, equals and hashCode decide whether two
 * copies are the same selection. isSelected is the only field that can change after construction.
 */
package com.zhihu.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.zhihu.matisse.MimeType;

/**
 * One image or video row of the media store.
 */
public class Item implements Parcelable {

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public final long id;
    public final String mimeType;
    public final Uri uri;
    public final long size;
    /** in ms, 0 for images */
    public final long duration;
    /** absolute file path */
    public final String path;
    /**
     * Display state only (the preview strip's highlight); left out of equals and hashCode, so a
     * selected item still matches its other copies.
     */
    public boolean isSelected;

    private Item(long id, String mimeType, long size, long duration, String path) {
        this.id = id;
        this.mimeType = mimeType;
        Uri contentUri;
        // The uri base follows the MIME type: images and videos use their own media store tables,
        // and any other type uses the general files table. For example, an image with id 42
        // becomes the Images table uri with /42 appended.
        if (MimeType.isImage(mimeType)) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (MimeType.isVideo(mimeType)) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            contentUri = MediaStore.Files.getContentUri("external");
        }
        this.uri = ContentUris.withAppendedId(contentUri, id);
        this.size = size;
        this.duration = duration;
        this.path = path;
    }

    private Item(Parcel source) {
        id = source.readLong();
        mimeType = source.readString();
        // Read in writeToParcel's order: id, mimeType, uri, size, duration, path, then the
        // selected flag as a single byte.
        uri = source.readParcelable(Uri.class.getClassLoader());
        size = source.readLong();
        duration = source.readLong();
        path = source.readString();
        isSelected = source.readByte() != 0;
    }

    /**
     * Reads the row the cursor is on (an AlbumMediaLoader row).
     */
    public static Item valueOf(Cursor cursor) {
        // Each column is looked up by name, so the cursor must include every column of
        // AlbumMediaLoader.PROJECTION.
        return new Item(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)),
                cursor.getLong(cursor.getColumnIndex("duration")),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeParcelable(uri, 0);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeString(path);
        // A byte is written for the boolean, and the Parcel constructor reads any nonzero value
        // back as true.
        dest.writeByte(isSelected ? (byte) 1 : (byte) 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Item)) {
            return false;
        }
        Item other = (Item) obj;
        // path and isSelected are not compared. Two reads of the same row count as equal, even
        // when only one is flagged selected.
        return id == other.id
                && (mimeType == null ? other.mimeType == null : mimeType.equals(other.mimeType))
                && (uri == null ? other.uri == null : uri.equals(other.uri))
                && size == other.size
                && duration == other.duration;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items always share a hash in the
        // LinkedHashSet. mimeType is added only when present, which matches equals treating two
        // nulls as equal.
        int result = Long.valueOf(id).hashCode();
        if (mimeType != null) {
            result = 31 * result + mimeType.hashCode();
        }
        result = 31 * result + uri.hashCode();
        result = 31 * result + Long.valueOf(size).hashCode();
        result = 31 * result + Long.valueOf(duration).hashCode();
        return result;
    }
}
