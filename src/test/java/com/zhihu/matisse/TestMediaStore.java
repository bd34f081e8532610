/*
 * A ContentProvider for the authority "media" that keeps one row per file in an in-memory SQLite
 * table and writes the real file under the app's files directory. A test calls register first,
 * which runs onCreate; then each add writes a file and inserts its row. Later query, openFile and
 * getType calls all read that one table, and a numeric last path segment narrows any of them to
 * that _id. The static helpers image and waitFor serve the tests that use this store: image makes
 * real encoded images, and waitFor runs the main looper while loaders finish on other threads.
 */
package com.zhihu.matisse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' media store: the "media" provider over an in-memory table of files. It answers
 * queries with their selection and order, and serves each row's file.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Only set in onCreate, so add and query work only after register has created the provider.
     */
    private SQLiteDatabase mDb;
    /**
     * Counts add calls, so date_added runs 1, 2, 3… in the order files were added, and sorting by
     * it gives that order.
     */
    private int mAdded;

    public static TestMediaStore register() {
        return Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        // create(null) opens a database that lives only in memory, so each new provider starts
        // with an empty table.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
                + " _size INTEGER, duration INTEGER, bucket_id TEXT, bucket_display_name TEXT, _data TEXT,"
                + " date_added INTEGER)");
        return true;
    }

    /** Writes the file into the album's folder and adds its row, newer than the rows before; returns its _id. */
    public long add(String bucketId, String bucketName, String name, String mimeType, long duration,
                    byte[] content) throws IOException {
        // Each album gets its own folder, so two albums may hold the same file name; the same name
        // added twice to one album overwrites the file but adds a second row.
        File dir = new File(getContext().getFilesDir(), bucketName);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("mime_type", mimeType);
        values.put("_size", content.length);
        values.put("duration", duration);
        values.put("bucket_id", bucketId);
        values.put("bucket_display_name", bucketName);
        values.put("_data", file.getAbsolutePath());
        // The pre-increment makes the first row 1, not 0.
        values.put("date_added", ++mAdded);
        // With an INTEGER PRIMARY KEY the returned rowid is the _id, so 1, 2, … while nothing is
        // deleted; SQLiteDatabase.insert returns -1 if the insert fails.
        return mDb.insert("files", null, values);
    }

    /** A real image file's bytes: format "jpg", "png" or "gif". */
    public static byte[] image(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all zero pixels, i.e. black; ImageIO.write returns false and
        // leaves the array empty when no writer exists for the format.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** Runs the main looper (and its frames) until done, while loaders work on their threads. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds: each sleeps 10 ms of real time so other threads can work, then moves
        // the looper clock 20 ms and runs what fell due. The condition is checked before every
        // round, so it returns at once when it already holds.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more after the loop, so running out of rounds fails the test instead of
        // returning quietly.
        assertTrue(done.call());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("\\d+")) {
            // The caller's selection is wrapped so an OR inside it stays bound: "a=? OR b=?"
            // becomes "(a=? OR b=?) AND _id=?".
            selection = selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
            // The id goes in the last argument slot to match the ? appended at the end: ["x"]
            // becomes ["x", "5"], and null becomes ["5"].
            String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
            }
            args[args.length - 1] = id;
            selectionArgs = args;
        }
        // Apart from the id, the URI path is not looked at: every URI reads the files table, and a
        // null sortOrder leaves the row order to SQLite.
        return mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Goes through query, so an id URI picks its own row, while a URI with no numeric id opens
        // the first row's file. The mode argument is not used: the file is always opened
        // read-only.
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            // No matching row is reported as FileNotFoundException, the error the resolver's
            // openFile contract uses.
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            // Gives back the mime_type passed to add, or null when the id has no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows come only from add, which also writes the file the row points to.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
