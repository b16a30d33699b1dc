/*
 * Holds grab-mode settings, an enabled flag and an alert type, read from JSON or set to defaults
 * (disabled, alert type 0).
 */
package evlaria.models.configuration;

import org.json.JSONObject;

public class GrabMode {

    public boolean enabled;
    public int alertType;

    public static final int NO_ALERT = 0;
    public static final int ALERT_AT_HOME = 1;
    public static final int ALERT_ALWAYS = 2;

    public static final int DEFAULT_ALERT_TYPE = 0; // NO_ALERT

    private static final boolean DEFAULT_ALLOW_UNASSIGNED_TASKS = false;

    /**
     * grabModeData must not be null, since it is dereferenced directly. The alert type is stored
     * unchecked, so any integer may arrive and must be compared with the three constants.
     */
    public GrabMode(JSONObject grabModeData) {
        enabled = grabModeData.optBoolean("enabled", DEFAULT_ALLOW_UNASSIGNED_TASKS);
        alertType = grabModeData.optInt("grab_mode_alert_type", DEFAULT_ALERT_TYPE);
    }

    public GrabMode() {
        enabled = DEFAULT_ALLOW_UNASSIGNED_TASKS;
        alertType = DEFAULT_ALERT_TYPE;
    }
}
