package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.content.ResultCallback;
import evlaria.models.Inventory;
import evlaria.models.InventoryBuilder;
import evlaria.models.InventoryItem;

import java.util.Collection;

/**
 * Inventory operations on waypoint items. TaskApiManager passes every method straight to
 * WayPointApiManager, and none of them except createInventory reports a result to the caller.
 */
public interface TaskInventoryApi {

    /**
     * Create new inventory item that was added on the waypoint.
     * @param inventoryItem inventory item to create
     * @param callback receives the created inventory item
     */
    void createInventory(@NonNull InventoryItem inventoryItem, @NonNull ResultCallback<InventoryItem> callback);


    /**
     * Update the inventory quantities
     * @param inventoryItem inventory item
     */
    void updateInventoryQuantities(@NonNull Inventory inventoryItem);

    /**
     * Update the inventories quantities
     * @param wayPointId id of waypoint
     * @param inventoryItems inventory items
     * @param reason reason of quantities update
     */
    void updateInventoryQuantities(long wayPointId, @NonNull Collection<? extends Inventory> inventoryItems, @Nullable String reason);

    /**
     * Update the inventories details
     * @param inventoryBuilder inventory item building object
     */
    void updateInventoryDetails(@NonNull InventoryBuilder inventoryBuilder);

    /**
     * Notify server that the inventories were rejected
     *
     * @param inventoryReasonId   id of rejection reason
     * @param inventoryRejectionNote  Custom rejection reason
     * @param inventoryItems      inventory
     */
    void updateRejectedInventories(long inventoryReasonId, @NonNull String inventoryRejectionNote, @NonNull Collection<? extends Inventory> inventoryItems);
}
