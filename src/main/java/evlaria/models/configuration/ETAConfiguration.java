/*
 * Holds one flag, whether ETA to home is enabled, read from a JSON object with false used when the
 * key is absent; the no-argument constructor sets the same false value.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class ETAConfiguration {

    private static final String PARAM_NAME_ETA_HOME_ENABLED = "eta_home_enabled";
    public static final boolean DEFAULT_ETA_HOME_ENABLED = false;

    public boolean etaToHomeEnabled;

    @SuppressWarnings("ConstantConditions")
    public ETAConfiguration(@NonNull JSONObject etaData) {
        etaToHomeEnabled = etaData.optBoolean(PARAM_NAME_ETA_HOME_ENABLED, DEFAULT_ETA_HOME_ENABLED);
    }

    public ETAConfiguration() {
        resetDefaults();
    }

    public boolean isEtaToHomeEnabled() {
        return etaToHomeEnabled;
    }

    /**
     * Final, so the constructor's call cannot reach a subclass override.
     */
    public final void resetDefaults() {
        etaToHomeEnabled = DEFAULT_ETA_HOME_ENABLED;
    }
}
