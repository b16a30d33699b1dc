/*
 * Holds the parking detection timing values read from the "parking_detector" object of a
 * configuration JSON, with built-in defaults when that object is absent. The detection interval
 * can change at runtime: it can be dropped to a 1000 ms floor and later restored to the value
 * captured at construction. The full state can also be exported as a Gson JsonObject.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.models.configuration.interfaces.ParkingDetectorConfiguration;

import org.json.JSONObject;

/**
 * an implementation of {@link ParkingDetectorConfiguration}, for the special values needed for parking detection.
 */
public class ParkingDetectorConfigurationImpl implements ParkingDetectorConfiguration {


    private int timeBetweenActivityParkingAndBluetooth;
    private int timeBetweenActivityParkingAndCharger;
    private int minTimeForFilterActivity;
    private long detectionIntervalMillis;
    private long detectionIntervalMillisInitialValue;


    public ParkingDetectorConfigurationImpl(){
        resetToDefaults();
    }

    /**
     * The outer JSON must be non-null, since optJSONObject is called on it directly; only the
     * nested object may be missing.
     */
    public ParkingDetectorConfigurationImpl(@NonNull JSONObject json){
        JSONObject jsonParkingDetector = json.optJSONObject("parking_detector");
        if (jsonParkingDetector == null){
            resetToDefaults();
            return;
        }
        // These fallback literals repeat those in resetToDefaults; keep both in step so a missing
        // key and a missing object agree.
        this.timeBetweenActivityParkingAndBluetooth = jsonParkingDetector
                .optInt("time_between_activity_parking_and_bluetooth",
                        300000);
        this.timeBetweenActivityParkingAndCharger = jsonParkingDetector
                .optInt("time_between_activity_parking_and_charger",
                        300000);
        this.minTimeForFilterActivity = jsonParkingDetector
                .optInt("name_min_time_for_filter_activity",
                        60000);
        this.detectionIntervalMillis = jsonParkingDetector.optLong("detection_interval_millis",10000L);

        // enforce a minimal detection interval
        if (detectionIntervalMillis < 1000L) {
            // Example: a configured 500 becomes 1000, as does a configured 0 or negative value,
            // while 10000 is kept.
            detectionIntervalMillis = 1000L;
        }

        // Captured after the clamp, so restoring never goes below 1000.
        detectionIntervalMillisInitialValue = detectionIntervalMillis;
    }

    @Override
    public int getTimeBetweenActivityParkingAndBluetooth() {
        return timeBetweenActivityParkingAndBluetooth;
    }

    @Override
    public int getTimeBetweenActivityParkingAndCharger() {
        return timeBetweenActivityParkingAndCharger;
    }

    @Override
    public int getMinTimeForFilterActivity() {
        return minTimeForFilterActivity;
    }

    @Override
    public long getDetectionIntervalMillis() {
        return detectionIntervalMillis;
    }

    @Override
    public void updateActivityDetectionIntervalToMin() {
        detectionIntervalMillis = 1000L;
    }

    @Override
    public void updateActivityDetectionIntervalToInitialValue() {
        // Returns the interval to its constructed value, undoing
        // updateActivityDetectionIntervalToMin; without a prior call it changes nothing.
        detectionIntervalMillis = detectionIntervalMillisInitialValue;
    }

    @Override
    public JsonObject getParkingDetectorConfigurationAsJson() {
        JsonObject jsonImpl = new JsonObject();
        jsonImpl.addProperty( "time_between_activity_parking_and_bluetooth" , timeBetweenActivityParkingAndBluetooth );
        jsonImpl.addProperty( "time_between_activity_parking_and_charger" , timeBetweenActivityParkingAndCharger );
        jsonImpl.addProperty( "name_min_time_for_filter_activity" , minTimeForFilterActivity );
        jsonImpl.addProperty( "detection_interval_millis" , detectionIntervalMillis );
        // The export shows the current interval, which may be the 1000 floor, next to the initial
        // value.
        jsonImpl.addProperty( "detection_interval_millis_initial_value" , detectionIntervalMillisInitialValue );
        return jsonImpl;
    }

    public final void resetToDefaults(){
        timeBetweenActivityParkingAndBluetooth             = 300000;
        timeBetweenActivityParkingAndCharger               = 300000;
        minTimeForFilterActivity                           = 60000;
        detectionIntervalMillis                            = 10000L;
        detectionIntervalMillisInitialValue                = 10000L;
    }

}
