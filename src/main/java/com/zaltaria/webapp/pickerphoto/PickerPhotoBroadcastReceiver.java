/*
 * Receiver base that ignores every broadcast; ACTION names the picked-photo broadcast that
 * PickPhotoMethod subscribes to and handles.
 */
package com.zaltaria.webapp.pickerphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PickerPhotoBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION = "us.zaltaria.ACTION_PICK_PHOTO";

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
