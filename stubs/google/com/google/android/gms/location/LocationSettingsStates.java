/* Stand-in for Google Play services' LocationSettingsStates: what the settings screen handed back. */
package com.google.android.gms.location;

import android.content.Intent;

public class LocationSettingsStates {
    public static LocationSettingsStates fromIntent(Intent intent) {
        return intent == null ? null : new LocationSettingsStates();
    }
}
