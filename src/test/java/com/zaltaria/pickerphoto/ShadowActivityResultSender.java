package com.zaltaria.pickerphoto;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's activity manager hands a createPendingResult sender's result to the activity's
 * onActivityResult; Robolectric's returns no sender (null). This stands in for that part: the
 * sender is a broadcast whose receiver delivers the result code and data to the activity.
 */
@Implements(Activity.class)
public class ShadowActivityResultSender extends ShadowActivity {

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        Activity activity = realActivity;
        String action = "activity-result." + System.identityHashCode(activity) + "." + requestCode;
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                context.unregisterReceiver(this);
                callOnActivityResult(requestCode, getResultCode(), result);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        Intent sent = new Intent(data).setAction(action).setPackage(activity.getPackageName());
        return PendingIntent.getBroadcast(activity, requestCode, sent, flags);
    }
}
