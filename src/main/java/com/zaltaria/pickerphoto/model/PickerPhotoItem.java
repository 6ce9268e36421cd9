/*
 * Holds one grid entry for the photo picker: a type code that marks it as the camera tile or an
 * image, plus the image's Uri and numeric id. Both constructors go through setData, so each field
 * is set in one place.
 */
package com.zaltaria.pickerphoto.model;

import android.net.Uri;

public class PickerPhotoItem {
    /**
     * TYPE_UNKNOWN is never assigned here; the adapter returns it for positions with no item.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_CAMERA = 1;
    public static final int TYPE_IMAGE = 2;

    private long mId;
    private String mUrl;
    private Uri mUri;
    private int mType;

    /**
     * Used for the camera tile, which has no Uri and an id of 0.
     */
    public PickerPhotoItem(int type) {
        setData(type, null, 0);
    }

    public PickerPhotoItem(int type, Uri uri, long id) {
        setData(type, uri, id);
    }

    private void setData(int type, Uri uri, long id) {
        setType(type);
        setUri(uri);
        setId(id);
    }

    public boolean isCamera() {
        return mType == PickerPhotoItem.TYPE_CAMERA;
    }

    public boolean isImage() {
        return mType == PickerPhotoItem.TYPE_IMAGE;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
