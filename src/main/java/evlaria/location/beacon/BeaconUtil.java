/*
 * Static helpers that estimate beacon distance from signal readings, sort it into BeaconDistance
 * bands and format detector names.
 */
package evlaria.location.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

public class BeaconUtil
{
    public static double calculateDistance(int txPower, double rssi)
    {
        if (txPower == 0) {
            // -1 is a sentinel that getDistance maps to UNKNOWN.
            return -1.0;
        }

        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            // With rssi -60 and txPower -59 the ratio is about 1.017, giving about 0.89976 * 1.138
            // + 0.111 ≈ 1.135, which getDistance labels NEAR.
            return 0.89976 * Math.pow(ratio,7.7095) + 0.111;
        }
    }

    public static BeaconDistance getDistance(@Nullable Double distance)
    {
        if (distance == null || distance < 0)
        {
            return BeaconDistance.UNKNOWN;
        }
        else if (distance < 1)
        {
            return BeaconDistance.IMMEDIATE;
        }
        else if (distance < 3)
        {
            return BeaconDistance.NEAR;
        }
        else
        {
            return BeaconDistance.FAR;
        }
    }

    public String getDetectorNamesArrayString(@NonNull Collection<BeaconDetector> detectors)
    {
        StringBuilder str = new StringBuilder();
        // Each name gets a trailing comma, as in "[a,b,]"; an empty collection gives "[]".
        str.append("[");
        for (BeaconDetector detector : detectors)
        {
            str.append(detector.getDisplayName()).append(",");
        }
        str.append("]");
        return str.toString();
    }
}
