package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Home arrival and departure reports of the driver during a shift. Both are queued, so they
 * return at once.
 */
public interface HomeApi {

    void gotHome(@NonNull GotHomeReportModel wifiInfo, String deviceId, long uuid, long shiftId);

    /**
     * @param wifiDetectionState the Wi-Fi detection result at leaving, null when Wi-Fi took no
     *                           part in it
     */
    void leftHome(String deviceId, long shiftId, long uuid, @Nullable String wifiDetectionState);
}
