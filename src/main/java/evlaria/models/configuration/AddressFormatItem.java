/*
 * Describes one address component in a format: the component key (city, street and so on), whether
 * its title is shown, and a delimiter. Each value is read from JSON with a default.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class AddressFormatItem {

    public static final String PARAM_NAME_KEY = "key";
    public static final String PARAM_NAME_TITLE = "title";
    public static final String PARAM_NAME_DELIMITER = "delimiter";


    public static final String KEY_CITY = "city";
    public static final String KEY_NEIGHBORHOOD = "neighborhood";
    public static final String KEY_STREET = "street";
    public static final String KEY_HOUSE_NUMBER = "house_number";
    public static final String KEY_DISTRICT = "district";

    public static final String DEFAULT_DELIMITER = ":";
    public static final boolean DEFAULT_TITLE_ENABLED = false;

    private String key;
    private boolean titleEnabled;
    private String delimiter;

    public AddressFormatItem(@NonNull JSONObject jsonObject) {
        // optString turns a JSON null into the text "null", and comparing against
        // JSONObject.NULL.toString() maps that case to "". A missing key also gives "", and so
        // does the literal string "null".
        String key = JSONObject.NULL.toString().equals(jsonObject.optString(PARAM_NAME_KEY)) ? "" : jsonObject.optString(PARAM_NAME_KEY, "");
        this.key = key;

        // The JSON key "title" carries a boolean, which is stored as titleEnabled.
        titleEnabled = jsonObject.optBoolean(PARAM_NAME_TITLE, DEFAULT_TITLE_ENABLED);
        delimiter = jsonObject.optString(PARAM_NAME_DELIMITER, DEFAULT_DELIMITER);
    }

    public String getKey() {
        return key;
    }

    public boolean isTitleEnabled() {
        return titleEnabled;
    }

    public String getDelimiter() {
        return delimiter;
    }

}
