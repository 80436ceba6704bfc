/*
 * Stand-in for Google Play services' location API (the real client needs the Play services app,
 * which this host lacks). Only what the app calls; the fix comes from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
