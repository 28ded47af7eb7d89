/* Stand-in for Google Play services' LocationSettingsStates: what the settings screen handed back in its result intent. */
package com.google.android.gms.location;

import android.content.Intent;

public class LocationSettingsStates {
    public static LocationSettingsStates fromIntent(Intent intent) {
        return intent.getExtras() == null ? null : new LocationSettingsStates();
    }
}
