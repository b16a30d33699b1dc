/*
 * Lists the outcomes a Wi-Fi place check can reach. Each outcome pairs a flag saying whether it
 * counts as inside the place's Wi-Fi range with a numeric id. Only the three positive outcomes
 * carry true, and the ids fall in the bands 1–3, 10–11 and 20–25.
 */
package evlaria.location.wifi;

public enum WifiDetection {
    MATCHING_CONNECTED_NETWORK_FOUND(true, 1),
    MATCHING_NETWORKS_FOUND_IN_RANGE(true, 2),
    MATCHING_NETWORKS_FOUND_BY_REGEX(true, 3),

    NOT_ENOUGH_MATCHING_NETWORK_FOUND_IN_RANGE(false, 10),
    MATCHING_NETWORKS_FOUND_IN_RANGE_BUT_NOT_IN_LEVEL(false, 11),

    NOT_IN_RANGE_ALL_SCANNED_NETWORKS_ARE_DIFFERENT(false, 20),
    NOT_IN_RANGE(false, 21),
    PLACE_HAS_NO_MATCHING_NETWORKS(false, 22),
    ALL_SCAN_RESULTS_OUTDATED(false, 23),
    SCANNING_UNAVAILABLE(false, 24),
    DEVICE_SCAN_RESULTS_UNAVAILABLE(false, 25);

    private final boolean isWithinWifiRange;
    private final int id;

    WifiDetection(boolean isWithinWifiRange, int id) {
        this.isWithinWifiRange = isWithinWifiRange;
        this.id = id;
    }

    public boolean isWithinWifiRange() {
        return isWithinWifiRange;
    }

    public int getId() {
        return id;
    }
}
