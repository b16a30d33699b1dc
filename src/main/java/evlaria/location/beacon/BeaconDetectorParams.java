package evlaria.location.beacon;

import androidx.annotation.NonNull;

/**
 * Settings for a detector: its display name and region exit period.
 */
public interface BeaconDetectorParams {
    @NonNull
    String getDisplayName();

    /**
     * Region exit period, in seconds.
     */
    int getRegionExitPeriodSeconds();
}
