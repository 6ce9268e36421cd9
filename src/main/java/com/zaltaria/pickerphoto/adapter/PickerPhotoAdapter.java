/*
 * Shows a grid of photo thumbnails for picking, with a camera tile always placed first by the
 * constructor. onCreateViewHolder chooses a camera or image holder from getItemViewType, and the
 * bind methods size each cell from a width computed once and cached in getImageResize. Tapping an
 * image plays a short shrink animation and then passes the item's id to ImageChooser as if a media
 * request had returned. Tapping the camera tile asks for the CAMERA permission and then either
 * starts the camera chooser or opens the permission screen.
 */
package com.zaltaria.pickerphoto.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.pickerphoto.model.PickerPhotoItem;
import com.zaltaria.pickerphoto.ui.PickerPhotoActivity;
import com.zaltaria.ui.permissions.PermissionCameraActivity;
import com.zaltaria.utils.ImageChooser;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.jakewharton.rxbinding3.view.RxView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

public class PickerPhotoAdapter extends RecyclerView.Adapter<PickerPhotoAdapter.ViewHolder> {
    private RecyclerView mRecyclerPhoto;
    private Activity mActivity;
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageChooser imageChooser = null;

    /**
     * Index 0 always holds the camera item added in the constructor, so images appear from
     * position 1 onward.
     */
    private ArrayList<PickerPhotoItem> mDataPickers = new ArrayList<PickerPhotoItem>();

    /**
     * Cached cell size in pixels; zero means it has not been computed yet.
     */
    private int mImageResize = 0;
    /**
     * Set only inside getImageResize, so it stays zero until that method has run once.
     */
    private int mImageMiniResize = 0;

    public PickerPhotoAdapter(Activity activity, Context context, RecyclerView recyclerView, ArrayList<PickerPhotoItem> list, ImageChooser chooser) {
        mRecyclerPhoto = recyclerView;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        imageChooser = chooser;
        mActivity = activity;
        mDataPickers.add(new PickerPhotoItem(PickerPhotoItem.TYPE_CAMERA));
    }

    /**
     * Since PickerPhotoItem does not override equals, contains matches only the same instance, so
     * separate items with the same id are both added.
     */
    public void addItem(PickerPhotoItem item) {
        if (item == null || mDataPickers.contains(item)) {
            return;
        }
        mDataPickers.add(item);
    }

    /**
     * Appends after the items already held, so the leading camera tile is kept.
     */
    public void setData(ArrayList<PickerPhotoItem> list) {
        mDataPickers.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public PickerPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PickerPhotoAdapter.ViewHolder holder;
        // create a new view
        if (viewType == PickerPhotoItem.TYPE_CAMERA) {
            View view = mInflater.inflate(R.layout.list_item_picker_camera, parent, false);
            holder = new ViewHolderCamera(view, mActivity);
        } else {
            View view = mInflater.inflate(R.layout.list_item_picker_image, parent, false);
            holder = new ViewHolderImage(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final PickerPhotoAdapter.ViewHolder holder, int position) {
        PickerPhotoItem pickerPhotoItem = getItem(position);
        if (pickerPhotoItem == null) {
            return;
        }

        // With no default branch, an item of any other type leaves the holder as it was last
        // bound.
        switch (pickerPhotoItem.getType()) {
            case PickerPhotoItem.TYPE_CAMERA:
                onBindViewHolderCamera((ViewHolderCamera) holder);
                break;
            case PickerPhotoItem.TYPE_IMAGE:
                onBindViewHolderImage((ViewHolderImage) holder, pickerPhotoItem);
                break;
        }
    }

    private void onBindViewHolderCamera(ViewHolderCamera holder) {
        ViewGroup.LayoutParams coverParams = holder.cover.getLayoutParams();
        ViewGroup.LayoutParams icnParams = holder.icn.getLayoutParams();

        // Must run before mImageMiniResize is read below, because that field is filled in only as
        // a side effect of this call.
        int photoSize = getImageResize(IHappy.getAppContext());

        int iconMini = mImageMiniResize;

        coverParams.height = coverParams.width = photoSize;
        icnParams.height = icnParams.width = iconMini;

        holder.cover.setLayoutParams(coverParams);
        holder.icn.setLayoutParams(icnParams);
    }

    private void onBindViewHolderImage(ViewHolderImage holder, final PickerPhotoItem pickerPhotoItem) {
        ViewGroup.LayoutParams imgParams = holder.img.getLayoutParams();
        ViewGroup.LayoutParams coverParams = holder.cover.getLayoutParams();

        int photoSize = getImageResize(IHappy.getAppContext());

        imgParams.height = coverParams.height = photoSize;
        imgParams.width = coverParams.width = photoSize;

        holder.cover.setLayoutParams(coverParams);
        holder.img.setLayoutParams(imgParams);

        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "PHOTO", "picker_click_image");
                animateViewClicked(holder.img);
                // The 180 ms delay outlasts the 80 ms shrink plus the 80 ms restore in
                // animateViewClicked, so the chooser is told only after the press feedback has
                // played.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (imageChooser != null) {
                            // The chosen item is identified only by its id, sent under the "id"
                            // extra with REQUEST_MEDIA_ID and RESULT_OK.
                            Intent data = new Intent().putExtra("id", pickerPhotoItem.getId());
                            imageChooser.onActivityResult(ImageChooser.REQUEST_MEDIA_ID, Activity.RESULT_OK, data);
                        }
                    }
                }, 180);

            }
        });

        loadImageByGlide(pickerPhotoItem, photoSize, holder);
    }

    private void loadImageByGlide(PickerPhotoItem pickerPhotoItem, int imageSize,
                                  ViewHolderImage holder) {
        RequestBuilder<Bitmap> rb = Glide
                .with(mContext)
                .asBitmap()
                .load(pickerPhotoItem.getUri());
        // Decodes at the cell's own square size and crops to fill it, so each bitmap matches the
        // layout size set in onBindViewHolderImage.
        RequestOptions requestOptions = new RequestOptions()
                .override(imageSize, imageSize)
                .centerCrop();
        rb.apply(requestOptions)
                .into(holder.img);
    }

    @Override
    public int getItemCount() {
        return mDataPickers.size();
    }

    @Override
    public int getItemViewType(int position) {
        PickerPhotoItem pickerPhotoItem = getItem(position);
        return pickerPhotoItem != null ? pickerPhotoItem.getType() : PickerPhotoItem.TYPE_UNKNOWN;
    }

    private PickerPhotoItem getItem(int position) {
        // Positions at or past the end give null, which callers turn into TYPE_UNKNOWN or an early
        // return; a negative position still throws.
        return position >= getItemCount() ? null : mDataPickers.get(position);
    }

    private int getImageResize(Context context) {
        // Computed only on the first call; the layout manager must already be a GridLayoutManager,
        // or the cast fails.
        if (mImageResize == 0) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) mRecyclerPhoto.getLayoutManager();
            int columns = gridLayoutManager.getSpanCount();
            int photoMargin = context.getResources().getDimensionPixelSize(R.dimen.photo_margin);

            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Splits the screen width into equal columns after the gaps between them, for example
            // 1080 px wide, 3 columns and a 6 px margin gives (1080 - 12) / 3 = 356, and the icon
            // size becomes (int)(356 * 0.6) = 213.
            mImageResize = (screenWidth - photoMargin * (columns - 1)) / columns;
            mImageMiniResize = (int) (mImageResize * 0.6);
        }
        return mImageResize;
    }

    private void animateViewClicked(final View view) {
        if (view != null) {
            // Shrinks to 80% in 80 ms, then the end action scales back to full size in another 80
            // ms.
            view.animate()
                    .setDuration(80)
                    .scaleX(0.8F)
                    .scaleY(0.8F)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            view.animate()
                                    .setDuration(80)
                                    .scaleX(1.0F)
                                    .scaleY(1.0F)
                                    .start();
                        }
                    })
                    .start();
        }
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);
        }
    }

    public class ViewHolderCamera extends ViewHolder {
        LinearLayout cover;
        ImageView icn;

        ViewHolderCamera(View v, Activity activity) {
            super(v);
            cover = v.findViewById(R.id.picker_item_cover);
            icn = v.findViewById(R.id.picker_item_camera_icn);


            // The click stream and its permission request are set up once per holder here, not on
            // each bind, so a recycled holder keeps this same handler.
            RxView
                    .clicks(cover)
                    .compose(new RxPermissions((FragmentActivity) activity).ensure(Manifest.permission.CAMERA))
                    .subscribe(granted -> {
                                if (granted) {
                                    // All requested permissions are granted
                                    // start action
                                    animateViewClicked(icn);
                                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,"PHOTO","permission_camera_granted");

                                    if (imageChooser != null) {
                                        imageChooser.startImageChooseIntent(ImageChooser.Source.CAMERA);
                                    }
                                } else {
                                    // At least one permission is denied

                                    MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,"PHOTO","permission_camera_refuse");
                                    // The adapter's context must be a PickerPhotoActivity for this
                                    // cast, and that activity receives the result under
                                    // PERMISSION_REQUEST_CODE.
                                    Intent intent = new Intent(mContext, PermissionCameraActivity.class);
                                    ((PickerPhotoActivity) mContext).startActivityForResult(intent, PermissionCameraActivity.PERMISSION_REQUEST_CODE);
                                }
                            }
                            , e -> {});
        }
    }

    public class ViewHolderImage extends ViewHolder {
        LinearLayout cover;
        ImageView img;

        ViewHolderImage(View v) {
            super(v);
            cover = v.findViewById(R.id.picker_item_cover);
            img = v.findViewById(R.id.picker_item_image);
        }
    }
}
