/*
 * An in-memory ContentProvider that takes the place of the media provider in tests: inserted rows
 * are kept in a list, and every query returns all of them. Row ids start at 1 and follow insertion
 * order. Each cursor the caller closes bumps closedCursors, which a test reads to see how many
 * album loads were finished. Updates and deletes change nothing and report 0 rows.
 */
package com.zaltaria.pickerphoto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The device's "media" provider for the tests: the image rows that a test inserts. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Inserted rows in order; a row's _ID is its position plus one.
     */
    private final List<ContentValues> rows = new ArrayList<>();
    /** Cursors that the app has closed: album loads that it has finished reading. */
    static final AtomicInteger closedCursors = new AtomicInteger();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The first insert gets _ID 1 and the URI uri/1, the third gets _ID 3 and uri/3.
        row.put(MediaStore.Images.Media._ID, (long) rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Counting in close, after the cursor's own close, tells a test that the app has finished
        // reading a load.
        MatrixCursor cursor = new MatrixCursor(projection) {
            @Override
            public void close() {
                super.close();
                closedCursors.incrementAndGet();
            }
        };
        // uri, selection, args and order are not used, so every query returns all rows; a column
        // missing from a row reads as null, and the caller must pass a projection.
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports JPEG.
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
