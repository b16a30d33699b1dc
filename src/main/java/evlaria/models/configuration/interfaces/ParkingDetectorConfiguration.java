package evlaria.models.configuration.interfaces;

import com.google.gson.JsonObject;

/**
 * Settings of parking detection. Times are in milliseconds. The detection interval can be lowered
 * to its minimum for a while and then set back to its configured value.
 */
public interface ParkingDetectorConfiguration {
    int getTimeBetweenActivityParkingAndBluetooth();

    int getTimeBetweenActivityParkingAndCharger();

    int getMinTimeForFilterActivity();

    long getDetectionIntervalMillis();

    void updateActivityDetectionIntervalToMin();

    void updateActivityDetectionIntervalToInitialValue();

    /**
     * The current values, for reports.
     */
    JsonObject getParkingDetectorConfigurationAsJson();
}
