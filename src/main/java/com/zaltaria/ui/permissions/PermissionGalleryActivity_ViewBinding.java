/*
 * Wires PermissionGalleryActivity's annotated fields and click methods to views in its layout. The
 * constructor looks up each view by id and requires it to exist. It keeps the settings and cancel
 * views so that unbind can later detach their click listeners and null the activity's fields, and
 * unbind may run only once.
 */
package com.zaltaria.ui.permissions;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zaltaria.R;

public class PermissionGalleryActivity_ViewBinding implements Unbinder {
  private PermissionGalleryActivity target;

  private View btnSettingsView;
  private View btnCancelView;

  @UiThread
  public PermissionGalleryActivity_ViewBinding(PermissionGalleryActivity target) {
    // Uses the window's decor view as the root to search, so the activity's layout must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PermissionGalleryActivity_ViewBinding(final PermissionGalleryActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_settings, "field 'mBtnSettings' and method 'btnSettings'");
    target.mBtnSettings = view;
    btnSettingsView = view;
    // The debouncing listener ignores a click that follows another too closely, so a double tap
    // does not launch settings twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnSettings();
      }
    });
    // The request button gets no listener here; the activity handles its clicks through RxView.
    target.mBtnRequest = Utils.findRequiredView(source, R.id.btn_request, "field 'mBtnRequest'");
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.permission_gallery_title, "field 'mTitle'", TextView.class);
    target.mText = Utils.findRequiredViewAsType(source, R.id.permission_gallery_text, "field 'mText'", TextView.class);
    // Cancel is bound only as a method, so the activity has no field for it.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'btnCancel'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnCancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PermissionGalleryActivity target = this.target;
    // A second call throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnSettings = null;
    target.mBtnRequest = null;
    target.mTitle = null;
    target.mText = null;

    btnSettingsView.setOnClickListener(null);
    btnSettingsView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
