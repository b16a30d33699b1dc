// Test-time stand-in for Play services' location entry point (play-services-location), which needs
// the Play services app that Robolectric lacks. On the test class path only (target/test-classes
// comes before the real classes); the main build compiles against the real package. Only the
// members the SDK calls: the fused client hands location requests on to Android's LocationManager
// (which Robolectric's ShadowLocationManager lets a test simulate), the geofencing client watches
// the same fixes, the settings client reads the providers' states.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private static FusedClient fused;
    private static GeofencingStandIn geofencing;

    /** One client of each kind per process, as Play services serves one app. */
    public static synchronized FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        if (fused == null) fused = new FusedClient(context.getApplicationContext());
        return fused;
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        if (geofencing == null) geofencing = new GeofencingStandIn(context.getApplicationContext());
        return geofencing;
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsStandIn(context.getApplicationContext());
    }
}
