/*
 * Implements the deposit calls on the base API manager. The open and done fetches share
 * fetchDeposits, which sends a blocking GET and takes the "deposits" array out of the handled
 * reply. The next-amounts fetch returns the handled object whole. submitDeposit does not block: it
 * builds a JSON body and queues a post, plain or multipart depending on whether a slip image is
 * given, and the reply reaches the caller's callback through handleGeneralResponse.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepositsApiManager extends BaseApiManager implements DepositsApi {

    public DepositsApiManager(@NonNull HttpConnectionManager connection,
                              @NonNull LastLocationProvider lastLocationProvider,
                              @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Nullable
    @Override
    public JSONArray fetchOpenDeposits() {
        return fetchDeposits(OPEN_DEPOSITS_PATH);
    }

    @Nullable
    @Override
    public JSONArray fetchDoneDeposits() {
        return fetchDeposits(DONE_DEPOSITS_PATH);
    }

    @Nullable
    @Override
    public JSONObject fetchNextDepositAmounts() {
        WrappedResponse response = connection.sendAPIGetRequest(NEXT_DEPOSIT_AMOUNTS_PATH, 0L);
        return handleGeneralResponse(new ResponseData(response, NEXT_DEPOSIT_AMOUNTS_PATH, null), null);
    }

    @Override
    public void submitDeposit(long depositId, float finalDepositAmount, @NonNull List<Long> taskIds,
                              @Nullable byte[] slip, @NonNull ResponseCallback responseCallback) {
        JsonObject body = new JsonObject();
        body.addProperty("id", depositId);
        body.addProperty("deposit_amount", finalDepositAmount);
        // Task ids go into a JSON array in the list's order, duplicates included. An empty list
        // sends an empty array rather than leaving the key out.
        JsonArray ids = new JsonArray();
        for (Long taskId : taskIds) {
            ids.add(taskId);
        }
        body.add("task_ids", ids);

        // Runs when the queued request completes. The reply is tagged with DEPOSITS_API_PATH
        // whichever of the two send paths is taken.
        HttpResponseCallback callback = response ->
                handleGeneralResponse(new ResponseData(response, DEPOSITS_API_PATH, null), responseCallback);
        if (slip == null) {
            connection.sendAPIPostRequestByQueue(DEPOSITS_API_PATH, body, 0L, callback);
        } else {
            // The image goes as the "slip" part, and the same JSON body is handed to the multipart
            // upload.
            connection.uploadImageMultipartPostByQueue(DEPOSITS_API_PATH, "slip", slip, body, null, callback);
        }
    }

    /**
     * The "deposits" array of the reply; null on failure or when the reply has none.
     */
    @Nullable
    public final JSONArray fetchDeposits(@NonNull String path) {
        WrappedResponse response = connection.sendAPIGetRequest(path, 0L);
        JSONObject json = handleGeneralResponse(new ResponseData(response, path, "deposits"), null);
        // optJSONArray gives null when the key is missing or not an array. A reply without
        // "deposits" therefore returns null, just as a failed request does.
        return json != null ? json.optJSONArray("deposits") : null;
    }
}
