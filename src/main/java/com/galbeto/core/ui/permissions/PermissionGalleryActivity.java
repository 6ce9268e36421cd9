/*
 * Asks the user for storage access, reports the outcome to the caller as RESULT_OK or
 * RESULT_CANCELED, then finishes. onCreate offers a request button, answered by an RxPermissions
 * stream, or a settings button. The settings button is answered in onActivityResult, which
 * rechecks the permission once the app details page returns.
 */
package com.galbeto.core.ui.permissions;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.galbeto.core.R;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.statistics.StatisticsManager;
import com.jakewharton.rxbinding3.view.RxView;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionGalleryActivity
		extends BaseActivity {
	/**
	 * Request code for the app details page. onActivityResult checks for it before deciding the
	 * result.
	 */
	public static final int PERMISSION_REQUEST_CODE = 999;
	@BindView(R.id.btn_settings)   View     mBtnSettings;
	@BindView(R.id.btn_request)    View     mBtnRequest;
	@BindView(R.id.permission_gallery_title) TextView mTitle;
	@BindView(R.id.permission_gallery_text)  TextView mText;

	@Override protected void onStart() {
		super.onStart();
		// Uses the send overload without a provider argument. It runs on each start, including the
		// return from settings.
		StatisticsManager.getInstance().send("PHOTO","activity_permission_external_storage_on_start");
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the system says no rationale should be shown for storage, only the settings button is
		// shown; otherwise only the request button.
		if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			mBtnRequest.setVisibility(View.GONE);
			mBtnSettings.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.permission_gallery_title_2);
			mText.setText(getString(R.string.permission_gallery_text_2, getString(R.string.app_name)));
		} else {
			mBtnRequest.setVisibility(View.VISIBLE);
			mBtnSettings.setVisibility(View.GONE);
			mTitle.setText(R.string.permission_gallery_title_1);
			mText.setText(getString(R.string.permission_gallery_text_1, getString(R.string.app_name)));
		}
		// Each click runs the storage permission request. A grant gives RESULT_OK, a denial gives
		// RESULT_CANCELED, and both finish the screen.
		RxView.clicks(mBtnRequest)
				  .compose(new RxPermissions(this).ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				  .subscribe(granted -> {
					  setResult(granted ? RESULT_OK : RESULT_CANCELED);
					  finish();
				  }, throwable -> {});
	}

	/**
	 * Cancel ends with RESULT_CANCELED whatever the current permission state.
	 */
	@OnClick(R.id.btn_cancel) public void btnCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@OnClick(R.id.btn_settings) public void btnSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, PERMISSION_REQUEST_CODE);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PERMISSION_REQUEST_CODE) {
			// The live storage permission decides the result here, not the resultCode from the
			// settings page.
			setResult(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
		// super runs for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public int getLayoutResource() {
		return R.layout.activity_permission_gallery;
	}
}
