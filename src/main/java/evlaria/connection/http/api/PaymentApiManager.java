/*
 * Sends driver payment, tip and cash-collection requests, each with the current location added to
 * the body. Only pay waits for the server and reports success. The tip and cash calls hand the
 * request to the connection's queue and give the caller no result.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;

import org.json.JSONObject;

public class PaymentApiManager extends BaseApiManager {

    public PaymentApiManager(@NonNull HttpConnectionManager connection,
                             @NonNull LastLocationProvider locationProvider,
                             @NonNull ErrorCallback errorCallback) {
        super(connection, locationProvider, errorCallback);
    }

    /**
     * Sends a multipart POST with the signature bytes as a JPEG image part and the payment fields
     * as the body. It returns true only when the general response handler yields a non-null JSON
     * result. The last argument is 1, unlike the 0 used by the queued calls.
     */
    public boolean pay(long task_id, long way_point_id, float payment, float tip, String tokenId, byte[] signature) {

        final JsonObject body = new JsonObject();
        body.addProperty("stripe_token", tokenId);
        body.addProperty("task_id", task_id);
        body.addProperty("way_point_id", way_point_id);
        body.addProperty("payment", payment);
        body.addProperty("tip", tip);
        addCurrentLocation(body);

        final WrappedResponse response = connection.sendApiMultipartPost(
                "/driver_payments",
                "image",
                signature,
                body,
                "image/jpeg",
                "tempfile1.jpeg",
                1L);

        final JSONObject jsonResponse = handleGeneralResponse(new ResponseData(response, "/driver_payments", null), null);
        return jsonResponse != null;
    }

    /**
     * Queues a multipart upload of the signature with the tip fields. There is no response
     * callback, so failures are not reported to the caller.
     */
    public void tip(long task_id, long way_point_id, float tip, byte[] signature) {
        final JsonObject body = new JsonObject();
        body.addProperty("task_id", task_id);
        body.addProperty("way_point_id", way_point_id);
        body.addProperty("tip", tip);
        addCurrentLocation(body);

        connection.uploadImageMultipartPostByQueue("/driver_payments/tip_only",
                "image",
                signature,
                body,
                null,
                null);
    }

    /**
     * Queues a plain POST with the cash amount. Like tip, it is fire-and-forget with a null
     * callback.
     */
    public void collectCash(long taskId, long wayPointId, float amount) {

        final JsonObject body = new JsonObject();
        body.addProperty("task_id", taskId);
        body.addProperty("way_point_id", wayPointId);
        body.addProperty("amount", amount);
        addCurrentLocation(body);

        connection.sendAPIPostRequestByQueue("/driver_payments/cash", body, 0L, null);
    }
}
