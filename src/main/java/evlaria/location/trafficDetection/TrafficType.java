/*
 * Integer codes for traffic states, with helpers to classify them and give each a log name.
 */
package evlaria.location.trafficDetection;

public class TrafficType {
    public static final int NONE = 0;
    public static final int SUSPICIOUS_SPEED = 1;
    public static final int JAM = 2;
    public static final int CRAWL = 3;
    public static final int BURSTS = 4;

    /**
     * True only for JAM, CRAWL and BURSTS; unknown codes give false.
     */
    public static boolean isTraffic(int trafficType) {
        switch (trafficType) {
            case SUSPICIOUS_SPEED:
            case NONE:
                return false;
            case JAM:
            case CRAWL:
            case BURSTS:
                return true;
        }
        return false;
    }

    /**
     * Codes outside the five constants give "unknown" instead of throwing.
     */
    public static String getNameFor(int trafficType) {
        switch(trafficType) {
            case SUSPICIOUS_SPEED:
                return "suspicion";

            case CRAWL:
                return "crawl";

            case JAM:
                return "jam";

            case BURSTS:
                return "bursts";

            case NONE:
                return "none";

            default: return "unknown";
        }
    }

}
