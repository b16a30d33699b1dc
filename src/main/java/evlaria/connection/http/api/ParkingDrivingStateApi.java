/*
 * Contract for reporting parking start and stop, with the server paths that the implementation
 * posts to.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.parking_detection.ParkingDetectorData;

import org.json.JSONObject;

public interface ParkingDrivingStateApi {

    /**
     * Both paths are relative and are resolved by the HTTP connection layer.
     */
    String PARKING_START_API_PATH = "/user/start_parking";
    String PARKING_STOP_API_PATH = "/user/stop_parking";

    @Nullable
    JSONObject startParking(@NonNull ParkingDetectorData parkingMetricsData);

    @Nullable
    JSONObject stopParking(@NonNull ParkingDetectorData parkingMetricsData);

}
