/*
 * Infers traffic conditions from location fixes, activity recognition results and acceleration
 * events, and reports changes to an `OnTrafficStatusChangeListener`. Location fixes accumulate
 * distance and time into an average speed in metres per minute; two checks then compare it with
 * the thresholds. `checkTrafficStateByGlobalAvgSpeed` uses the totals since the last reset to
 * detect JAM or CRAWL, or to leave traffic. `checkTrafficStateByRelativeSpeed` measures speed from
 * an anchor fix to detect recovery. Acceleration and activity events add to time-windowed lists of
 * accelerations and stops, which can trigger BURSTS or JAM. The `trafficType` field is shared
 * state that every path reads and changes, and listener calls happen only on a transition.
 */
package evlaria.location.trafficDetection;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;

import evlaria.models.configuration.TrafficDetectionConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class TrafficDetector implements LocationListener {
    /**
     * All speed thresholds here are in metres per minute, because they are compared with
     * `avgSpeed` and with `getSpeed() * 60`.
     */
    public static final int DEFAULT_MIN_SPEED_TO_DETERMINE_DRIVING = 167;
    public static final int MAX_NORMAL_WALKING_SPEED = 85;
    public static final int STOPS_COUNT_IN_FRAME_THRESHOLD_SUSPICIOUS_SPEED = 5;
    /**
     * Called with no null check, so it must be set.
     */
    public OnTrafficStatusChangeListener trafficStatusListener;

    /**
     * Copied from the config once in the constructor; afterwards only the setters change them.
     */
    public int minTimeTrafficMillis;
    public int minTimeNonTrafficMillis;
    public int minTimeNotDrivingMillis;
    public int accelerationEventsNeededForBursts;
    public int stopsNeededForJam;

    /**
     * Subtracted from event timestamps, so they have to be in the same unit as those timestamps.
     */
    public long timeFrameForJamFromStops;
    public long timeFrameForBurstsFromAccelerations;

    public int minTimeForJamMillis;
    public int minTimeForCrawlMillis;

    public int avgSpeedToDetermineNotDriving;
    public int minSpeedToDetermineDriving;
    public int minNormalDrivingSpeed;
    public int avgNormalDrivingSpeed;

    /**
     * Metres per minute, from distanceTo over the millisecond gap between fix times.
     */
    public float avgSpeed;

    /**
     * Running totals since construction or the last `onOutOfTraffic`; nothing else resets them.
     */
    public float accumulatedDistance;
    public long  accumulatedTimeTotal;

    /**
     * Measured from the anchor fix and overwritten on each fix, not added up.
     */
    public float accumulatedDistanceForOutOfTrafficSuspicion;
    public long  accumulatedTimeForOutOfTrafficSuspicion;

    /**
     * Holds the last activity that passed the confidence check; low-confidence events do not
     * change it.
     */
    public int previousActivity = DetectedActivity.UNKNOWN;
    public int  trafficType;
    public Location previousLocation;
    /**
     * Wall-clock milliseconds; 0 means not driving, which is what `isDriving` tests.
     */
    public long drivingStartTime;
    public Location firstLocationSuspectedAfterTraffic;
    public Location lastLocationBeforeSuspectedTraffic;
    /**
     * Kept in arrival order, oldest first, which the head-pruning in `calcEventsInTimeFrame`
     * depends on.
     */
    public List<AccelerationEvent> accelerationEvents = new ArrayList<>();
    public List<StopEvent> stopEvents = new ArrayList<>();


    public TrafficDetector(OnTrafficStatusChangeListener trafficStatusListener,
                           TrafficDetectionConfig trafficDetectionConfig) {

        this.trafficStatusListener = trafficStatusListener;
        this.trafficType = TrafficType.NONE;
        this.minTimeTrafficMillis = trafficDetectionConfig.timeSufficientToDetermineTrafficMillis;
        this.minTimeNonTrafficMillis = trafficDetectionConfig.timeSufficientToDetermineNonTrafficMillis;
        this.minTimeNotDrivingMillis = trafficDetectionConfig.timeSufficientToDetermineNotDriving;
        this.accelerationEventsNeededForBursts = trafficDetectionConfig.accelerationEventsNeededToDetermineBurstsTraffic;
        this.stopsNeededForJam = trafficDetectionConfig.stopsNeededToDetermineJamTraffic;
        this.timeFrameForJamFromStops = trafficDetectionConfig.timeFrameToDetermineJamFromStops;
        this.timeFrameForBurstsFromAccelerations = trafficDetectionConfig.timeFrameToDetermineBurstsFromAccelerations;
        this.minTimeForCrawlMillis = trafficDetectionConfig.timeSufficientToDetermineCrawlMillis;
        this.minTimeForJamMillis = trafficDetectionConfig.timeSufficientToDetermineJamMillis;

        avgSpeedToDetermineNotDriving = MAX_NORMAL_WALKING_SPEED;
        minSpeedToDetermineDriving = DEFAULT_MIN_SPEED_TO_DETERMINE_DRIVING;
        minNormalDrivingSpeed = 334;
        avgNormalDrivingSpeed = 667;
    }

    /**
     * Bursts: with enough events overall, the list is pruned to the burst window and recounted.
     * Stops: after a new acceleration, the event before it decides whether a stop happened, and
     * stop events within the jam window are counted.
     */
    public void onAccelerationEvent(AccelerationEvent newAccelerationEvent) {
        accelerationEvents.add(newAccelerationEvent);
        int accelerationEventsCount = accelerationEvents.size();

        if (accelerationEventsCount >= accelerationEventsNeededForBursts) {//determine by large number of accelerations within small time frame
            long frameStartTime = newAccelerationEvent.getTime() - timeFrameForBurstsFromAccelerations;
            // This replaces the count with the pruned list size, so `get(count - 2)` below is
            // still the second-to-last element.
            accelerationEventsCount = calcEventsInTimeFrame( accelerationEvents, frameStartTime, true);

            if (accelerationEventsCount >= accelerationEventsNeededForBursts) {
                onTrafficDetected(TrafficType.BURSTS);
            }
        }

        if (accelerationEventsCount >= 2 && newAccelerationEvent.isAcceleration()) {
            //check if this acceleration-deceleration pair is also a stop event
            if (StopEvent.isStop(newAccelerationEvent, accelerationEvents.get(accelerationEventsCount - 2), avgSpeed * 60 / 1000)) {
                stopEvents.add(new StopEvent(newAccelerationEvent, accelerationEvents.get(accelerationEventsCount - 2)));
            }

            final long frameStartTime = newAccelerationEvent.getTime() - timeFrameForJamFromStops;
            // Checking the size first skips the pruning pass when even the full list is too short.
            final boolean areStopEventsEnough = stopEvents.size() >= stopsNeededForJam &&
                    calcEventsInTimeFrame(stopEvents, frameStartTime, true) >= stopsNeededForJam;

            if(areStopEventsEnough) {
                onTrafficDetected(TrafficType.JAM);
            }
        }
    }

    public void onActivityChangeEvent(int mostProbableActivity, int confidence) {
        // Weak results return before `previousActivity` is updated, so they do not affect the
        // STILL-after-IN_VEHICLE test.
        if(confidence < 75) {
            return;
        }

        // The stop is stamped with the current wall-clock time, not with a sensor timestamp.
        if (mostProbableActivity == DetectedActivity.STILL && previousActivity == DetectedActivity.IN_VEHICLE) {
            final long stopMarkTime = System.currentTimeMillis();
            stopEvents.add(new StopEvent(stopMarkTime));

            final long frameStartTime = stopMarkTime - timeFrameForJamFromStops;
            final boolean areStopEventsEnough = calcEventsInTimeFrame(stopEvents, frameStartTime, true) >= stopsNeededForJam;

            if (areStopEventsEnough) {
                onTrafficDetected(TrafficType.JAM);
            }
        } else if (mostProbableActivity == DetectedActivity.IN_VEHICLE) {
            if (!isDriving()) {
                onEstimatedDrivingStarted();
            }
        } else if (mostProbableActivity != DetectedActivity.UNKNOWN) {//in case we get unknown activity, no real info there
            if (avgSpeed <= avgSpeedToDetermineNotDriving &&
                    accumulatedTimeTotal >= minTimeNotDrivingMillis) {
                onEstimatedDrivingStopped();
            }
        }

        previousActivity = mostProbableActivity;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix after construction or a reset adds zero time and distance.
        float distanceFromPrevious = previousLocation == null ? 0 : location.distanceTo(previousLocation);
        float timeFromPrevious = previousLocation == null ? 0 : location.getTime() - previousLocation.getTime();

        accumulatedTimeTotal += timeFromPrevious;
        accumulatedDistance += distanceFromPrevious;

        if (accumulatedTimeTotal != 0) {//prevent div by zero
            // Metres per millisecond times 60000 gives metres per minute; for example, 1000 m over
            // 60000 ms gives 1000.
            avgSpeed = accumulatedDistance / accumulatedTimeTotal * 60000;
        }

        checkTrafficStateByRelativeSpeed(location);
        checkTrafficStateByGlobalAvgSpeed();

        // Assigned last, so both checks still see the earlier fix as `previousLocation`.
        previousLocation = location;
    }

    /**
     * Counts events older than `startTime`. For events at 100, 200 and 300 with a start of 250,
     * the count outside is 2: removal leaves 1 and returns 1, and without removal the result is 3
     * - 2 = 1.
     */
    public int calcEventsInTimeFrame(List<? extends TimedEvent> events, long startTime, boolean removeOutsideTimeFrame) {
        int countOutSideTimeFrame = 0;
        for (TimedEvent accelerationEvent : events) {
            if (startTime > accelerationEvent.getTime()) {
                countOutSideTimeFrame++;
            }
        }

        if (removeOutsideTimeFrame) {
            if (countOutSideTimeFrame == events.size()) {
                //clear the list, all events are outdated
                events.clear();
            } else if (countOutSideTimeFrame > 0) {
                //remove obsolete events from the list
                ListIterator<? extends TimedEvent> itr = events.listIterator();
                // Deletes the first N entries from the head, which are the outdated ones only when
                // the list is ordered oldest first.
                for (int i = 0; itr.hasNext() && i < countOutSideTimeFrame; i++) {
                    itr.next();
                    itr.remove();
                }
            }

            return events.size();
        } else {
            return events.size() - countOutSideTimeFrame;
        }
    }

    /**
     * Detects recovery from traffic or suspicion. The first fast fix becomes an anchor, and
     * average speed since that anchor must stay high for the non-traffic time.
     */
    public void checkTrafficStateByRelativeSpeed(Location location) {
        // The fix speed in metres per second times 60 gives metres per minute, so it can be
        // compared with the thresholds.
        float currSpeed = location.getSpeed() * 60;

        // quick check for currently driving
        if (currSpeed >= minSpeedToDetermineDriving && !isDriving()) {
            onEstimatedDrivingStarted();
        }

        // check traffic out by delta of first location that considers traffic
        if (currSpeed >= avgNormalDrivingSpeed && (isTrafficSuspected() || isTrafficDetected()) &&
                firstLocationSuspectedAfterTraffic == null) {
            firstLocationSuspectedAfterTraffic = location;
        }

        if (firstLocationSuspectedAfterTraffic != null) {
            // Each fix takes the full time and distance since the anchor. With an anchor at 0 and
            // fixes at 1000 and 2000, the total is 2000.
            accumulatedTimeForOutOfTrafficSuspicion = location.getTime() - firstLocationSuspectedAfterTraffic.getTime();

            // `distanceTo` is straight-line distance, so a winding route reads slower than it was
            // driven.
            accumulatedDistanceForOutOfTrafficSuspicion = location.distanceTo(firstLocationSuspectedAfterTraffic);

            // Needs positive time before dividing. A fix at the anchor's own time gives 0.
            if (accumulatedTimeForOutOfTrafficSuspicion > 0) {
                float avgSpeedOutOfTraffic = accumulatedDistanceForOutOfTrafficSuspicion / accumulatedTimeForOutOfTrafficSuspicion * 60000;
                // For example, an anchor at 0 and a fix at 60000 ms that is 700 m away give 700,
                // which is at or above 667.
                if (avgSpeedOutOfTraffic >= avgNormalDrivingSpeed &&
                        isMoreThanNonTrafficTime(accumulatedTimeForOutOfTrafficSuspicion)) {

                    if (isTrafficDetected()) {
                        // out of traffic
                        onOutOfTraffic();
                    } else if (isTrafficSuspected()) {
                        // traffic suspicion over, back to normal
                        dismissTrafficSuspicion();
                    }
                } else if (avgSpeedOutOfTraffic < minNormalDrivingSpeed && isMoreThanTrafficTime(accumulatedTimeForOutOfTrafficSuspicion)) {
                    // reset firstLocationSuspectedAfterTraffic so that a new one is taken
                    firstLocationSuspectedAfterTraffic = null;
                }
            }
        }
    }

    /**
     * Uses totals since the last reset, so a long fast stretch earlier can hide a later slowdown
     * until `onOutOfTraffic` clears them. Leaving traffic is only possible from a detected or
     * suspected state.
     */
    public void checkTrafficStateByGlobalAvgSpeed() {
        if (avgSpeed >= avgNormalDrivingSpeed &&
                isMoreThanNonTrafficTime(accumulatedTimeTotal)) {

            if (isTrafficDetected()) {
                // out of traffic
                onOutOfTraffic();
            } else if (isTrafficSuspected()) {
                // traffic suspicion over, back to normal
                dismissTrafficSuspicion();
            }
        } else if (avgSpeed <= minNormalDrivingSpeed &&
                isMoreThanTrafficTime(accumulatedTimeTotal) && isDriving()) {

            // The fix just before the current one, since `onLocationChanged` updates
            // `previousLocation` after this check.
            if (lastLocationBeforeSuspectedTraffic == null) {
                lastLocationBeforeSuspectedTraffic = previousLocation;
            }
            boolean trafficSufficient = accumulatedTimeTotal >= minTimeForJamMillis;
            boolean crawlSufficient = accumulatedTimeTotal >= minTimeForCrawlMillis;
            boolean minDrivingNotSufficient = accumulatedTimeTotal >= minTimeNotDrivingMillis;

            // Tested in order JAM, CRAWL, then not driving. For example, an average of 80 with jam
            // time reached gives JAM, even though 80 is also at or below the not-driving limit.
            if (trafficSufficient && avgSpeed <= DEFAULT_MIN_SPEED_TO_DETERMINE_DRIVING) {
                onTrafficDetected(TrafficType.JAM);
            } else if (crawlSufficient && avgSpeed <= 334) {
                onTrafficDetected(TrafficType.CRAWL);
            } else if (minDrivingNotSufficient  && avgSpeed <= avgSpeedToDetermineNotDriving) {
                onEstimatedDrivingStopped();
            }
        }
    }

    public boolean isTrafficSuspected() {
        return trafficType == TrafficType.SUSPICIOUS_SPEED;
    }

    /**
     * Any value other than NONE or SUSPICIOUS_SPEED counts as detected, including values outside
     * `TrafficType`.
     */
    public boolean isTrafficDetected() {
        return trafficType != TrafficType.NONE && trafficType != TrafficType.SUSPICIOUS_SPEED;
    }

    public void onEstimatedDrivingStarted() {
        drivingStartTime = System.currentTimeMillis();
    }

    public void onEstimatedDrivingStopped() {
        drivingStartTime = 0;
    }

    public boolean isDriving() {
        return drivingStartTime > 0;
    }

    /**
     * Clears the anchor and the suspicion fields but leaves the global totals and event lists
     * alone.
     */
    public void dismissTrafficSuspicion() {
        accumulatedTimeForOutOfTrafficSuspicion = 0;
        accumulatedDistanceForOutOfTrafficSuspicion = 0;
        firstLocationSuspectedAfterTraffic = null;
        lastLocationBeforeSuspectedTraffic = null;
        trafficType = TrafficType.NONE;
        trafficStatusListener.onTrafficSuspicionEnd();
    }

    /**
     * Marks suspicion unless traffic is already detected, but notifies `onTrafficSuspected` in
     * both cases.
     */
    public void onLowSpeed() {
        if (!isTrafficDetected()) {
            trafficType = TrafficType.SUSPICIOUS_SPEED;
        }

        if (lastLocationBeforeSuspectedTraffic == null) {
            lastLocationBeforeSuspectedTraffic = previousLocation;
        }

        // Resetting the anchor means recovery has to be measured again from the next fast fix.
        firstLocationSuspectedAfterTraffic = null;

        trafficStatusListener.onTrafficSuspected();

        //check if stops are too frequent for a longer time frame
        final boolean areStopEventsEnough =
                calcEventsInTimeFrame(stopEvents, System.currentTimeMillis() - timeFrameForJamFromStops, false) >=
                        STOPS_COUNT_IN_FRAME_THRESHOLD_SUSPICIOUS_SPEED;

        // Counts stops within the jam window without pruning, against the fixed threshold of 5 and
        // not `stopsNeededForJam`.
        if (areStopEventsEnough) {
            onTrafficDetected(TrafficType.CRAWL);
        }
    }

    /**
     * Reporting the same type again does nothing, so the listener sees only transitions.
     */
    public void onTrafficDetected(int trafficType) {
        if (this.trafficType != trafficType) {
            this.trafficType = trafficType;
            System.currentTimeMillis();
            trafficStatusListener.onTrafficDetected(trafficType);
        }
    }

    /**
     * A full reset. Clearing `previousLocation` makes the next fix add nothing, and
     * `drivingStartTime` is left as it is.
     */
    public void onOutOfTraffic() {
        accumulatedTimeTotal = 0;
        accumulatedDistance = 0;
        avgSpeed = 0;
        accumulatedTimeForOutOfTrafficSuspicion = 0;
        accumulatedDistanceForOutOfTrafficSuspicion = 0;
        previousLocation = null;
        firstLocationSuspectedAfterTraffic = null;
        lastLocationBeforeSuspectedTraffic = null;
        accelerationEvents.clear();
        stopEvents.clear();

        // The listener is notified only when a traffic state actually ends.
        if (trafficType != TrafficType.NONE) {
            trafficType = TrafficType.NONE;
            trafficStatusListener.onOutOfTraffic();
        }
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public Location getFirstLocationSuspectedAfterTraffic() {
        return firstLocationSuspectedAfterTraffic;
    }

    public Location getLastLocationBeforeSuspectedTraffic() {
        return lastLocationBeforeSuspectedTraffic;
    }

    public float getAccumulatedDistance() {
        return accumulatedDistance;
    }

    public long getAccumulatedTimeTotal() {
        return accumulatedTimeTotal;
    }

    public float getAccumulatedDistanceForOutOfTrafficSuspicion() {
        return accumulatedDistanceForOutOfTrafficSuspicion;
    }

    public long getAccumulatedTimeForOutOfTrafficSuspicion() {
        return accumulatedTimeForOutOfTrafficSuspicion;
    }

    /**
     * Returns metres per millisecond, without the `* 60000` used for `avgSpeed`.
     */
    public float getAvgSpeedSinceOutOfTrafficSuspicion() {
        return accumulatedTimeForOutOfTrafficSuspicion > 0 ?
                accumulatedDistanceForOutOfTrafficSuspicion / accumulatedTimeForOutOfTrafficSuspicion : 0;
    }

    public int getCurrentTraffic() {
        return trafficType;
    }

    public int getMinTimeSufficientToDetermineTrafficMillis() {
        return minTimeTrafficMillis;
    }

    public int getMinTimeSufficientToDetermineNonTrafficMillis() {
        return minTimeNonTrafficMillis;
    }

    public void setMinTimeSufficientToDetermineNonTrafficMillis(int minTimeForNonTrafficSpeedMillis) {
        this.minTimeNonTrafficMillis = minTimeForNonTrafficSpeedMillis;
    }

    public void setMinTimeSufficientToDetermineTrafficMillis(int minTimeSufficientToDetermineTrafficMillis) {
        this.minTimeTrafficMillis = minTimeSufficientToDetermineTrafficMillis;
    }

    public void setStopsNeededToDetermineJamTraffic(int stopsNeededToDetermineJamTraffic) {
        this.stopsNeededForJam = stopsNeededToDetermineJamTraffic;
    }

    public void setAccelerationEventsNeededToDetermineBurstsTraffic(int accelerationEventsNeededToDetermineBurstsTraffic) {
        this.accelerationEventsNeededForBursts = accelerationEventsNeededToDetermineBurstsTraffic;
    }

    public int getMinTimeSufficientToDetermineNotDrivingMillis() {
        return minTimeNotDrivingMillis;
    }

    public long getMinTimeForJamMillis() {
        return minTimeForJamMillis;
    }

    public long getMinTimeForCrawlMillis() {
        return minTimeForCrawlMillis;
    }

    public int getAccelerationsNeededForBursts() {
        return accelerationEventsNeededForBursts;
    }

    public int getStopsNeededForJam() {
        return stopsNeededForJam;
    }

    public void setTimeFrameToDetermineBurstsFromAccelerations(long timeFrameToDetermineBurstsFromAccelerations) {
        this.timeFrameForBurstsFromAccelerations = timeFrameToDetermineBurstsFromAccelerations;
    }

    public void setTimeFrameToDetermineJamFromStops(long timeFrameToDetermineJamFromStops) {
        this.timeFrameForJamFromStops = timeFrameToDetermineJamFromStops;
    }

    public long getTimeFrameToDetermineBurstsFromAccelerations() {
        return timeFrameForBurstsFromAccelerations;
    }

    public long getTimeFrameToDetermineJamFromStops() {
        return timeFrameForJamFromStops;
    }

    public int getMinSpeedToDetermineDriving() {
        return minSpeedToDetermineDriving;
    }

    public int getAvgSpeedToDetermineNotDriving() {
        return avgSpeedToDetermineNotDriving;
    }

    public int getMinNormalDrivingSpeed() {
        return minNormalDrivingSpeed;
    }

    public int getAvgNormalDrivingSpeed() {
        return avgNormalDrivingSpeed;
    }

    public boolean isAboveAvgDrivingSpeed(float speed) {
        return speed >= avgNormalDrivingSpeed;
    }

    /**
     * Both time checks are inclusive: elapsed time equal to the minimum passes.
     */
    public boolean isMoreThanNonTrafficTime(long timeSinceFirstSuspicion) {
        return timeSinceFirstSuspicion >= minTimeNonTrafficMillis;
    }

    public boolean isMoreThanTrafficTime(long timeSince) {
        return timeSince >= minTimeTrafficMillis;
    }

    public int getNumOfAccelerationEvents() {
        return accelerationEvents.size();
    }

    public int getNumOfStopEvents() {
        return stopEvents.size();
    }
}
