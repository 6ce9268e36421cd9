/*
 * Assigns and clears the activity's grid field. The one-argument constructor searches the window's
 * decor view. The lookup is optional, so the field stays null when the layout lacks the id, which
 * is why onCreate checks it.
 */
package com.zaltaria.pickerphoto.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltaria.R;

public class PickerPhotoActivity_ViewBinding implements Unbinder {
  private PickerPhotoActivity target;

  @UiThread
  public PickerPhotoActivity_ViewBinding(PickerPhotoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PickerPhotoActivity_ViewBinding(PickerPhotoActivity target, View source) {
    this.target = target;

    target.mRecyclerPhoto = Utils.findOptionalViewAsType(source, R.id.picker_recycler_photo, "field 'mRecyclerPhoto'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PickerPhotoActivity target = this.target;
    // Unbinding works once; calling it again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerPhoto = null;
  }
}
