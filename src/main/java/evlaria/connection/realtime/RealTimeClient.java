/*
 * Declares the real-time client contract. Connection control, credential changes and battery
 * events come from the extended interfaces, and this adds location reporting, event emission, a
 * subscription check and the time of the last received event.
 */
package evlaria.connection.realtime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.CredentialChangeListener;
import evlaria.connection.realtime.api.BatteryRealTimeApi;
import evlaria.connection.realtime.connection.RealTimeConnection;
import evlaria.models.LocationReportData;

import org.json.JSONObject;

public interface RealTimeClient extends RealTimeConnection,
        CredentialChangeListener,
        BatteryRealTimeApi {

    void reportLocation(LocationReportData reportData);

    void emit(@NonNull String eventName, @Nullable JSONObject data);

    boolean isSubscribed();

    long getLastEventTime();
}
