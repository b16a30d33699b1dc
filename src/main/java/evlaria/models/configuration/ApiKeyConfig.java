/*
 * Reads one API key from the nested path "google_distance_matrix" → "api_key". If either level is
 * absent, it falls back to an empty string.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class ApiKeyConfig {

    public static final String PARAM_NAME_GOOGLE_DISTANCE_MATRIX = "google_distance_matrix";
    public static final String PARAM_NAME_GOOGLE_DIRECTIONS = "google_directions";
    public static final String PARAM_NAME_GOOGLE_PLACES = "google_places";

    public static final String PARAM_NAME_API_KEY = "api_key";

    public static final String DEFAULT_GOOGLE_DISTANCE_MATRIX = "";

    private final String googleDistanceMatrixKey;

    public ApiKeyConfig(){
        googleDistanceMatrixKey = DEFAULT_GOOGLE_DISTANCE_MATRIX;
    }

    public ApiKeyConfig(JSONObject jsonObject){
        // optJSONObject returns null when the key is missing or is not an object; both cases take
        // the default branch.
        JSONObject googleDistanceMatrixJsonObject = jsonObject.optJSONObject(PARAM_NAME_GOOGLE_DISTANCE_MATRIX);
        if ( googleDistanceMatrixJsonObject != null) {
            googleDistanceMatrixKey = googleDistanceMatrixJsonObject.optString(PARAM_NAME_API_KEY, DEFAULT_GOOGLE_DISTANCE_MATRIX);
        }
        else {
            googleDistanceMatrixKey = DEFAULT_GOOGLE_DISTANCE_MATRIX;
        }
    }

    /**
     * Both constructors assign a string, so an unconfigured key comes back as "" rather than as
     * null.
     */
    @NonNull
    public String getGoogleDistanceMatrixKey() {
        return googleDistanceMatrixKey;
    }
}
