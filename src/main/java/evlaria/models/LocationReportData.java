/*
 * Bundles one location fix with battery level, activity and parking codes, the time since the
 * previous fix and a set of started task ids, assembled through the nested Builder. Builder takes
 * the Location up front, and every other value is optional, defaulting to 0 or null when its
 * setter is not called. build passes the builder to the constructor, which reads each of its
 * fields once. The getters for latitude, longitude, accuracy and time read straight from the
 * stored Location.
 */
package evlaria.models;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

/**
 * LocationReportData
 *
 * Encapsulates new location data along with extra information:
 * 1) {@link Location}
 * 2) Driver's battery status
 * 3) Started task ids
 */
public class LocationReportData {
    private final Location location;
    private       long     secondsSinceLastLocation;
    private       int      battery;
    private       int      parkingType;
    private       int      activityType;
    /**
     * Held by reference: the constructor stores the builder's array as-is, so later changes made
     * through the caller's array are visible here.
     */
    private final LongSparseArray<Long> startedTaskIds;

    public LocationReportData(Builder builder) {
        location = builder.location;
        startedTaskIds = builder.startedTaskIds;
        secondsSinceLastLocation = builder.secondsSinceLastLocation;
        battery = builder.battery;
        activityType = builder.activityType;
        parkingType = builder.parkingType;
    }

    public Location getLocation() {
        return location;
    }

    public int getParkingType() {
        return parkingType;
    }

    public int getActivityType(){
        return activityType;
    }

    public double getLat() {
        return location.getLatitude();
    }

    public double getLng() {
        return location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    /**
     * Location time, which Android gives as milliseconds since the Unix epoch.
     */
    public long getTime() {
        return location.getTime();
    }

    public long getSecondsSinceLastLocation() {
        return secondsSinceLastLocation;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Zero, the value when setBattery is never called, and negative values both count as no
     * battery status.
     */
    public boolean hasBatteryStatus() {
        return battery > 0;
    }

    public boolean hasStartedTaskIds() {
        // False for both a missing array and an empty one.
        return startedTaskIds != null && startedTaskIds.size() > 0;
    }

    public LongSparseArray<Long> getStartedTaskIds() {
        return startedTaskIds;
    }

    public static class Builder {
        private Location                    location;
        private LongSparseArray<Long>       startedTaskIds;
        private long                        secondsSinceLastLocation;
        private int                         battery;
        private int                         activityType;
        private int                         parkingType;

        /**
         * Location is the only constructor argument; every other field is optional.
         */
        public Builder(@NonNull Location location) {
            this.location = location;
        }

        public Builder setSecondsSinceLastLocation(long secondsSinceLastLocation) {
            this.secondsSinceLastLocation = secondsSinceLastLocation;
            return this;
        }

        public Builder setBattery(int battery) {
            this.battery = battery;
            return this;
        }

        public Builder setActivityType(int acvivityType){
            this.activityType = acvivityType;
            return this;
        }

        public Builder setParkingType(int parkingType){
            this.parkingType = parkingType;
            return this;
        }

        public Builder startedTaskIds(LongSparseArray<Long> startedTasksIds) {
            this.startedTaskIds = startedTasksIds;
            return this;
        }

        public LocationReportData build() {
            return new LocationReportData(this);
        }
    }
}
