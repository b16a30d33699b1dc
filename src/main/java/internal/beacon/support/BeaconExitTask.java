package internal.beacon.support;

import androidx.annotation.NonNull;

import evlaria.location.beacon.BringgBeaconEventListener;
import evlaria.models.Home;

import java.util.TimerTask;

/**
 * Fires when no beacon enter came within the grace period after a leave: the beacon region counts
 * as left again, and the exit alert is reported.
 */
public class BeaconExitTask extends TimerTask {

    @NonNull
    private final BringgBeaconEventListener listener;
    private final int type;
    @NonNull
    private final String beaconId;
    @NonNull
    private final Home home;

    public BeaconExitTask(@NonNull BringgBeaconEventListener listener, int type, @NonNull String beaconId, @NonNull Home home) {
        this.listener = listener;
        this.type = type;
        this.beaconId = beaconId;
        this.home = home;
    }

    @Override
    public void run() {
        synchronized (listener.lock) {
            // An enter that cancelled this task's timer has replaced or cleared it.
            if (listener.exitTimer == null) {
                return;
            }
            listener.exitTimer.cancel();
            listener.exitTimer = null;
            listener.regionEntered = false;
        }
        listener.reportBeaconAlert(home, type, beaconId);
    }
}
