/*
 * Turns a JSON array into the list of Home entries for this configuration. An entry is kept only
 * if it is a JSON object, its Home builds without a JSONException and it passes isValid; any other
 * entry is skipped.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.Home;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamsConfig {
    @NonNull
    private final List<Home> homes;

    /**
     * A null array gives an empty immutable list. Otherwise the list is a mutable ArrayList that
     * getHomes returns directly.
     */
    public TeamsConfig(@Nullable JSONArray jsonArray) {
        if (jsonArray == null) {
            homes = Collections.emptyList();
            return;
        }

        int length = jsonArray.length();
        // Sized to the array length, which is an upper bound because skipped entries are never
        // added.
        homes = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                try {
                    Home home = new Home(jsonObject);
                    if (home.isValid()) {
                        homes.add(home);
                    }
                } catch (JSONException e) {
                    // A malformed entry is logged and dropped, so one bad Home does not fail the
                    // whole configuration.
                    e.printStackTrace();
                }

            }
        }
    }

    @NonNull
    public List<Home> getHomes() {
        return homes;
    }
}
