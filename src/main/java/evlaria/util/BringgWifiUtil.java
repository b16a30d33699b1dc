/*
 * Turns the WifiManager's latest scan results into Gson JSON, one object per access point with its
 * address, name, signal level and timestamp. Networks whose name matches a saved configuration are
 * marked as known. getLastScanResultsAsJson wraps that array under "wifi_data", and getWifiState
 * reports the radio state, falling back to WIFI_STATE_UNKNOWN when there is no WifiManager.
 */
package evlaria.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class BringgWifiUtil {

    private static final String KEY_WIFI_DATA = "wifi_data";

    @NonNull
    public static JsonObject getLastScanResultsAsJson(@NonNull Context appContext) {
        JsonObject result = new JsonObject();
        JsonArray count = getLastScanResults(appContext);

        // An empty scan yields {} rather than {"wifi_data": []}.
        if (count.size() > 0) {
            result.add(KEY_WIFI_DATA, count);
        }

        return result;
    }

    @NotNull
    public static JsonArray getLastScanResults(@NonNull Context appContext) {

        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return new JsonArray(); //if we do not have a wifiManager - simply return an empty array
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // Stays null when the configured networks can't be read, in which case no entry gets a
        // known flag.
        Set<String> knownNetworks = null;

        WifiManager wifiMgr = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            List<WifiConfiguration> wifiConfiguration = wifiMgr.getConfiguredNetworks();
            if (wifiConfiguration != null) {
                knownNetworks = new HashSet<>(wifiConfiguration.size());
                for (WifiConfiguration knownNetwork : wifiConfiguration) {
                    // Networks are matched by name (the configured SSID, which is stored quoted).
                    knownNetworks.add(knownNetwork.SSID);
                }
            }
        }

        JsonArray networkSet = new JsonArray();

        if (scanResults == null) {
            return networkSet;
        }

        for (ScanResult scanResult : scanResults) {
            JsonObject networkObject = new JsonObject();
            networkObject.addProperty("address", scanResult.BSSID);
            networkObject.addProperty("name", scanResult.SSID);
            networkObject.addProperty("level", scanResult.level);
            networkObject.addProperty("timestamp", scanResult.timestamp);

            // Configured SSIDs are stored wrapped in quotes while scan SSIDs are bare, so the scan
            // name is quoted before the lookup; e.g. scan name Home matches the saved entry
            // "Home". Entries that don't match get no known property at all, rather than false.
            if (knownNetworks != null && knownNetworks.contains("\"" + scanResult.SSID + "\"")) {
                networkObject.addProperty("known", true);
            }

            networkSet.add(networkObject);
        }

        return networkSet;
    }

    public static int getWifiState(@NonNull Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return WifiManager.WIFI_STATE_UNKNOWN;
        return wifiManager.getWifiState();
    }
}
