package evlaria.models.configuration;

/**
 * Thresholds of traffic detection, in milliseconds and event counts. A new instance holds the
 * defaults.
 */
public class TrafficDetectionConfig {
    /** Time in traffic before traffic is reported. */
    public int timeSufficientToDetermineTrafficMillis = 60000;
    /** Time out of traffic before leaving traffic is reported. */
    public int timeSufficientToDetermineNonTrafficMillis = 60000;
    /** Time below driving speed before the driver counts as not driving. */
    public int timeSufficientToDetermineNotDriving = 120000;
    /** Accelerations within {@link #timeFrameToDetermineBurstsFromAccelerations} that make bursts traffic. */
    public int accelerationEventsNeededToDetermineBurstsTraffic = 6;
    /** Stops within {@link #timeFrameToDetermineJamFromStops} that make a traffic jam. */
    public int stopsNeededToDetermineJamTraffic = 3;
    public long timeFrameToDetermineJamFromStops = 180000L;
    public long timeFrameToDetermineBurstsFromAccelerations = 60000L;
    /** Time at crawling speed before crawl traffic is reported. */
    public int timeSufficientToDetermineCrawlMillis = 120000;
    /** Time at jam speed before a traffic jam is reported. */
    public int timeSufficientToDetermineJamMillis = 180000;
}
