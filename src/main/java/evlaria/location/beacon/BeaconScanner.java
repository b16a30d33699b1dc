/*
 * Starts beacon scanning when needed for a possibly null home, or stops it.
 */
package evlaria.location.beacon;

import androidx.annotation.Nullable;

import evlaria.models.Home;

public interface BeaconScanner {
    void startBeaconServiceIfNeeded(@Nullable Home home);

    void stopBeaconService();
}
