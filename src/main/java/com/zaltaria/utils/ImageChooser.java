/*
 * Starts the camera or the gallery picker for the held activity. In onActivityResult it turns the
 * answer into a file under the cache's photos folder: the camera writes straight into a file made
 * beforehand, while gallery picks and MediaStore ids are copied. The file goes to the listener and
 * is then sent back to the same activity as a pending result. The activity must forward its
 * onActivityResult calls here, and after destroy drops the activity, later results are ignored.
 */
package com.zaltaria.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a photo from the camera or the gallery into a file of the app's cache. The file goes to
 * the listener and back to the activity as its result for REQUEST_PHOTO, with the file's Uri
 * under EXTRA_OUTPUT_URI.
 */
public class ImageChooser {
    private static final String TAG = "ImageChooser";

    /** The request code under which the activity gets the chosen photo. */
    public static final int REQUEST_PHOTO = 5;
    /** A gallery item picked in the app's own grid: the MediaStore id comes under "id". */
    public static final int REQUEST_MEDIA_ID = 100;
    /**
     * These request codes stay inside this class, and onActivityResult maps each one back to its
     * file source.
     */
    public static final int REQUEST_CAMERA = 101;
    public static final int REQUEST_GALLERY = 102;
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    public enum Source { CAMERA, GALLERY }

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }

    private Activity mActivity;
    private OnFileSelectedListener mListener;
    /**
     * Set when the camera starts and read when its result comes back, because the photo is taken
     * from this file and not from the result intent.
     */
    private File mCameraFile;

    public ImageChooser(Activity activity) {
        mActivity = activity;
    }

    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        mListener = listener;
    }

    public void startImageChooseIntent(Source source) {
        if (mActivity == null) {
            return;
        }
        if (source == Source.CAMERA) {
            mCameraFile = newPhotoFile();
            // The authority is the package name plus ".imagechooser", so it must match a
            // FileProvider declared with that authority; the write grant lets the camera app fill
            // the file.
            Uri output = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".imagechooser", mCameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mActivity.startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            mActivity.startActivityForResult(intent, REQUEST_GALLERY);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivity == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        File file = null;
        if (requestCode == REQUEST_CAMERA) {
            file = mCameraFile;
        } else if (requestCode == REQUEST_MEDIA_ID && data != null) {
            long id = data.getLongExtra("id", -1);
            file = copyToFile(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            file = copyToFile(data.getData());
        }
        // A failed copy gives null; the exists check also covers a camera that answered OK without
        // writing the file.
        if (file == null || !file.exists()) {
            return;
        }
        if (mListener != null) {
            mListener.onFileSelected(file);
        }
        Intent result = new Intent().putExtra(EXTRA_OUTPUT_URI, Uri.fromFile(file));
        // When sent, createPendingResult's intent calls the activity's onActivityResult with
        // REQUEST_PHOTO, this result code and the Uri extra; one-shot means it can be sent only
        // once.
        PendingIntent sender = mActivity.createPendingResult(REQUEST_PHOTO, result, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        try {
            if (sender != null) {
                sender.send(Activity.RESULT_OK);
            }
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "photo result not delivered", e);
        }
    }

    public void destroy() {
        mActivity = null;
        mListener = null;
    }

    private File newPhotoFile() {
        File dir = new File(mActivity.getCacheDir(), "photos");
        dir.mkdirs();
        // The millisecond timestamp keeps file names from colliding between picks.
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    }

    private File copyToFile(Uri uri) {
        File file = newPhotoFile();
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null when the provider has nothing to stream.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        }
        return file;
    }
}
