/*
 * Stand-in for Google Play services' location API (the fused location provider lives in Google's Play services app,
 * which can't be had here): the device's own LocationManager answers instead.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
