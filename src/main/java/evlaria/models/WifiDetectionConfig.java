package evlaria.models;

import androidx.annotation.Nullable;

/**
 * Settings of Wi-Fi place detection. Times are in milliseconds; the two "InPercent" values are
 * fractions (0.5 for 50%).
 */
public interface WifiDetectionConfig {
    boolean useWifiDetection();

    long getMaxTimeDiffToConsiderAsPlaceNetworkForLearning();

    long getMaxTimeMillisSinceLastSeenToConsiderValid();

    long getTimeBetweenPlaceLearningInterval();

    long getLearnPlaceExpirationTime();

    long getMaxTimeFromLastWifiConnection();

    int getMinInRangeNetworksForInRangeDetection();

    float getMaxWifiNetworkLevelDiffInPercent();

    float getTimesSeenMinValueRatioInPercent();

    /**
     * Networks whose name matches count as the place's networks; null or empty turns this off.
     */
    @Nullable
    String getNetworkNameRegex();

    boolean useWifiToDetectGotHome();

    long getTimeBetweenGotHomeDetectionInterval();
}
