/*
 * A stop interval on the timeline, ordered by its start time. `stopEnd` equal to -1 means the stop
 * is still open.
 */
package evlaria.location.trafficDetection;

public class StopEvent implements TimedEvent {
    public long stopStart;
    public long stopEnd;

    public StopEvent(long start) {
        this(start, -1);
    }

    /**
     * Built from a deceleration followed by an acceleration, the stop spans from the earlier event
     * to the new one. A new deceleration opens a stop with no end. Any other new type leaves both
     * fields at 0, so `isDone()` is true and `getLength()` is -1.
     */
    public StopEvent(AccelerationEvent newAccelerationEvent, AccelerationEvent secondToLastAccelerationEvent) {
        if (newAccelerationEvent.isAcceleration()) {
            this.stopStart = secondToLastAccelerationEvent.getTime();
            this.stopEnd = newAccelerationEvent.getTime();
        } else if(newAccelerationEvent.isDeceleration()) {
            this.stopStart = newAccelerationEvent.getTime();
            this.stopEnd = -1;
        }
    }

    public StopEvent(long start, long end) {
        this.stopStart = start;
        this.stopEnd = end;
    }

    /**
     * Either an acceleration following a deceleration while the speed is at or below 10, or a
     * deceleration coming at least 10 timestamp units after an acceleration. `TrafficDetector`
     * calls this only for a new acceleration, so only the first case can hold there.
     */
    public static boolean isStop(AccelerationEvent newAccelerationEvent, AccelerationEvent secondToLastAccelerationEvent, float currentSpeedKMH) {

        if((newAccelerationEvent.isAcceleration() && secondToLastAccelerationEvent.isDeceleration() && currentSpeedKMH <= 10)
                ||
           (newAccelerationEvent.isDeceleration() && secondToLastAccelerationEvent.isAcceleration() &&
                (newAccelerationEvent.getTime() - secondToLastAccelerationEvent.getTime() >= 10))
          ) {
           return true;
        }

        return false;
    }

    public boolean isDone() {
        return stopEnd != -1;
    }

    /**
     * Returns -1 for an open stop or an end at or before 0. For example, start 1000 and end 4000
     * give 3000.
     */
    public long getLength() {
        return stopEnd > 0 ?  stopEnd - stopStart : -1;
    }


    @Override
    public long getTime() {
        return stopStart;
    }
}
