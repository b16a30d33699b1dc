/*
 * Tracks whether the GPS and network location providers are enabled. `register` creates a
 * `LocationProvidersChangeReceiver` for provider-change broadcasts and sets this object as its
 * listener. On each broadcast, `onProviderStatusChanged` reads both providers from
 * `LocationManager`, caches them in `gpsEnabled` and `networkEnabled`, and passes them to the
 * registered `OnProviderChangedListener`. The `changeReceiver` field marks registration: it is
 * non-null exactly between a successful register and unregister. The static helpers query a
 * provider directly without registering anything.
 */
package evlaria.location.status;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;

import evlaria.location.settings.LocationSettingsReporter;

public class LocationProvidersMonitor implements LocationProvidersChangeReceiver.OnChangeListener {

    public LocationProvidersChangeReceiver changeReceiver;
    public OnProviderChangedListener providerListener;
    public boolean gpsEnabled;
    public boolean networkEnabled;

    /**
     * Returns false, instead of throwing, when the system gives no `LocationManager`.
     */
    public static boolean isGpsProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A second call while already registered returns at once, so the listener from the first call
     * stays in place and the new one is dropped.
     */
    public void register(@NonNull Context context, OnProviderChangedListener onProviderChangedListener) {
        if (changeReceiver != null) {
            return;
        }

        providerListener = onProviderChangedListener;
        changeReceiver = new LocationProvidersChangeReceiver(this);
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        context.registerReceiver(changeReceiver, filter);
    }

    /**
     * Only the receiver is released; `providerListener` keeps its value until the next register
     * replaces it.
     */
    public void unregister(@NonNull Context context) {
        if (changeReceiver != null) {
            context.unregisterReceiver(changeReceiver);
            changeReceiver = null;
        }
    }

    /**
     * The cached flags change only when a listener is set and a `LocationManager` is available;
     * otherwise they keep their last values.
     */
    @Override
    public void onProviderStatusChanged(Context context) {
        if (providerListener != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                providerListener.statusChanged(gpsEnabled, networkEnabled);
            } else {
                Log.e("LPMonitor", "failed to obtain location manager");
            }
        }

        // This runs on every broadcast, even when there is no listener or no `LocationManager`.
        LocationSettingsReporter.INSTANCE.checkLocationSettings(context);
    }

    public interface OnProviderChangedListener {
        void statusChanged(boolean gpsEnabled, boolean networkEnabled);
    }
}
