/*
 * Queries image ids and their add dates from MediaStore on a new thread for each load, and posts
 * the resulting cursor back to the main looper for the callbacks. onCreate must run before load,
 * or load returns at once. The context is held weakly, so a load requested after the activity is
 * gone does nothing.
 */
package com.zaltaria.pickerphoto.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

/**
 * Queries the device's images from MediaStore off the main thread and hands a fresh cursor to the
 * callbacks on the main thread. The callbacks own (and close) each cursor.
 */
public class AlbumMediaCollection {

    /**
     * Only the id and the sort column are read, which keeps each cursor small.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED
    };

    private WeakReference<Context> mContext;
    private AlbumMediaCallbacks mCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void onCreate(FragmentActivity context, AlbumMediaCallbacks callbacks) {
        mContext = new WeakReference<>(context);
        mCallbacks = callbacks;
    }

    public void load(boolean newestFirst) {
        final Context context = mContext == null ? null : mContext.get();
        if (context == null) {
            return;
        }
        // For example, newestFirst true gives the sort order "date_added DESC".
        final String order = MediaStore.Images.Media.DATE_ADDED + (newestFirst ? " DESC" : " ASC");
        new Thread(() -> {
            // query may return null, and that null reaches the callback unchanged.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, order);
            mMainHandler.post(() -> {
                mCallbacks.onAlbumMediaLoad(cursor);
            });
        }).start();
    }

    public interface AlbumMediaCallbacks {

        void onAlbumMediaLoad(Cursor cursor);

        void onAlbumMediaReset();
    }
}
