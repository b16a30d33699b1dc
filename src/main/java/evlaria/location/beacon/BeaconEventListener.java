/*
 * Receives beacon arrivals and departures by detector name; the distance is null when unknown.
 */
package evlaria.location.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface BeaconEventListener
{
    void onBeaconDetected(@NonNull String detectorName,
                          @NonNull String beaconId,
                          @Nullable Double distance);

    void onBeaconLeft(@NonNull String detectorName,
                      @NonNull String beaconId);
}
