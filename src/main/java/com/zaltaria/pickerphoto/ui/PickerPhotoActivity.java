/*
 * Shows the device's images in a three-column grid and hands the user's pick back to the caller.
 * onCreate connects an ImageChooser to the grid adapter, asks for storage read permission if it is
 * missing, and starts the album load. The loaded cursor becomes a list of image content URIs,
 * which is fed to the adapter in pages of limit items; another page is appended whenever the grid
 * reaches its bottom. Camera-permission and photo results arrive through onActivityResult, and a
 * photo result is broadcast, set as the activity result, and closes the screen. onDestroy sends an
 * empty broadcast when nothing was picked.
 */
package com.zaltaria.pickerphoto.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.pickerphoto.adapter.PickerPhotoAdapter;
import com.zaltaria.pickerphoto.model.AlbumMediaCollection;
import com.zaltaria.pickerphoto.model.PickerPhotoItem;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.ui.permissions.PermissionCameraActivity;
import com.zaltaria.utils.ImageChooser;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.zaltaria.view.decorators.MediaGridInset;

import java.io.File;
import java.util.ArrayList;

public class PickerPhotoActivity extends BaseActivity implements ImageChooser.OnFileSelectedListener,
        AlbumMediaCollection.AlbumMediaCallbacks {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both places
     * must use the same value.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 111;
    ImageChooser mImageChooser;
    PickerPhotoAdapter mPhotosAdapter;
    @BindView(R.id.picker_recycler_photo)
    RecyclerView mRecyclerPhoto;
    /**
     * Set only when a photo result arrives; onDestroy reads it to decide whether to send the
     * broadcast with no data.
     */
    private boolean isFileSelected = false;

    private AlbumMediaCollection mCollection = new AlbumMediaCollection();
    /**
     * Holds every image read from the cursor; the adapter only receives the part before offset.
     */
    private ArrayList<PickerPhotoItem> listEntities = new ArrayList<>();
    /**
     * Page size: each pushDataToAdapter call adds up to this many items.
     */
    private int limit = 100;
    /**
     * Index of the first item not yet given to the adapter; with 250 images it becomes 100 after
     * the first page.
     */
    private int offset = 0;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_pick_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageChooser = new ImageChooser(this);
        mImageChooser.setOnFileSelectedListener(this);
        mPhotosAdapter = new PickerPhotoAdapter(this, this, mRecyclerPhoto, null, mImageChooser);

        if (mRecyclerPhoto != null) {
            int spacing = getResources().getDimensionPixelSize(R.dimen.photo_margin);
            mRecyclerPhoto.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // canScrollVertically(1) returning false means the grid cannot move further
                    // down, so it is at the bottom. This can fire on many scroll callbacks, and
                    // pushDataToAdapter returns early once offset passes the list size.
                    boolean isEnd = !recyclerView.canScrollVertically(1);

                    if (isEnd) {
                        pushDataToAdapter(offset);
                    }
                }
            });
            mRecyclerPhoto.setLayoutManager(new GridLayoutManager(this, 3));
            mRecyclerPhoto.addItemDecoration(new MediaGridInset(3, spacing, false));
            mRecyclerPhoto.setAdapter(mPhotosAdapter);
        }

        // The collection is set up before load; when permission is missing, loading waits until
        // onRequestPermissionsResult reports a grant.
        mCollection.onCreate(this, this);
        if (checkPermissionsForReadExternalStorage(this)) {
            mCollection.load(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty result array means the request was interrupted, so the length is
                // checked before reading index 0.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mCollection.load(true);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "PHOTO", "picker_camera_on_start");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PermissionCameraActivity.PERMISSION_REQUEST_CODE) {
            // Besides RESULT_OK, the camera permission is checked again; only then is the camera
            // chooser opened. A result code other than OK or CANCELED does nothing.
            if (resultCode == RESULT_OK && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "PHOTO", "permission_camera_granted");
                if (mImageChooser != null) {
                    mImageChooser.startImageChooseIntent(ImageChooser.Source.CAMERA);
                }
            } else if (resultCode == RESULT_CANCELED) {
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "PHOTO", "permission_camera_refuse");
                Toast.makeText(IHappy.getAppContext(), R.string.picker_permission_refused, Toast.LENGTH_LONG).show();
            }
            // Returning here skips the super call at the end of the method.
            return;
        } else if (requestCode == ImageChooser.REQUEST_PHOTO && resultCode == RESULT_OK) {

            // A null result is replaced so the request code can be added and the same intent
            // returned to the caller.
            if (data == null) {
                data = new Intent();
            }
            Intent intent = data;

            isFileSelected = true;

            intent.putExtra("code", requestCode);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("us.zaltaria.ACTION_PICK_PHOTO");
            // Reads the output Uri stored under the uCrop key; if the key is absent, the broadcast
            // carries null.
            broadcastIntent.putExtra("dat", (Uri) intent.getExtras().get("com.yalantis.ucrop.OutputUri"));
            sendBroadcast(broadcastIntent);
            setResult(Activity.RESULT_OK, intent);

            finish();
        } else {
            // Every other result, including a photo result that is not OK, goes to the chooser.
            mImageChooser.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (mImageChooser != null) {
            mImageChooser.destroy();

        }
        // A broadcast without data tells receivers that the picker closed with no pick.
        if (!isFileSelected) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("us.zaltaria.ACTION_PICK_PHOTO");
            sendBroadcast(broadcastIntent);
        }

        super.onDestroy();
    }

    @Override
    public void onFileSelected(File file) {

    }

    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        // Each row's _ID is appended to this URI; id 42, for example, gives the external images
        // URI ending in /42.
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            if (cursor != null && !cursor.isClosed()) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri fullUri = ContentUris.withAppendedId(baseUri, id);
                    PickerPhotoItem item = new PickerPhotoItem(PickerPhotoItem.TYPE_IMAGE, fullUri, id);
                    listEntities.add(item);
                }
            }
        } catch (Error err) {
            Toast.makeText(IHappy.getAppContext(), R.string.pick_photo_error_get, Toast.LENGTH_LONG).show();
        } finally {
            // The cursor is closed whether the loop finishes, throws, or never runs.
            if (cursor != null)
                cursor.close();
        }
        // Shows the first page once the list is built.
        pushDataToAdapter(0);
    }

    @Override
    public void onAlbumMediaReset() {

    }

    /**
     * Adds the items from offset up to offset+limit that exist. For example, with offset 200 and
     * 250 items it adds items 200–249 and sets offset to 300, and the next call returns at once
     * because 300 >= 250.
     */
    private void pushDataToAdapter(int offset) {

        if (offset >= listEntities.size())
            return;

        for (int i = offset; i < offset + limit; i++) {
            if (i < listEntities.size())
                mPhotosAdapter.addItem(listEntities.get(i));
        }

        this.offset = offset + limit;
        mPhotosAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true on releases below API 23, where there are no runtime permissions, or when the
     * permission is already held. Otherwise it starts the request and returns false, and the
     * answer arrives in onRequestPermissionsResult. The context is cast to Activity, so callers
     * must pass one.
     */
    private boolean checkPermissionsForReadExternalStorage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                // Permission has already been granted
                return true;
            }
        } else {
            // Permission has already been granted
            return true;
        }
        return false;
    }
}
