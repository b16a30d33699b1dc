package evlaria.connection.http.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.actions.ActionData;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.ProgressListener;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;
import evlaria.models.enums.ImageType;

import org.json.JSONObject;

/**
 * Notes and images of a task waypoint. Uploads are queued and their reply goes through the general
 * response handling to the caller's callback.
 */
public class NoteApiManager extends BaseApiManager implements NoteApi {

    public NoteApiManager(@NonNull HttpConnectionManager connection,
                          @NonNull LastLocationProvider lastLocationProvider,
                          @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    /**
     * Blocking. Returns the note object (the reply's "note" when it wraps it), or null on failure.
     */
    @Nullable
    @Override
    public JSONObject getNote(long taskId, long noteId) {
        final String path = ApiManager.TASKS_API_PATH + taskId + ApiManager.ACTION_NOTES + "/" + noteId;
        WrappedResponse response = connection.sendAPIGetRequest(path, 0L);
        JSONObject result = handleGeneralResponse(new ResponseData(response, path, taskId), null);
        if (result != null && result.has("note")) {
            return result.optJSONObject("note");
        }
        return result;
    }

    @Override
    public void addNote(@NonNull ActionData actionData, @NonNull String note) {
        final String path = generateWayPointPath(actionData) + ApiManager.ACTION_NOTES;
        JsonObject body = buildActionBody(actionData);
        body.addProperty("note", note);
        connection.sendAPIPostRequestByQueue(path, body, 0L, response ->
                handleGeneralResponse(new ResponseData(response, path, actionData.getTaskId()), null));
    }

    /**
     * Sends the image to the photos or signatures of the waypoint, by image type; fieldName is the
     * form field the image answers, when it belongs to a form.
     */
    @Override
    public void addImage(@NonNull ActionData actionData, @Nullable String fieldName, @NonNull byte[] imageBytes,
                         @NonNull ImageType imageType, @Nullable ProgressListener listener,
                         @Nullable ResponseCallback callback) {
        final String path = generateWayPointPath(actionData) + imageType.getPathPostfix();
        JsonObject body = buildActionBody(actionData);
        if (!TextUtils.isEmpty(fieldName)) {
            body.addProperty("form_field", fieldName);
        }
        // A note set on the action goes along with the image as its caption.
        if (!TextUtils.isEmpty(actionData.getNote())) {
            body.addProperty("note", actionData.getNote());
        }
        connection.uploadImageMultipartPostByQueue(path, imageType.getParamName(), imageBytes, body, listener,
                response -> handleGeneralResponse(new ResponseData(response, path, actionData.getTaskId()), callback));
    }

    /**
     * For example, task 5 and way point 7 give "/tasks/5/way_points/7".
     */
    @NonNull
    public final String generateWayPointPath(@NonNull ActionData actionData) {
        return ApiManager.TASKS_API_PATH + actionData.getTaskId() + ApiManager.WAY_POINTS_API_PATH + actionData.getWayPointId();
    }

    /**
     * The action fields shared by notes and images, with the current location. Zero ids and empty
     * uuids are left out.
     */
    @NonNull
    public final JsonObject buildActionBody(@NonNull ActionData actionData) {
        JsonObject body = new JsonObject();
        addCurrentLocation(body);
        if (actionData.getActionId() != 0L) {
            body.addProperty("action_id", actionData.getActionId());
        }
        if (actionData.getTaskInventoryId() != 0L) {
            body.addProperty("task_inventory_id", actionData.getTaskInventoryId());
        }
        if (!TextUtils.isEmpty(actionData.getFormGroupUUID())) {
            body.addProperty("form_group_uuid", actionData.getFormGroupUUID());
        }
        if (!TextUtils.isEmpty(actionData.getFlowUUID())) {
            body.addProperty("flow_uuid", actionData.getFlowUUID());
        }
        body.addProperty("share_with_customer", actionData.getShareWithCustomer());
        return body;
    }
}
