/*
 * Base class for beacon detectors. Subclasses supply connect, disconnect, the detection API and
 * the exit period, and call reportBeaconEnter, reportBeaconLeave and reportConnectionState, which
 * forward to the BeaconDetectorListener. Registered ids are stored upper-cased so the unknown-id
 * check ignores case, while both timestamp maps use the id exactly as reported. Enter
 * notifications are throttled per id by getExitPeriodMillis.
 */
package evlaria.location.beacon;

import internal.beacon.support.BeaconDetectorListener;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepName;

import evlaria.logging.BringgLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BeaconDetector
{
    @NonNull
    public final Context context;
    @NonNull
    public final BeaconDetectorListener listener;
    @NonNull
    public final String detectorName;
    public final int exitPeriodSeconds;

    @NonNull
    public final Set<String> registeredIds = new HashSet<>();
    @NonNull
    public Map<String, Long> lastSeenTimes = new ConcurrentHashMap<>();
    @NonNull
    public Map<String, Long> lastRegionEnterTimes = new ConcurrentHashMap<>();

    public BeaconDetector(@NonNull Context context,
                          @NonNull Collection<String> beaconIds,
                          @NonNull BeaconDetectorListener listener,
                          @NonNull String detectorName,
                          int exitPeriodSeconds)
    {
        // Keeps the application context rather than the one passed in, so the detector does not
        // hold an Activity reachable.
        this.context = context.getApplicationContext();

        for (String id : beaconIds)
        {
            this.registeredIds.add(id.toUpperCase(Locale.US));
        }
        this.listener = listener;
        this.exitPeriodSeconds = exitPeriodSeconds;
        this.detectorName = detectorName;
    }

    public abstract void connect();
    public abstract void disconnect();
    public abstract boolean isConnected();

    @NonNull
    public abstract BeaconDetectionApi getDetectionApi();

    public abstract long getExitPeriodMillis();

    /**
     * This method is called when a beacon is detected
     * @param id - the beacon id
     * @param distance - an estimate distance to the beacon (might be null when unknown)
     */
    public void reportBeaconEnter(@NonNull String id, @Nullable Double distance)
    {
        // An unknown id is only logged; it is still timestamped and can still notify the listener.
        if (!registeredIds.contains(id.toUpperCase(Locale.US)))
        {
            StringBuilder str = new StringBuilder();
            str.append("[");
            for (String registeredId: registeredIds)
            {
                str.append(registeredId).append(",");
            }
            str.append("]");
            BringgLog.warn("beacon_detector",
                           "detected unknown beacon id, id= [" + id + "], registeredIds=" + str.toString());
        }
        long currentTime = System.currentTimeMillis();
        lastSeenTimes.put(id, currentTime);

        Long lastRegionEnterTime = lastRegionEnterTimes.get(id);
        // With a 60000 ms exit period, an enter at 0 notifies, one at 30 s does not, and one at 60
        // s notifies again, since the stored time changes only when a notification is sent.
        boolean shouldNotify = lastRegionEnterTime == null || ((currentTime - lastRegionEnterTime) >= getExitPeriodMillis());
        if (shouldNotify)
        {
            lastRegionEnterTimes.put(id, currentTime);
            listener.onBeaconRegionEnter(getDetectionApi(), id, distance);
        }
    }

    /**
     * This method is called when a beacon is left
     * @param id - the beacon id
     */
    public void reportBeaconLeave(@NonNull String id)
    {
        // Entries are never removed in this class, so after an id's first sighting every leave for
        // it is forwarded.
        Long lastReportEnterTime = lastSeenTimes.get(id);
        if (lastReportEnterTime != null)
        {
            listener.onBeaconRegionLeave(getDetectionApi(), id);
        }
    }

    public void reportConnectionState()
    {
        if (isConnected())
        {
            listener.onDetectorConnected(this, getDetectionApi());
        }
        else
        {
            listener.onDetectorDisconnected(this, getDetectionApi());
        }
    }

    /**
     * Keep and KeepName stop code shrinking from removing or renaming this getter.
     */
    @NonNull
    @Keep
    @KeepName
    public String getDisplayName()
    {
        return detectorName;
    }
}
