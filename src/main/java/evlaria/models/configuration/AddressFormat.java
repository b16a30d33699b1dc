/*
 * Parses an address display format: a delimiter, an enabled flag and an ordered array of
 * AddressFormatItem entries, each built from one JSON object. A null JSON argument is replaced by
 * an empty object, so every value falls back to its default.
 */
package evlaria.models.configuration;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressFormat {

    public static final String PARAM_NAME_DELIMITER = "delimiter";
    public static final String PARAM_NAME_VALUES = "values";
    public static final String PARAM_NAME_ENABLED = "enabled";

    public static final String DEFAULT_DELIMITER = "\n";
    public static final boolean DEFAULT_ENABLED = false;

    private final String TAG = AddressFormat.class.getSimpleName();

    private String delimiter;
    private AddressFormatItem[] addressFormatItems;
    private boolean enabled;

    public AddressFormat(JSONObject jsonObject){
        if ( jsonObject == null) {
            jsonObject = new JSONObject();
        }

        delimiter = jsonObject.optString(PARAM_NAME_DELIMITER, DEFAULT_DELIMITER);
        enabled = jsonObject.optBoolean(PARAM_NAME_ENABLED, DEFAULT_ENABLED);

        JSONArray values = jsonObject.optJSONArray(PARAM_NAME_VALUES);
        if (values != null) {
            // The result array is sized to the JSON array. An entry that is not an object leaves a
            // null slot at its index, so callers iterating the items must tolerate nulls.
            addressFormatItems = new AddressFormatItem[values.length()];
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if ( value != null) {
                    addressFormatItems[i] = new AddressFormatItem(value);
                }
                else {
                    Log.e(TAG, "value is null, index = "+ i);
                }
            }
        }
        else {
            // A missing "values" key yields an empty array here, while the no-arg constructor
            // leaves the array null; getAddressFormatItems can therefore return either.
            addressFormatItems = new AddressFormatItem[0];
        }

    }
    public AddressFormat(){
        delimiter = DEFAULT_DELIMITER;
        enabled = DEFAULT_ENABLED;
        addressFormatItems = null;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public AddressFormatItem[] getAddressFormatItems() {
        return addressFormatItems;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
