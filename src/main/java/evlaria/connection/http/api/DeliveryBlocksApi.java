package evlaria.connection.http.api;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.json.JSONObject;

/**
 * Delivery blocks: time slots a driver registers to. Every call blocks and returns the server
 * reply, or null when the request failed.
 */
public interface DeliveryBlocksApi {

    /**
     * The assign and unassign paths follow a block id: "/delivery_blocks/7/assign".
     */
    String DELIVERY_BLOCKS_API_PATH = "/delivery_blocks";
    String ACTION_ASSIGN = "/assign";
    String ACTION_UNASSIGN = "/unassign";
    String PATH_REPORT_DELIVERY_BLOCKS_INVITE = "/analytics/report_delivery_blocks_invite";

    /**
     * The blocks are listed under "delivery_blocks".
     */
    @WorkerThread
    @Nullable
    JSONObject getDeliveryBlocks();

    @WorkerThread
    @Nullable
    JSONObject assignToDeliveryBlock(long deliveryBlockId);

    @WorkerThread
    @Nullable
    JSONObject unassignToDeliveryBlock(long deliveryBlockId);

    /**
     * Reports the driver's answer to an invitation to register to delivery blocks.
     */
    @WorkerThread
    @Nullable
    JSONObject reportAnalyticsDeliveryBlocksInvite(long confirmationTimestamp, boolean shouldOpenBlocks);
}
