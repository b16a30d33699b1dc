/*
 * Converts org.json JSONObject and JSONArray trees, and plain String-keyed Maps, into Gson trees.
 * Conversion recurses into nested objects and arrays, and for maps also into nested maps. Scalar
 * leaves are kept only if they are Number, String, Boolean or Character; anything else is logged
 * and dropped. copyJsonElement gives an independent deep copy of an existing Gson tree.
 */
package evlaria.connection.http.utils;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json utils for serialization
 */
public class JsonSerializer {
    public static JsonElement jsonObjectToElement(JSONObject json){
        JsonObject jsonElement = new JsonObject();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // opt returns JSONObject.NULL for explicit nulls; it matches neither branch, and
            // addValueToObject logs and drops it, so null-valued keys vanish from the result.
            Object object = json.opt(key);
            if (object instanceof JSONObject){
                jsonElement.add(key,jsonObjectToElement(json.optJSONObject(key)));
            }else if (object instanceof JSONArray){
                jsonElement.add(key,jsonArrayToElement(json.optJSONArray(key)));
            }else{
                addValueToObject(jsonElement, key, object);
            }
        }
        return jsonElement;
    }

    public static JsonElement jsonArrayToElement(JSONArray jsonArray){
        JsonArray jsonArrayElement = new JsonArray();
        // Elements of an unsupported type are logged and skipped, so the output array can be
        // shorter than the input and later indices shift down.
        for (int i = 0;i < jsonArray.length() ; i++ ){
            Object object = jsonArray.opt(i);
            if (object instanceof JSONObject){
                jsonArrayElement.add(jsonObjectToElement((JSONObject) object));
            }else if (object instanceof JSONArray){
                jsonArrayElement.add(jsonArrayToElement((JSONArray) object));
            }else if (object instanceof Number) {
                jsonArrayElement.add(new JsonPrimitive((Number) object));
            } else if (object instanceof String) {
                jsonArrayElement.add(new JsonPrimitive((String) object));
            } else if (object instanceof Boolean) {
                jsonArrayElement.add(new JsonPrimitive((Boolean) object));
            } else if (object instanceof Character) {
                jsonArrayElement.add(new JsonPrimitive((Character) object));
            } else {
                Log.e("RequestStringSerializer", "failed to add to array: " + object.toString());
            }
        }
        return jsonArrayElement;
    }

    public static JsonObject fromMap(Map<String,Object> map){
        return fromMap(new JsonObject(),map);
    }

    /**
     * Entries are added into the given object, replacing any existing member with the same key;
     * JSONObject, JSONArray and nested Map values are converted recursively.
     */
    public static JsonObject fromMap(JsonObject jsonElement,Map<String,Object> map){
        Set<String> keys = map.keySet();
        for (String key:keys) {
            Object object = map.get(key);
            if (object instanceof JSONObject){
                jsonElement.add(key,jsonObjectToElement((JSONObject) object));
            }else if (object instanceof JSONArray){
                jsonElement.add(key,jsonArrayToElement((JSONArray)object));
            }else if (object instanceof Map){
                // Assumes nested maps also have String keys.
                jsonElement.add(key, fromMap((Map<String, Object>) object));
            }else {
                addValueToObject(jsonElement, key, object);
            }
        }
        return jsonElement;
    }

    public static JsonElement copyJsonElement(JsonElement jsonElement) {
        if(jsonElement == null) {
            return null;
        }
        // Deep copy by serializing to text and parsing back, so the result shares no mutable state
        // with the input; null stays null.
        return JsonParser.parseString(jsonElement.toString());
    }

    /**
     * Null values are skipped silently, while other unsupported types are logged and skipped.
     */
    public static void addValueToObject(JsonObject jsonElement, String key, Object object) {
        if (object instanceof Number) {
            jsonElement.addProperty(key, (Number) object);
        } else if (object instanceof String) {
            jsonElement.addProperty(key, (String) object);
        } else if (object instanceof Boolean) {
            jsonElement.addProperty(key, (Boolean) object);
        } else if (object instanceof Character) {
            jsonElement.addProperty(key, (Character) object);
        } else if (object != null) {
            Log.e("RequestStringSerializer", "failed to add to dictionary: " + object.toString());
        }
    }
}
