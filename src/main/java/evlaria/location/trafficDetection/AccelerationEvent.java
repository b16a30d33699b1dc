/*
 * An immutable acceleration sample: a type code and its timestamp, read through `TimedEvent` when
 * building time windows.
 */
package evlaria.location.trafficDetection;

public class AccelerationEvent implements TimedEvent {
    public static final int TYPE_NORMAL_ACCELERATION = 1;
    public static final int TYPE_NORMAL_DECELERATION = 2;
    public static final int TYPE_STRONG_ACCELERATION = 3;
    public static final int TYPE_STRONG_DECELERATION = 4;
    public static final int TYPE_UNKNOWN = 5;
    public final int type;
    public final long timestamp;

    public AccelerationEvent(int type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    /**
     * Only the normal types count. The strong types and `TYPE_UNKNOWN` give false in both checks.
     */
    public boolean isAcceleration() {
        return type == TYPE_NORMAL_ACCELERATION;
    }

    public boolean isDeceleration() {
        return type == TYPE_NORMAL_DECELERATION;
    }

    @Override
    public long getTime() {
        return timestamp;
    }
}
