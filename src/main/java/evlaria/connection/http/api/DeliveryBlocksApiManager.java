/*
 * Implements the delivery-block calls over the blocking HttpConnectionManager. Each method builds
 * its path and an optional JSON body, sends the request, then passes the reply and its path to
 * handleGeneralResponse from the base class and returns that result. No method passes a callback,
 * so callers see the outcome only through the return value.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;

import org.json.JSONObject;

public class DeliveryBlocksApiManager extends BaseApiManager implements DeliveryBlocksApi {

    public DeliveryBlocksApiManager(@NonNull HttpConnectionManager connection,
                                    @NonNull LastLocationProvider lastLocationProvider,
                                    @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Nullable
    @Override
    public JSONObject getDeliveryBlocks() {
        WrappedResponse response = connection.sendAPIGetRequest(DELIVERY_BLOCKS_API_PATH, 0L);
        return handleGeneralResponse(new ResponseData(response, DELIVERY_BLOCKS_API_PATH, null), null);
    }

    @Nullable
    @Override
    public JSONObject assignToDeliveryBlock(long deliveryBlockId) {
        return postBlockAction(deliveryBlockId, ACTION_ASSIGN);
    }

    @Nullable
    @Override
    public JSONObject unassignToDeliveryBlock(long deliveryBlockId) {
        return postBlockAction(deliveryBlockId, ACTION_UNASSIGN);
    }

    @Nullable
    @Override
    public JSONObject reportAnalyticsDeliveryBlocksInvite(long confirmationTimestamp, boolean shouldOpenBlocks) {
        // The driver's confirmation time and choice go out as confirmation_ts and open_blocks. The
        // timestamp is sent as given, with no unit conversion.
        JsonObject body = new JsonObject();
        body.addProperty("confirmation_ts", confirmationTimestamp);
        body.addProperty("open_blocks", shouldOpenBlocks);
        WrappedResponse response = connection.sendAPIPostRequest(PATH_REPORT_DELIVERY_BLOCKS_INVITE, body, 0L);
        return handleGeneralResponse(new ResponseData(response, PATH_REPORT_DELIVERY_BLOCKS_INVITE, null), null);
    }

    @Nullable
    public final JSONObject postBlockAction(long deliveryBlockId, @NonNull String action) {
        // The id sits between the base path and the action: block 42 with ACTION_UNASSIGN gives
        // "/delivery_blocks/42/unassign". The same path is reused in ResponseData, so the reply is
        // handled under the exact path that was posted.
        String path = DELIVERY_BLOCKS_API_PATH + "/" + deliveryBlockId + action;
        // Assign and unassign carry no body; the block and the action are both in the path.
        WrappedResponse response = connection.sendAPIPostRequest(path, null, 0L);
        return handleGeneralResponse(new ResponseData(response, path, null), null);
    }
}
