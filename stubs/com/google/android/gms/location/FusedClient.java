// Test-time stand-in: the fused location client of LocationServices (this directory). Each request
// goes on to Android's LocationManager for the provider its priority names; the fixes come back to
// the SDK's listener on the looper it gave.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

final class FusedClient implements FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A new request of the same listener replaces its earlier one, as in Play services. */
    @Override
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        locationManager.requestLocationUpdates(provider(request.getPriority()), request.getIntervalMillis(),
                request.getMinUpdateDistanceMeters(), forward, looper);
        listeners.put(listener, forward);
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) locationManager.removeUpdates(forward);
        return Tasks.forResult(null);
    }

    private static String provider(int priority) {
        switch (priority) {
            case Priority.PRIORITY_HIGH_ACCURACY: return LocationManager.GPS_PROVIDER;
            case Priority.PRIORITY_PASSIVE: return LocationManager.PASSIVE_PROVIDER;
            default: return LocationManager.NETWORK_PROVIDER;
        }
    }
}
