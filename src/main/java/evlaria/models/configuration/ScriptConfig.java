package evlaria.models.configuration;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed scripts object from the configuration.
 */
public class ScriptConfig {

    private static final String TAG = "ScriptConfig";

    /**
     * invalid script id (undefined).
     */
    public static final long INVALID_SCRIPT_ID = Long.MIN_VALUE;


    /**
     * parsed script by id.
     */
    @NonNull
    private final Map<Long, ActionScript> scriptsById = new HashMap<>();


    /**
     * empty script config that holds no scripts.
     */
    public ScriptConfig(){
    }

    /**
     * script config with scripts parsed from the JSON.
     * @param json the json from which to parse the scripts.
     */
    public ScriptConfig(@Nullable JSONArray json){
        // Null input leaves the map empty, the same as the no-arg constructor.
        if (json == null) {
            return;
        }
        for (int i=0; i < json.length(); i++) {
            JSONObject jsonItem = json.optJSONObject(i);
            if (jsonItem != null) {
                // A missing id reads as INVALID_SCRIPT_ID, so such entries are rejected below.
                long scriptId = jsonItem.optLong("id", INVALID_SCRIPT_ID);
                String scriptName = jsonItem.optString("name", "unknown");
                String scriptVersion = jsonItem.optString("version", "unknown");
                String script = jsonItem.optString("script");
                // Entries without an id or script text are logged and skipped. Name and version
                // default to "unknown". A later entry with a repeated id replaces the earlier one.
                if (scriptId == INVALID_SCRIPT_ID || TextUtils.isEmpty(script)) {
                    BringgLog.error(TAG, "error parsing action script - got empty " +
                            "script, scriptId=" + scriptId +", scriptVersion="+scriptVersion);
                } else {
                    ActionScript actionScript = new ActionScript(scriptId, scriptName, scriptVersion,script);
                    scriptsById.put(scriptId, actionScript);
                }
            }

        }

    }



}
