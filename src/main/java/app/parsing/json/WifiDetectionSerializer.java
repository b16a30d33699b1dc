package app.parsing.json;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import evlaria.models.WifiNetworkScanHistory;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Gson and the collection type for writing Wi-Fi scan histories as JSON.
 */
public class WifiDetectionSerializer {

    @NonNull
    public final Gson gson = new Gson();

    @NonNull
    public final Type networksType = new TypeToken<Collection<WifiNetworkScanHistory>>() {
    }.getType();
}
