package driver.action.flow.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.api.BaseApiManager;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.QuestionResult;
import evlaria.models.ResponseData;
import evlaria.models.enums.DriverActionRule;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Answers to the driver actions asked before a shift starts or ends. Each request goes to the
 * shift the rule names: the rule's path with the shift id, e.g. "/shifts/42" + "/photos". All
 * requests are queued, so the calls return at once.
 */
public class DriverActionFlowApiManager extends BaseApiManager {

    public static final String FORMS_PATH = "/forms";
    public static final String ANSWERS_PATH = "/answers";
    public static final String FILE_FIELD_NAME = "file";

    public DriverActionFlowApiManager(@NonNull HttpConnectionManager connection,
                                      @NonNull LastLocationProvider lastLocationProvider,
                                      @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    /**
     * Uploads an image or a signature of the action as a multipart JPEG part; path is the
     * photos or signatures path and fileName the name the file is stored under.
     */
    public void uploadFileOnDriverActionFlow(long shiftId, @NonNull byte[] file, long actionId,
                                             @NonNull String path, @NonNull String fileName,
                                             @NonNull DriverActionRule rule) {
        final String url = rule.getApiPath(shiftId) + path;
        JsonObject body = buildActionBody(actionId, rule);
        body.addProperty("file_name", fileName);
        connection.uploadImageMultipartPostByQueue(url, FILE_FIELD_NAME, file, body, null,
                response -> handleGeneralResponse(new ResponseData(response, url, null), null));
    }

    /**
     * The answers go as one JSON string under "data", as with waypoint forms; uuid, when given,
     * names the form group.
     */
    public void submitFormOnDriverActionFlow(long shiftId, @NonNull Map<String, Object> answers, @Nullable String uuid,
                                             long actionId, @NonNull DriverActionRule rule,
                                             @Nullable ResponseCallback callback) {
        final String url = rule.getApiPath(shiftId) + FORMS_PATH;
        JsonObject body = buildActionBody(actionId, rule);
        body.addProperty("data", new JSONObject(answers).toString());
        if (uuid != null && !uuid.isEmpty()) {
            body.addProperty("form_group_uuid", uuid);
        }
        connection.sendAPIPostRequestByQueue(url, body, 0L,
                response -> handleGeneralResponse(new ResponseData(response, url, null), callback));
    }

    public void submitQuestionResultsOnDriverActionFlow(long shiftId, @NonNull List<QuestionResult> results,
                                                        @NonNull DriverActionRule rule) {
        final String url = rule.getApiPath(shiftId) + ANSWERS_PATH;
        JsonObject body = new JsonObject();
        JsonArray answers = new JsonArray();
        for (QuestionResult result : results) {
            answers.add(result.toJsonObject());
        }
        body.add("answers", answers);
        body.addProperty("rule", rule.getId());
        connection.sendAPIPostRequestByQueue(url, body, 0L,
                response -> handleGeneralResponse(new ResponseData(response, url, null), null));
    }

    @NonNull
    public final JsonObject buildActionBody(long actionId, @NonNull DriverActionRule rule) {
        JsonObject body = new JsonObject();
        body.addProperty("action_id", actionId);
        body.addProperty("rule", rule.getId());
        addCurrentLocation(body);
        return body;
    }
}
