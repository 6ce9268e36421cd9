/*
 * Looks up PermissionGalleryActivity's views and click handlers in a view tree and assigns them,
 * and unbind undoes that. unbind may be called only once.
 */
package com.galbeto.core.ui.permissions;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galbeto.core.R;

public class PermissionGalleryActivity_ViewBinding
		implements Unbinder {
	private PermissionGalleryActivity target;
	private View                 btnSettingsView;
	private View                 btnCancelView;

	@UiThread public PermissionGalleryActivity_ViewBinding(PermissionGalleryActivity target) {
		// Uses the decor view as the search root, so the activity's layout must be set before this
		// constructor runs.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public PermissionGalleryActivity_ViewBinding(final PermissionGalleryActivity target, View source) {
		this.target = target;

		View view;
		// Each findRequiredView call throws if its id is missing from the layout, and the error
		// quotes the given description.
		view = Utils.findRequiredView(source, R.id.btn_settings, "field 'mBtnSettings' and method 'btnSettings'");
		target.mBtnSettings = view;
		btnSettingsView = view;
		// The debouncing listener drops clicks that follow an earlier one too closely, then calls
		// btnSettings.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.btnSettings();
			}
		});
		// No listener is set on the request button; the activity subscribes to its clicks through
		// RxView.
		target.mBtnRequest = Utils.findRequiredView(source, R.id.btn_request, "field 'mBtnRequest'");
		target.mTitle = Utils.findRequiredViewAsType(source, R.id.permission_gallery_title, "field 'mTitle'", TextView.class);
		target.mText =
				Utils.findRequiredViewAsType(source, R.id.permission_gallery_text, "field 'mText'", TextView.class);
		view =
				Utils.findRequiredView(source, R.id.btn_cancel, "method 'btnCancel'");
		btnCancelView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.btnCancel();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		PermissionGalleryActivity target = this.target;
		// target is set to null below, so calling unbind again lands here and throws.
		if(target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.mBtnSettings = null;
		target.mBtnRequest = null;
		target.mTitle = null;
		target.mText = null;

		// Only the settings and cancel views got listeners, so only those two are cleared.
		btnSettingsView.setOnClickListener(null);
		btnSettingsView = null;
		btnCancelView.setOnClickListener(null);
		btnCancelView = null;
	}
}
