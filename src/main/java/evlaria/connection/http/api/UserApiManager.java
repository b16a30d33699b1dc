/*
 * Builds JSON bodies for the driver's own reports and sends them through the connection inherited
 * from BaseApiManager. Blocking and queued replies both end in handleGeneralResponse, with a
 * ResponseData made of the response and the request path. The boolean methods return true only
 * when that handling yields a non-null object. Traffic, home and need-to-leave reports add the
 * current location. Bluetooth, GPS and device-configuration updates all go to
 * PATH_UPDATE_USER_CONFIGURATION, so they share one endpoint and one reply check.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.RapidSOSParams;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.device.DeviceConfiguration;
import evlaria.device.DeviceConfigurationReporterApi;
import evlaria.location.locationreport.LocationReportInfo;
import evlaria.logging.report.LastLogRequestedAtResponse;
import evlaria.models.BluetoothTrigger;
import evlaria.models.ResponseData;
import evlaria.models.User;

import org.json.JSONObject;

/**
 * Requests about the driver ("/user/..."): profile, home, traffic, device settings, logs and
 * emergency. The methods that return a value block; the others are queued.
 */
public class UserApiManager extends BaseApiManager
        implements HomeApi, TrafficApi, DeviceConfigurationReporterApi, LogsReportApi, EmergencyApi {

    public static final String PATH_PROFILE_IMAGE = ApiManager.USER_API_PATH + "/profile_image";
    public static final String PATH_NEED_TO_LEAVE = ApiManager.USER_API_PATH + "/need_to_leave";
    public static final String PATH_RAPID_SOS = ApiManager.USER_API_PATH + "/rapid_sos";
    /**
     * Read by getLastLogsRequestedAt; a missing key and a JSON null both mean there is nothing to
     * return.
     */
    public static final String KEY_LAST_LOGS_REQUESTED_AT = "last_logs_requested_at";

    @NonNull
    public final LocationReportInfo locationReportInfo;

    public UserApiManager(@NonNull HttpConnectionManager connection,
                          @NonNull LastLocationProvider lastLocationProvider,
                          @NonNull LocationReportInfo locationReportInfo,
                          @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
        this.locationReportInfo = locationReportInfo;
    }

    /**
     * The body is an empty JsonObject and no progress listener is passed, so only the image part
     * is sent, and the reply reaches nothing but the general handling.
     */
    public void addProfileImage(@NonNull byte[] image) {
        connection.uploadImageMultipartPostByQueue(PATH_PROFILE_IMAGE, "image", image, new JsonObject(), null,
                generalCallback(PATH_PROFILE_IMAGE));
    }

    @Override
    public void gotHome(@NonNull GotHomeReportModel wifiInfo, String deviceId, long uuid, long shiftId) {
        // The home fields are added to the object from wifiInfo.toJson(); addProperty replaces a
        // member of the same name, so device_id, uuid and shift_id from these arguments win over
        // any in the wifi info.
        JsonObject body = wifiInfo.toJson();
        addHomeReportFields(body, deviceId, uuid, shiftId);
        connection.sendAPIPostRequestByQueue(ApiManager.GOT_HOME_API_PATH, body, 0L,
                generalCallback(ApiManager.GOT_HOME_API_PATH));
    }

    @Override
    public void leftHome(String deviceId, long shiftId, long uuid, @Nullable String wifiDetectionState) {
        JsonObject body = new JsonObject();
        addHomeReportFields(body, deviceId, uuid, shiftId);
        // A null state is left out of the body rather than sent as a JSON null.
        if (wifiDetectionState != null) {
            body.addProperty("wifi_detection_state", wifiDetectionState);
        }
        connection.sendAPIPostRequestByQueue(ApiManager.LEFT_HOME_API_PATH, body, 0L,
                generalCallback(ApiManager.LEFT_HOME_API_PATH));
    }

    @Override
    public JSONObject trafficDetected(int trafficLevel) {
        JsonObject body = new JsonObject();
        body.addProperty("traffic_level", trafficLevel);
        addCurrentLocation(body);
        // Blocking; the handled reply comes back as is, null on failure.
        return post(ApiManager.PATH_TRAFFIC_DETECTED, body);
    }

    @Override
    public JSONObject outOfTraffic() {
        JsonObject body = new JsonObject();
        addCurrentLocation(body);
        return post(ApiManager.PATH_OUT_OF_TRAFFIC, body);
    }

    /**
     * Blocking. The driver from the reply's "user" object, null on failure.
     */
    @WorkerThread
    @Nullable
    public User getUser() {
        WrappedResponse response = connection.sendAPIGetRequest(ApiManager.USER_API_PATH, 0L);
        JSONObject json = handleGeneralResponse(new ResponseData(response, ApiManager.USER_API_PATH, "user"), null);
        // A failed request and a reply without a "user" object both end as null here.
        JSONObject userJson = json != null ? json.optJSONObject("user") : null;
        return userJson != null ? new User(userJson) : null;
    }

    /**
     * Null on failure or when the server never asked for logs.
     */
    @Nullable
    @Override
    public LastLogRequestedAtResponse getLastLogsRequestedAt() {
        WrappedResponse response = connection.sendAPIGetRequest(ApiManager.USER_LOGS_API_PATH, 0L);
        JSONObject json = handleGeneralResponse(new ResponseData(response, ApiManager.USER_LOGS_API_PATH, null), null);
        // JSONObject.isNull is true both for an absent key and for an explicit null value.
        if (json == null || json.isNull(KEY_LAST_LOGS_REQUESTED_AT)) {
            return null;
        }
        return new LastLogRequestedAtResponse(json.optString(KEY_LAST_LOGS_REQUESTED_AT));
    }

    /**
     * Sends the gzip-compressed logs as a multipart part, as feedback does.
     */
    @Override
    public boolean sendLogs(@NonNull byte[] compressedLogs) {
        // A blocking multipart POST with flags 0, so none of the executor's flag bits (no retry,
        // no token header) are set.
        WrappedResponse response = connection.sendApiMultipartPost(ApiManager.USER_LOGS_API_PATH,
                FeedbackApi.PARAM_KEY_LOG, compressedLogs, new JsonObject(), "application/gzip",
                FeedbackApi.LOG_FILENAME, 0L);
        return handleGeneralResponse(new ResponseData(response, ApiManager.USER_LOGS_API_PATH, null), null) != null;
    }

    @Override
    public boolean updateBluetoothState(boolean isBluetoothTurnedOn, @NonNull BluetoothTrigger trigger) {
        JsonObject body = new JsonObject();
        body.addProperty("bluetooth_on", isBluetoothTurnedOn);
        // With a null trigger id only bluetooth_on is sent.
        if (trigger.getId() != null) {
            body.addProperty("bluetooth_trigger", trigger.getId());
        }
        return post(ApiManager.PATH_UPDATE_USER_CONFIGURATION, body) != null;
    }

    public boolean updateGpsConfiguration(boolean isGpsOn) {
        JsonObject body = new JsonObject();
        body.addProperty("gps_on", isGpsOn);
        return post(ApiManager.PATH_UPDATE_USER_CONFIGURATION, body) != null;
    }

    @Override
    public boolean reportDeviceConfiguration(@NonNull DeviceConfiguration deviceConfiguration) {
        // The configuration's own JSON is the whole body; no location is added here.
        return post(ApiManager.PATH_UPDATE_USER_CONFIGURATION, deviceConfiguration.toJson()) != null;
    }

    /**
     * Reports that the driver was told to leave the current position: after how long, when the
     * position was reached and how long was spent there.
     */
    public void needToLeaveView(long timeToLeaveView, int shiftId, long visitedAt, long timeSpendInPosition) {
        JsonObject body = new JsonObject();
        body.addProperty("time_to_leave", timeToLeaveView);
        body.addProperty("shift_id", shiftId);
        body.addProperty("visited_at", visitedAt);
        body.addProperty("time_in_position", timeSpendInPosition);
        addCurrentLocation(body);
        // Queued, so this returns before the server answers; the reply goes only to the general
        // handling.
        connection.sendAPIPostRequestByQueue(PATH_NEED_TO_LEAVE, body, 0L, generalCallback(PATH_NEED_TO_LEAVE));
    }

    /**
     * Without params an empty body is sent, so the server still gets the alert.
     */
    @Override
    public boolean rapidSOS(@Nullable RapidSOSParams params) {
        // For example, rapidSOS(null) POSTs "{}" to PATH_RAPID_SOS and returns true if that reply
        // passes the general handling.
        JsonObject body = params != null ? params.toJson() : new JsonObject();
        return post(PATH_RAPID_SOS, body) != null;
    }

    /**
     * Fills the caller's body in place and returns nothing, so the caller sends the same object it
     * passed in.
     */
    public final void addHomeReportFields(@NonNull JsonObject body, String deviceId, long uuid, long shiftId) {
        body.addProperty("device_id", deviceId);
        body.addProperty("uuid", uuid);
        body.addProperty("shift_id", shiftId);
        addCurrentLocation(body);
    }

    /**
     * Blocking POST; the handled reply, or null on failure.
     */
    @Nullable
    public final JSONObject post(@NonNull String path, @NonNull JsonObject body) {
        // Flags 0 leave every executor option off: the request may be retried and carries the
        // token header.
        WrappedResponse response = connection.sendAPIPostRequest(path, body, 0L);
        return handleGeneralResponse(new ResponseData(response, path, null), null);
    }

    @NonNull
    public final HttpResponseCallback generalCallback(@NonNull String path) {
        // The handled result is dropped; only the side effects of the general handling remain.
        return response -> handleGeneralResponse(new ResponseData(response, path, null), null);
    }
}
