/*
 * Watches the device's location providers and reports whether GPS is on to a `UserStatusUpdater`.
 * Both methods are `synchronized` on this object, so register and unregister from different
 * threads cannot interleave on `providersMonitor`. A call to `registerGpsStatusChanges` while
 * already registered makes no change, because the existing monitor ignores a second `register`.
 * Unregistering drops the monitor, so the next register builds a new one.
 */
package evlaria.location.status;

import android.content.Context;

import evlaria.controllers.UserStatusUpdater;
import evlaria.logging.BringgLog;

public class LocationMonitorBroadcaster {
    public final UserStatusUpdater statusUpdater;
    public LocationProvidersMonitor providersMonitor;

    public LocationMonitorBroadcaster(UserStatusUpdater statusUpdater) {
        this.statusUpdater = statusUpdater;
    }

    public synchronized void registerGpsStatusChanges(Context context) {
        if (providersMonitor == null) {
            providersMonitor = new LocationProvidersMonitor();
        }

        BringgLog.debug("LocationMonitorBroadcaster", "register for location provider status");
        // The listener passes on only the GPS flag; the network flag is logged but not forwarded.
        providersMonitor.register(context, new LocationProvidersMonitor.OnProviderChangedListener() {
            @Override
            public void statusChanged(boolean gpsEnabled, boolean networkEnabled) {
                BringgLog.info("LocationMonitorBroadcaster", "gpsEnabled = " + gpsEnabled + ", networkEnabled = " + networkEnabled);
                statusUpdater.updateGPSConfiguration(gpsEnabled);
            }
        });
    }

    public synchronized void unregisterGpsStatusChanges(Context context) {
        if (providersMonitor != null) {
            BringgLog.debug("LocationMonitorBroadcaster", "unregister from location provider status");
            providersMonitor.unregister(context);
            // Clearing the field lets a later register start from a new monitor with a new
            // receiver.
            providersMonitor = null;
        }
    }
}
