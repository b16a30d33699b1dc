/*
 * Anything with a single timestamp that can be windowed by time.
 */
package evlaria.location.trafficDetection;

public interface TimedEvent {
    long getTime();
}
