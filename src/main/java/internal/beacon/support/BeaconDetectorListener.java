package internal.beacon.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.beacon.BeaconDetectionApi;
import evlaria.location.beacon.BeaconDetector;

/**
 * Receives what a beacon detector finds, and its connection state.
 */
public interface BeaconDetectorListener {

    /**
     * @param distance estimated distance to the beacon in meters, null when unknown
     */
    void onBeaconRegionEnter(@NonNull BeaconDetectionApi api, @NonNull String id, @Nullable Double distance);

    void onBeaconRegionLeave(@NonNull BeaconDetectionApi api, @NonNull String id);

    void onDetectorConnected(@NonNull BeaconDetector detector, @NonNull BeaconDetectionApi api);

    void onDetectorDisconnected(@NonNull BeaconDetector detector, @NonNull BeaconDetectionApi api);
}
