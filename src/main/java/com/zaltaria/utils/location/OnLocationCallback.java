package com.zaltaria.utils.location;

import android.location.Location;

/**
 * location may be null when none is cached, on the repeat-check path, without the location
 * permission, or after a suspended or failed connection.
 */
public interface OnLocationCallback {
    void onLocationObserve(Location location);
}
