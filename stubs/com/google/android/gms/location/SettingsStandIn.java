// Test-time stand-in: the settings client of LocationServices (this directory). The location
// settings states are those of Android's LocationManager providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Ignores the request and always succeeds, unlike Play services, which fails the task when the
 * requested settings are unmet.
 */
final class SettingsStandIn implements SettingsClient {

    private final LocationManager locationManager;

    SettingsStandIn(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean gpsPresent = locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(
                gpsPresent && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                networkPresent && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                false, gpsPresent, networkPresent, false);
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
    }
}
