/*
 * Explains why the camera is needed and tells the caller, through the activity result, whether
 * camera and external-storage access were obtained. onCreate picks one of two layouts: an in-app
 * request button when the system says a rationale should be shown, or a button to the app's system
 * settings screen otherwise. The request path returns RESULT_OK only when both permissions are
 * granted, and the settings path re-checks both when that screen returns. Cancel returns
 * RESULT_CANCELED. Each onStart sends a metrics event.
 */
package com.zaltaria.ui.permissions;

import android.Manifest;
import android.app.Activity;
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

import com.zaltaria.R;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.jakewharton.rxbinding3.view.RxView;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionCameraActivity extends BaseActivity {
    /**
     * Request code for the settings screen launch; onActivityResult acts only on this code.
     */
    public static final int PERMISSION_REQUEST_CODE = 666;

    @BindView(R.id.btn_settings) View mBtnSettings;
    @BindView(R.id.btn_request) View mBtnRequest;
    @BindView(R.id.permission_camera_title) TextView mTitle;
    @BindView(R.id.permission_camera_text) TextView mText;

    @Override
    protected void onStart() {
        super.onStart();
        MetricaManager.getInstance().send(
                IStatSendable.STATS_PROVIDER.YA_METRICS,
                "PHOTO",
                "activity_permission_camera_on_start");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial, so either case shows the settings variant.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            mBtnRequest.setVisibility(View.GONE);
            mBtnSettings.setVisibility(View.VISIBLE);

            mTitle.setText(R.string.permission_camera_title_2);
            mText.setText(getString(R.string.permission_camera_text_2, getString(R.string.app_name)));
        } else {
            mBtnRequest.setVisibility(View.VISIBLE);
            mBtnSettings.setVisibility(View.GONE);

            mTitle.setText(R.string.permission_camera_title_1);
            mText.setText(getString(R.string.permission_camera_text_1, getString(R.string.app_name)));
        }

        // ensure requests both permissions on each click and emits one boolean that is true only
        // if all are granted; setResult precedes finish so the caller receives it.
        RxView.clicks(mBtnRequest)
                .compose(new RxPermissions(this).ensure(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                .subscribe(granted -> {
                    setResult(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                    finish();
                }, throwable -> {

                });
    }

    @OnClick(R.id.btn_cancel)
    public void btnCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.btn_settings)
    public void btnSettings() {
        startActivityForResult(
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())),
                PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The settings screen's resultCode is not used; the outcome comes from the current
            // permission state, so camera granted but storage denied yields RESULT_CANCELED.
            setResult(
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            ? Activity.RESULT_CANCELED
                            : RESULT_OK
            );
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_permission_camera;
    }
}
