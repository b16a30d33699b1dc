/*
 * Builds a flat JSON snapshot of device state: the Bluetooth and Wi-Fi state codes from the
 * sibling helpers, the active network's connection state, whether the GPS provider is on, and
 * whether background work is restricted.
 */
package evlaria.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;

public class DeviceData {

    public static JsonObject getDeviceDataJson(Context context) {
        JsonObject deviceDataJson = new JsonObject();
        // -1 here means the device has no Bluetooth adapter.
        deviceDataJson.addProperty("bluetooth_state", BluetoothStateProvider.getBluetoothState());
        deviceDataJson.addProperty("wifi_state", BringgWifiUtil.getWifiState(context));

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // With no connectivity service or no active network, the state is written as UNKNOWN, so
        // the key is present in every result.
        final String networkState = activeNetwork == null ? String.valueOf(NetworkInfo.State.UNKNOWN) : String.valueOf(activeNetwork.getState());
        deviceDataJson.addProperty("network_state", networkState);

        final LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager reads as GPS off.
        final boolean gpsState = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        deviceDataJson.addProperty("gps_state", gpsState);
        deviceDataJson.addProperty("background_restricted", Utils.isBackgroundRestricted(context));

        return deviceDataJson;
    }

}
