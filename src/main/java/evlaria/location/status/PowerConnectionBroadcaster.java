/*
 * Registers one `PowerConnectionReceiver` for both charger-connected and charger-disconnected
 * broadcasts, and passes events to the listener given at construction. `powerReceiver` is non-null
 * only while registered. Repeated register calls are no-ops, and unregister clears the field so
 * that registering again works. Both methods are `synchronized`, so the check-then-act on
 * `powerReceiver` cannot race.
 */
package evlaria.location.status;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import evlaria.receivers.PowerConnectionReceiver;

public class PowerConnectionBroadcaster {
    public final PowerConnectionReceiver.PowerConnectionListener connectionListener;

    public PowerConnectionReceiver powerReceiver;

    public PowerConnectionBroadcaster(PowerConnectionReceiver.PowerConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public synchronized void registerPowerConnectionReceiver(Context context) {
        if (powerReceiver != null) {
            return;
        }

        // Each registration wraps the same final listener in a new receiver.
        powerReceiver = new PowerConnectionReceiver(connectionListener);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(powerReceiver, intentFilter);
    }

    public synchronized void unregisterPowerConnectionReceiver(Context context) {
        if (powerReceiver != null) {
            context.unregisterReceiver(powerReceiver);
            powerReceiver = null;
        }
    }
}
