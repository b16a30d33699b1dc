package evlaria.storage.cachestorage.roomrequestdb.converters;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

/**
 * Converts org.json values to Gson trees, for request bodies that are built with Gson.
 */
public final class RoomJsonElementConverter {

    private RoomJsonElementConverter() {
    }

    @NonNull
    public static JsonElement fromJSON(@NonNull JSONObject json) {
        return JsonParser.parseString(json.toString());
    }
}
