/*
 * Reports parking start and stop events to the server as blocking POST requests. Each call builds
 * a common body from the detector data with buildParkingBody and then adds one duration field. The
 * start call adds the driving duration, and the stop call adds the parking duration. The response
 * goes through the inherited general handler, which returns the parsed JSON or null. The calls are
 * marked for worker threads because sendAPIPostRequest returns the response directly, so the
 * calling thread waits for it.
 */
package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.location.parking_detection.ParkingDetectorData;
import evlaria.models.ResponseData;

import org.json.JSONObject;

public class ParkingApiManager
        extends BaseApiManager
        implements ParkingDrivingStateApi {

    public ParkingApiManager(@NonNull HttpConnectionManager connection,
                             @NonNull LastLocationProvider locationProvider,
                             @NonNull ErrorCallback errorCallback) {
        super(connection, locationProvider, errorCallback);
    }

    @WorkerThread
    @Override
    public @Nullable
    JSONObject startParking(@NonNull ParkingDetectorData parkingDetectorData) {
        // The driving duration is added after the shared fields, so the start body differs from
        // the stop body only in this key.
        final JsonObject body = buildParkingBody(parkingDetectorData);
        body.addProperty("last_driving_duration_millis",
                parkingDetectorData.getLastDrivingDuration());

        final WrappedResponse response = connection.sendAPIPostRequest(PARKING_START_API_PATH, body, 0L);
        // No response callback is passed, so the caller gets the result only through the return
        // value, and null means the handler rejected the response.
        return handleGeneralResponse(new ResponseData(response, PARKING_START_API_PATH, null), null);
    }

    @WorkerThread
    @Override
    public @Nullable
    JSONObject stopParking(@NonNull ParkingDetectorData parkingDetectorData) {
        final JsonObject body = buildParkingBody(parkingDetectorData);
        body.addProperty("last_parking_duration_millis",
                parkingDetectorData.getLastParkingDuration());

        final WrappedResponse response = connection.sendAPIPostRequest(PARKING_STOP_API_PATH, body, 0L);
        // This mirrors startParking. A null return is the only failure signal.
        return handleGeneralResponse(new ResponseData(response, PARKING_STOP_API_PATH, null), null);
    }

    /**
     * Builds the fields common to start and stop. A waypoint id of 0 means "no waypoint", and the
     * id and its geofence-enter timestamp are both left out. The timestamp is nested under the id
     * check, so it is sent only with its id. For example, an id of 0 with an enter timestamp of
     * 1234 sends neither key.
     */
    public final @NonNull
    JsonObject buildParkingBody(@NonNull ParkingDetectorData parkingMetricsData) {
        final JsonObject body = new JsonObject();
        body.addProperty("timestamp", parkingMetricsData.getCurrentStateStartedTs());
        body.addProperty("type", parkingMetricsData.getTriggeredBy());
        body.addProperty("activity", parkingMetricsData.getCurrentActivityName());

        final long closestWaypointId = parkingMetricsData.getClosestWaypointId();
        if (closestWaypointId != 0) {
            body.addProperty("closest_waypoint_id", closestWaypointId);

            final long closestWaypointGeofenceEnterTs = parkingMetricsData.getClosestWaypointGeofenceEnterTs();
            if (closestWaypointGeofenceEnterTs != 0) {
                body.addProperty("closest_waypoint_geofence_enter", closestWaypointGeofenceEnterTs);
            }
        }

        final long activeWaypointId = parkingMetricsData.getActiveWaypointId();
        if (activeWaypointId != 0) {
            body.addProperty("active_waypoint_id", activeWaypointId);

            final long activeWaypointGeofenceEnterTs = parkingMetricsData.getActiveWaypointGeofenceEnterTs();
            if (activeWaypointGeofenceEnterTs != 0) {
                body.addProperty("active_waypoint_geofence_enter", activeWaypointGeofenceEnterTs);
            }
        }

        // Location fields are optional. When no state-change location exists, lat, lng and
        // accuracy are all absent rather than sent as zero.
        final Location stateChangeLocation = parkingMetricsData.getStateChangeLocation();
        if (stateChangeLocation != null) {
            body.addProperty("lat", stateChangeLocation.getLatitude());
            body.addProperty("lng", stateChangeLocation.getLongitude());
            body.addProperty("accuracy", stateChangeLocation.getAccuracy());
        }

        return body;
    }
}
