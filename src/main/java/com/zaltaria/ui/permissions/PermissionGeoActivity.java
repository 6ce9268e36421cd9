/*
 * Asks for fine location access and records each user choice in metrics. The request button
 * requests ACCESS_FINE_LOCATION and returns RESULT_OK when it is granted or RESULT_CANCELED
 * otherwise, and the cancel button returns RESULT_CANCELED. On both denial and cancel, the shared
 * preference userLocationReceivedSuccess is set to true. Views are looked up with findViewById
 * rather than through bound fields.
 */
package com.zaltaria.ui.permissions;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaltaria.R;
import com.zaltaria.ui.base.BaseActivity;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.jakewharton.rxbinding3.view.RxView;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionGeoActivity extends BaseActivity {
    /**
     * Public result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_DENIED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findViewById works here because super.onCreate has already set this activity's layout.
        TextView content = findViewById(R.id.permission_geo_text);
        content.setText(getString(R.string.permission_geo_text_m, getString(R.string.app_name)));

        RxView.clicks(findViewById(R.id.btn_request))
                .compose(new RxPermissions(this).ensure(Manifest.permission.ACCESS_FINE_LOCATION))
                .subscribe(granted -> {
                    // click_accept is sent for every answer, before the granted or not-granted
                    // event.
                    MetricaManager.getInstance().send(
                            IStatSendable.STATS_PROVIDER.YA_METRICS,
                            "ACTIVITY_GEO",
                            "click_accept"
                    );
                    if (granted) {
                        MetricaManager.getInstance().send(
                                IStatSendable.STATS_PROVIDER.YA_METRICS,
                                "ACTIVITY_GEO",
                                "permission_granted"
                        );
                    } else {
                        MetricaManager.getInstance().send(
                                IStatSendable.STATS_PROVIDER.YA_METRICS,
                                "ACTIVITY_GEO",
                                "permission_not_granted"
                        );
                        // A denial stores the same preference value as skipping.
                        SharedPrefs.getInstance().set("userLocationReceivedSuccess",
                                true
                        );
                    }
                    // setResult must come before finish, since the result is delivered when the
                    // activity finishes.
                    setResult(granted ? RESULT_OK : RESULT_CANCELED);
                    finish();
                }, throwable -> {

                });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping ends the same way as a denial from the request button, with a cancelled
                // result and the preference set to true, but it sends a click_skip event instead
                // of the permission events.
                setResult(RESULT_CANCELED);
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS,
                        "ACTIVITY_GEO",
                        "click_skip"
                );
                SharedPrefs.getInstance().set("userLocationReceivedSuccess",
                        true
                );
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        MetricaManager.getInstance().send(
                IStatSendable.STATS_PROVIDER.YA_METRICS,
                "ACTIVITY_GEO",
                "on_start"
        );
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_permission_geo;
    }
}
