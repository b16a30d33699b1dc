/*
 * Carries the tuning values for activity detection: confidence thresholds, timing windows, a
 * minimum driving speed and a detection interval, each starting from a class default. The JSON
 * constructor overrides them from top-level keys and from a nested "stability" object. The no-arg
 * constructor assigns every field its default. After construction, only the detection interval
 * changes: it is clamped to at least MIN_DETECTION_INTERVAL_MILLIS when loaded, remembered as an
 * initial value, and can then be switched between that minimum and the remembered value.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class ActivityDetectionConfig {
    /**
     * Only one automation type constant exists here, but the JSON constructor accepts any integer
     * for this field without checking it.
     */
    public short automationType = AUTOMATION_TYPE_SIMPLE;
    public static final short AUTOMATION_TYPE_SIMPLE = 1;

    public static final short DEFAULT_AUTOMATION_TYPE = AUTOMATION_TYPE_SIMPLE;
    public static final short DEFAULT_SUFFICIENT_CONFIDENCE = 50;
    public static final short DEFAULT_HIGH_CONFIDENCE = 60;
    public static final short DEFAULT_DECISIVE_CONFIDENCE = 80;
    public static final short DEFAULT_REQUIRED_DRIVING_CONFIDENCE = 50;
    public static final short DEFAULT_WALKING_REPORT_THRESHOLD = 80;
    public static final int DEFAULT_MIN_CHANGE_INTERVAL = 20000;
    public static final int DEFAULT_CONVERGENCE_CAP = 60000;
    public static final int DEFAULT_MIN_STATIONARY_THRESHOLD_MILLIS = 120000;
    /**
     * The float default is widened to double for optDouble and narrowed back to float when stored.
     */
    private static final float DEFAULT_MIN_DRIVING_SPEED_METERS_PER_SECOND = 2.2361111640930176f;
    private static final boolean DEFAULT_CONSIDER_TRAFFIC_IN_ACTIVITY_REPORTS = false;
    private static final boolean DEFAULT_REPORT_WHEN_UNSTABLE = false;

    public static final long DEFAULT_DETECTION_INTERVAL_MILLIS = 10000;
    private static final long DEFAULT_MIN_TIME_BEFORE_MUST_DETECT_DRIVING_MILLIS = 4000;
    private static final long DEFAULT_MIN_TIME_BEFORE_MUST_DETECT_PARKING_MILLIS = 12000;

    /**
     * These field initializers are the values that remain when the JSON has no "stability" object.
     */
    public short sufficientConfidenceThreshold = DEFAULT_SUFFICIENT_CONFIDENCE;
    public short highConfidenceThreshold = DEFAULT_HIGH_CONFIDENCE;
    public short decisiveConfidenceThreshold = DEFAULT_DECISIVE_CONFIDENCE;
    public short drivingConfidenceThreshold = DEFAULT_REQUIRED_DRIVING_CONFIDENCE;
    public short walkingReportConfidenceThreshold = DEFAULT_WALKING_REPORT_THRESHOLD;
    public int minTimeToBeStationary = DEFAULT_MIN_STATIONARY_THRESHOLD_MILLIS;
    public int minChangeInterval = DEFAULT_MIN_CHANGE_INTERVAL;
    public int convergenceCap = DEFAULT_CONVERGENCE_CAP;
    /**
     * These booleans have no initializer and start at Java's false, which equals their defaults.
     */
    public boolean considerTrafficInActivityChangeReports;
    public boolean reportWhenUnstable;
    /**
     * This is the interval currently in effect; the two update methods can change it after
     * loading.
     */
    private long detectionIntervalMillis = DEFAULT_DETECTION_INTERVAL_MILLIS;
    /**
     * Keeps the clamped loaded interval so that updateActivityDetectionIntervalToInitialValue can
     * restore it after a switch to the minimum.
     */
    private long detectionIntervalMillisInitialValue = DEFAULT_DETECTION_INTERVAL_MILLIS;
    private float minDrivingSpeed = DEFAULT_MIN_DRIVING_SPEED_METERS_PER_SECOND;
    private long minTimeBeforeMustDetectDrivingMillis = DEFAULT_MIN_TIME_BEFORE_MUST_DETECT_DRIVING_MILLIS;
    private long minTimeBeforeMustDetectParkingMillis = DEFAULT_MIN_TIME_BEFORE_MUST_DETECT_PARKING_MILLIS;
    /**
     * This lower bound is enforced only when loading from JSON; there is no upper bound.
     */
    public static final long MIN_DETECTION_INTERVAL_MILLIS = 1000;

    public static final String PARAM_NAME_AUTOMATION_TYPE = "automation_type";
    public  static final String PARAM_NAME_STABILITY = "stability";
    public static final String PARAM_NAME_SUFFICIENT_CONFIDENCE = "sufficient_confidence";
    public static final String PARAM_NAME_HIGH_CONFIDENCE = "high_confidence";
    public static final String PARAM_NAME_DECISIVE_CONFIDENCE = "decisive_confidence";
    public static final String PARAM_NAME_DRIVING_CONFIDENCE = "driving_confidence";
    public static final String PARAM_NAME_WALKING_REPORT_CONFIDENCE = "walking_report_confidence";
    public static final String PARAM_NAME_MIN_CHANGE_INTERVAL = "min_change_interval";
    public static final String PARAM_NAME_CONVERGENCE_CAP = "convergence_cap";
    public static final String PARAM_NAME_MIN_TIME_TO_BE_STATIONARY = "stationary_min_time";
    public static final String PARAM_NAME_CONSIDER_TRAFFIC = "consider_traffic_in_reports";
    public static final String PARAM_NAME_REPORT_WHEN_STABLE = "report_when_unstable";

    public static final String PARAM_NAME_DETECTION_INTERVAL_MILLIS = "detection_interval_millis";
    public static final String PARAM_NAME_MIN_DRIVING_SPEED = "min_driving_speed";
    public static final String PARAM_NAME_MIN_TIME_BEFORE_MUST_DETECT_DRIVING_MILLIS = "min_time_before_must_detect_driving_millis";
    public static final String PARAM_NAME_MIN_TIME_BEFORE_MUST_DETECT_PARKING_MILLIS = "min_time_before_must_detect_parking_millis";


    public ActivityDetectionConfig(@NonNull JSONObject jsonObject) {
        // The cast to short keeps only the low 16 bits of the JSON integer, so 65537 becomes 1.
        automationType = (short) jsonObject.optInt(PARAM_NAME_AUTOMATION_TYPE, DEFAULT_AUTOMATION_TYPE);
        minTimeToBeStationary = jsonObject.optInt(PARAM_NAME_MIN_TIME_TO_BE_STATIONARY, DEFAULT_MIN_STATIONARY_THRESHOLD_MILLIS);
        considerTrafficInActivityChangeReports = jsonObject.optBoolean(PARAM_NAME_CONSIDER_TRAFFIC, DEFAULT_CONSIDER_TRAFFIC_IN_ACTIVITY_REPORTS);

        // The chained assignment stores the raw requested value in both the local and the field
        // before any clamping.
        final long requestedDetectTime = detectionIntervalMillis = jsonObject.optLong(PARAM_NAME_DETECTION_INTERVAL_MILLIS, DEFAULT_DETECTION_INTERVAL_MILLIS);

        // Values below the minimum are raised to it. For example, 500 becomes 1000, and 0 or a
        // negative value also becomes 1000; 15000 stays unchanged.
        if (requestedDetectTime < MIN_DETECTION_INTERVAL_MILLIS) {
            detectionIntervalMillis = MIN_DETECTION_INTERVAL_MILLIS;
        }
        // Captures the value after clamping, so a later restore gives back 1000 rather than a
        // requested 500.
        detectionIntervalMillisInitialValue = detectionIntervalMillis;

        minDrivingSpeed = (float) jsonObject.optDouble(PARAM_NAME_MIN_DRIVING_SPEED, (double)DEFAULT_MIN_DRIVING_SPEED_METERS_PER_SECOND);
        // The driving and parking windows are taken as given, with no clamping, so zero or
        // negative values pass through.
        minTimeBeforeMustDetectDrivingMillis = jsonObject.optLong(PARAM_NAME_MIN_TIME_BEFORE_MUST_DETECT_DRIVING_MILLIS, DEFAULT_MIN_TIME_BEFORE_MUST_DETECT_DRIVING_MILLIS);
        minTimeBeforeMustDetectParkingMillis = jsonObject.optLong(PARAM_NAME_MIN_TIME_BEFORE_MUST_DETECT_PARKING_MILLIS, DEFAULT_MIN_TIME_BEFORE_MUST_DETECT_PARKING_MILLIS);

        // If "stability" is missing or is not an object, all eight stability fields keep their
        // field-initializer defaults. minChangeInterval and convergenceCap are read only from
        // inside this object, never from the top level.
        JSONObject stabilityJson = jsonObject.optJSONObject(PARAM_NAME_STABILITY);
        if (stabilityJson != null) {
            // Each threshold is narrowed to short. The code does not enforce that sufficient ≤
            // high ≤ decisive.
            sufficientConfidenceThreshold = (short) stabilityJson.optInt(PARAM_NAME_SUFFICIENT_CONFIDENCE, DEFAULT_SUFFICIENT_CONFIDENCE);
            highConfidenceThreshold = (short) stabilityJson.optInt(PARAM_NAME_HIGH_CONFIDENCE, DEFAULT_HIGH_CONFIDENCE);
            decisiveConfidenceThreshold = (short) stabilityJson.optInt(PARAM_NAME_DECISIVE_CONFIDENCE, DEFAULT_DECISIVE_CONFIDENCE);
            drivingConfidenceThreshold = (short) stabilityJson.optInt(PARAM_NAME_DRIVING_CONFIDENCE, DEFAULT_REQUIRED_DRIVING_CONFIDENCE);
            walkingReportConfidenceThreshold = (short) stabilityJson.optInt(PARAM_NAME_WALKING_REPORT_CONFIDENCE, DEFAULT_WALKING_REPORT_THRESHOLD);
            // The key constant used here resolves to "report_when_unstable", the same text that
            // toString prints for this field.
            reportWhenUnstable = stabilityJson.optBoolean(PARAM_NAME_REPORT_WHEN_STABLE, DEFAULT_REPORT_WHEN_UNSTABLE);
            minChangeInterval = stabilityJson.optInt(PARAM_NAME_MIN_CHANGE_INTERVAL, DEFAULT_MIN_CHANGE_INTERVAL);
            convergenceCap = stabilityJson.optInt(PARAM_NAME_CONVERGENCE_CAP, DEFAULT_CONVERGENCE_CAP);
        }
    }

    /**
     * Sets every field to the same values as the field initializers. The default interval of 10000
     * ms already exceeds the minimum, so no clamp is needed here.
     */
    public ActivityDetectionConfig() {
        automationType = AUTOMATION_TYPE_SIMPLE;
        minTimeToBeStationary = DEFAULT_MIN_STATIONARY_THRESHOLD_MILLIS;
        sufficientConfidenceThreshold = DEFAULT_SUFFICIENT_CONFIDENCE;
        highConfidenceThreshold = DEFAULT_HIGH_CONFIDENCE;
        decisiveConfidenceThreshold = DEFAULT_DECISIVE_CONFIDENCE;
        drivingConfidenceThreshold = DEFAULT_REQUIRED_DRIVING_CONFIDENCE;
        walkingReportConfidenceThreshold = DEFAULT_WALKING_REPORT_THRESHOLD;
        considerTrafficInActivityChangeReports = DEFAULT_CONSIDER_TRAFFIC_IN_ACTIVITY_REPORTS;
        reportWhenUnstable = DEFAULT_REPORT_WHEN_UNSTABLE;
        minChangeInterval = DEFAULT_MIN_CHANGE_INTERVAL;
        convergenceCap = DEFAULT_CONVERGENCE_CAP;
        minDrivingSpeed = DEFAULT_MIN_DRIVING_SPEED_METERS_PER_SECOND;
        detectionIntervalMillis = DEFAULT_DETECTION_INTERVAL_MILLIS;
        detectionIntervalMillisInitialValue = detectionIntervalMillis;
        minTimeBeforeMustDetectDrivingMillis = DEFAULT_MIN_TIME_BEFORE_MUST_DETECT_DRIVING_MILLIS;
        minTimeBeforeMustDetectParkingMillis = DEFAULT_MIN_TIME_BEFORE_MUST_DETECT_PARKING_MILLIS;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the current detection interval, which can differ from the loaded value after the
        // update methods run; the remembered initial value is not printed.
        return  "automation_type: " + automationType +
                ", sufficient: " + sufficientConfidenceThreshold +
                ", high: " + highConfidenceThreshold +
                ", decisive: " + decisiveConfidenceThreshold +
                ", driving: " + drivingConfidenceThreshold +
                ", walking: " + walkingReportConfidenceThreshold +
                ", min_stationary_time: " + minTimeToBeStationary +
                ", consider_traffic: " + considerTrafficInActivityChangeReports +
                ", report_when_unstable: " + reportWhenUnstable +
                ", min_change_interval: " + minChangeInterval +
                ", convergence_gap: " + convergenceCap +
                ", detection_interval_millis: " + detectionIntervalMillis +
                ", min_driving_speed: " + minDrivingSpeed +
                ", min_time_before_must_detect_driving_millis: " + minTimeBeforeMustDetectDrivingMillis +
                ", min_time_before_must_detect_parking_millis: " + minTimeBeforeMustDetectParkingMillis;
    }


    public boolean isConsiderTrafficInActivityChangeReports() {
        return considerTrafficInActivityChangeReports;
    }

    public long getDetectionIntervalMillis() {
        return detectionIntervalMillis;
    }

    /**
     * Only the current interval changes. The remembered initial value is untouched, so this switch
     * can be undone.
     */
    public void updateDetectionIntervalToMin() {
        detectionIntervalMillis = MIN_DETECTION_INTERVAL_MILLIS;
    }

    /**
     * For example, if 15000 was loaded, updateDetectionIntervalToMin sets 1000 and this method
     * sets 15000 again.
     */
    public void updateActivityDetectionIntervalToInitialValue() {
        detectionIntervalMillis = detectionIntervalMillisInitialValue;
    }

    public float getMinDrivingSpeed() {
        return minDrivingSpeed;
    }

    public long getMinTimeBeforeMustDetectDrivingInMillis() {
        return minTimeBeforeMustDetectDrivingMillis;
    }

    public long getMinTimeBeforeMustDetectParkingInMillis() {
        return minTimeBeforeMustDetectParkingMillis;
    }
}
