/*
 * The four traffic state transitions that `TrafficDetector` reports.
 */
package evlaria.location.trafficDetection;

public interface OnTrafficStatusChangeListener {
    void onTrafficDetected(int trafficType);
    void onTrafficSuspected();
    void onOutOfTraffic();
    void onTrafficSuspicionEnd();
}
