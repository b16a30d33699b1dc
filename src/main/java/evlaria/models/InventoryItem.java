/*
 * Holds one task inventory item and, through its sub item list, a tree of items. Each item is
 * built from explicit values or from one server JSON object, and parseJsonInventories reads a
 * whole array into root items with their children attached and depth levels set. The target,
 * remaining and accepted/rejected checks are all computed from the original, applied and rejected
 * counts. Those counts change through setQuantities, rejectAllInventory and updateFrom, which can
 * copy them from an older copy of the same item. Scan state, chain-of-custody type, done question
 * ids and the approval flag can also change; every other value is fixed at construction.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A task inventory item (package) on a waypoint, read from the server's task inventory JSON.
 * Items nest: a parent holds its sub items, linked by parent_task_inventory_id.
 *
 * Quantities: of the original quantity, currentQuantity units are applied (accepted) and
 * rejectedQuantity units rejected. The target is what is left after rejections, and the remaining
 * quantity is the part of the target not applied yet.
 */
public class InventoryItem implements Inventory, Serializable {
    /**
     * Java serialization refuses to read a stored item whose class declares a different value
     * here.
     */
    private static final long serialVersionUID = 1L;

    /** The chain of custody type of an unloaded item. */
    public static final int COC_TYPE_UNLOADED = 3;

    private final long id;
    private final long inventoryId;
    @Nullable
    private final String name;
    /**
     * Changed by setQuantities, rejectAllInventory and updateFrom; all derived counts are computed
     * from it on each call.
     */
    private int currentQuantity;
    private final int originalQuantity;
    /**
     * Changed by the same three methods as currentQuantity, and always together with it.
     */
    private int rejectedQuantity;
    /**
     * Stays at the count the item was built with, so it still holds the value from before any
     * local edit after setQuantities has run.
     */
    private final int quantityBeforeChange;
    /**
     * Both constructors set this from originalQuantity, which is final, so the two always hold the
     * same value.
     */
    private final int originalQuantityBeforeChange;
    private final long wayPointId;
    private final long taskId;
    private final long parentInventoryId;
    @NonNull
    private final String scanString;
    private final boolean pending;
    @NonNull
    private final String note;
    @NonNull
    private final List<InventoryItem> subInventory = new ArrayList<>();
    /**
     * Null or empty both count as no assigned scan in hasAssignedScan.
     */
    @Nullable
    private String assignedScanString;
    private boolean scanned;
    private final boolean scannable;
    @Nullable
    private Integer cocType;
    /**
     * Depth below the root item: 0 for a root, 1 for its children, and so on. It is not final
     * because parseJsonInventories sets it after linking the tree.
     */
    private int level;
    private final long actionsConfigurationId;
    @NonNull
    private final Set<Long> doneQuestionIds = new HashSet<>();
    @NonNull
    private final String externalId;
    @NonNull
    private final BigDecimal price;
    @NonNull
    private final BigDecimal cost;
    @NonNull
    private final BigDecimal pricingOnRejection;
    @NonNull
    private final String sku;
    private final float width;
    private final float height;
    private final float length;
    private final float weight;
    @Nullable
    private final String image;
    @NonNull
    private final String groupUUID;
    /** Where the item came from, e.g. "scan" for an item the driver added by scanning. */
    @NonNull
    private final String source;

    /**
     * Starts false in both constructors and is only ever set to true.
     */
    private boolean rejectedDropOffByPickupItem;
    // Copied from the item's waypoint by setInventoryBehavior.
    private boolean mustApprove;

    /**
     * Builds an item from explicit values; cost and rejection pricing are not taken and start at
     * zero.
     */
    public InventoryItem(long id, long inventoryId, @Nullable String name, int currentQuantity,
                         int originalQuantity, int rejectedQuantity, int quantityBeforeChange,
                         long wayPointId, long taskId, long parentInventoryId,
                         @NonNull String scanString, boolean pending, @NonNull String note,
                         @NonNull List<InventoryItem> subInventory, @Nullable String assignedScanString,
                         boolean scanned, @Nullable Integer cocType, int level,
                         long actionsConfigurationId, @NonNull Collection<Long> doneQuestionIds,
                         @NonNull String externalId, @NonNull BigDecimal price, @NonNull String sku,
                         float width, float height, float length, @Nullable String image,
                         @NonNull String groupUUID, float weight, @NonNull String source) {
        this.id = id;
        this.inventoryId = inventoryId;
        this.name = name;
        this.currentQuantity = currentQuantity;
        this.originalQuantity = originalQuantity;
        this.rejectedQuantity = rejectedQuantity;
        this.quantityBeforeChange = quantityBeforeChange;
        this.originalQuantityBeforeChange = originalQuantity;
        this.wayPointId = wayPointId;
        this.taskId = taskId;
        this.parentInventoryId = parentInventoryId;
        this.scanString = scanString;
        this.pending = pending;
        this.note = note;
        // Copies the elements, so later changes to the caller's list do not reach this item.
        this.subInventory.addAll(subInventory);
        this.assignedScanString = assignedScanString;
        this.scanned = scanned;
        // No flag is taken here: the item is scannable exactly when it has a non-empty scan
        // string.
        this.scannable = !scanString.isEmpty();
        this.cocType = cocType;
        this.level = level;
        this.actionsConfigurationId = actionsConfigurationId;
        // Copied into this item's own set; duplicates in the input collapse.
        this.doneQuestionIds.addAll(doneQuestionIds);
        this.externalId = externalId;
        this.price = price;
        this.cost = BigDecimal.ZERO;
        this.pricingOnRejection = BigDecimal.ZERO;
        this.sku = sku;
        this.width = width;
        this.height = height;
        this.length = length;
        this.weight = weight;
        this.image = image;
        this.groupUUID = groupUUID;
        this.source = source;
    }

    /**
     * Reads one item; sub items are linked by {@link #parseJsonInventories}. A missing original
     * quantity is taken from the quantity, missing texts become empty and missing amounts zero.
     */
    public InventoryItem(@NonNull JSONObject json) {
        this.id = json.optLong("id");
        this.inventoryId = json.optLong("inventory_id");
        this.name = text(json, "name");
        // A missing quantity reads as 0.
        this.currentQuantity = json.optInt("quantity");
        // For {"quantity":3} the original is 3; for {"quantity":3,"original_quantity":5} it is 5.
        this.originalQuantity = json.optInt("original_quantity", currentQuantity);
        this.rejectedQuantity = json.optInt("rejected_quantity");
        // Records the quantity as read, before any local change.
        this.quantityBeforeChange = currentQuantity;
        this.originalQuantityBeforeChange = originalQuantity;
        this.wayPointId = json.optLong("way_point_id");
        this.taskId = json.optLong("task_id");
        this.parentInventoryId = json.optLong("parent_task_inventory_id");
        // text gives null for a missing or JSON-null key, and nonNull turns that into an empty
        // string.
        this.scanString = nonNull(text(json, "scan_string"));
        this.pending = json.optBoolean("pending");
        this.note = nonNull(text(json, "note"));
        this.assignedScanString = text(json, "assigned_scan_string");
        this.scanned = json.optBoolean("scanned");
        // The server's flag wins when present; otherwise, for example with "scan_string":"", the
        // item is not scannable.
        this.scannable = json.optBoolean("scannable", !scanString.isEmpty());
        // isNull is true both for a missing key and for JSON null, so both leave the type null.
        this.cocType = json.isNull("coc_type") ? null : json.optInt("coc_type");
        this.actionsConfigurationId = json.optLong("actions_configuration_id");
        // optJSONArray gives null when the key is missing or not an array, which leaves the set
        // empty; entries that are not numbers are added as 0 by optLong.
        JSONArray questionIds = json.optJSONArray("done_question_ids");
        if (questionIds != null) {
            for (int i = 0; i < questionIds.length(); i++) {
                doneQuestionIds.add(questionIds.optLong(i));
            }
        }
        this.externalId = nonNull(text(json, "external_id"));
        // decimal turns a missing, empty or unparseable value into zero instead of failing.
        this.price = decimal(json, "price");
        this.cost = decimal(json, "cost");
        this.pricingOnRejection = decimal(json, "pricing_on_rejection");
        this.sku = nonNull(text(json, "sku"));
        // A missing or non-numeric size reads as 0 and is narrowed to float.
        this.width = (float) json.optDouble("width", 0);
        this.height = (float) json.optDouble("height", 0);
        this.length = (float) json.optDouble("length", 0);
        this.weight = (float) json.optDouble("weight", 0);
        this.image = text(json, "image");
        this.groupUUID = nonNull(text(json, "group_uuid"));
        this.source = nonNull(text(json, "source"));
    }

    /**
     * Reads a list of items and links each to its parent when the parent is in the list too. The
     * result holds the items without a parent in the list, in list order, with their sub items
     * attached and their levels set. Non-object entries are skipped; null gives an empty list.
     */
    @NonNull
    public static List<InventoryItem> parseJsonInventories(@Nullable JSONArray json) {
        if (json == null) {
            return new ArrayList<>();
        }
        // A LinkedHashMap keeps the array order for the roots. A repeated id replaces the earlier
        // item but keeps the earlier position.
        Map<Long, InventoryItem> byId = new LinkedHashMap<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject itemJson = json.optJSONObject(i);
            if (itemJson != null) {
                InventoryItem item = new InventoryItem(itemJson);
                // With duplicate ids the last entry read is the one kept.
                byId.put(item.id, item);
            }
        }
        List<InventoryItem> roots = new ArrayList<>();
        // Children are appended to their parent in array order.
        for (InventoryItem item : byId.values()) {
            // A parent id of 0 or below, or one that is not in the array, makes the item a root
            // here.
            InventoryItem parent = item.parentInventoryId > 0 ? byId.get(item.parentInventoryId) : null;
            // Without the identity check, an item naming itself as parent would become its own
            // child and setLevel would recurse without end.
            if (parent != null && parent != item) {
                parent.subInventory.add(item);
            } else {
                roots.add(item);
            }
        }
        // Levels are set only once all links exist, so a grandchild listed before its parent still
        // gets level 2.
        for (InventoryItem root : roots) {
            root.setLevel(0);
        }
        return roots;
    }

    /**
     * Sets the depth of this item and, recursively, of every item below it: a root gets 0, its
     * children 1, their children 2.
     */
    private void setLevel(int level) {
        this.level = level;
        for (InventoryItem sub : subInventory) {
            sub.setLevel(level + 1);
        }
    }

    @Nullable
    private static String text(@NonNull JSONObject json, @NonNull String key) {
        // isNull is true for an absent key and for JSON null. Other values pass through optString,
        // which gives numbers and booleans as their text.
        return json.isNull(key) ? null : json.optString(key);
    }

    @NonNull
    private static String nonNull(@Nullable String value) {
        return value == null ? "" : value;
    }

    /**
     * For example "12.50" gives 12.50 and the JSON number 3 gives 3 (through its text "3"), while
     * "abc", "" or a missing key give zero.
     */
    @NonNull
    private static BigDecimal decimal(@NonNull JSONObject json, @NonNull String key) {
        String value = text(json, key);
        if (value == null || value.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    // region quantities

    @Override
    public int getCurrentQuantity() {
        return currentQuantity;
    }

    @Override
    public int getOriginalQuantity() {
        return originalQuantity;
    }

    @Override
    public int getRejectedQuantity() {
        return rejectedQuantity;
    }

    @Override
    public int getQuantityBeforeChange() {
        return quantityBeforeChange;
    }

    @Override
    public int getOriginalQuantityBeforeChange() {
        return originalQuantityBeforeChange;
    }

    /** The original quantity less the rejected units. */
    @Override
    public int getTargetQuantity() {
        // With original 5 and rejected 2 the target is 3; with rejected 6 the clamp gives 0
        // instead of -1.
        return Math.max(0, originalQuantity - rejectedQuantity);
    }

    /** The part of the target not applied yet. */
    @Override
    public int getRemainingQuantity() {
        // With target 3 and current 1 the remaining is 2; with current 4 the clamp gives 0.
        return Math.max(0, getTargetQuantity() - currentQuantity);
    }

    @Override
    public boolean hasRemainingQty() {
        return getRemainingQuantity() > 0;
    }

    @Override
    public boolean isFullyApplied() {
        // Also true when the target is 0, for example when every unit was rejected.
        return getRemainingQuantity() == 0;
    }

    @Override
    public boolean isFullyAccepted() {
        // This compares against the original quantity, not the target, and needs an original above
        // 0, so an item of quantity 0 is never fully accepted.
        return originalQuantity > 0 && currentQuantity >= originalQuantity;
    }

    @Override
    public boolean isPartiallyAccepted() {
        // Rejections are not counted: with original 5, current 3 and rejected 2 this is still
        // true.
        return currentQuantity > 0 && currentQuantity < originalQuantity;
    }

    @Override
    public boolean isFullyRejected() {
        // With original 4 this needs at least 4 rejected units; an item of quantity 0 never counts
        // as fully rejected.
        return originalQuantity > 0 && rejectedQuantity >= originalQuantity;
    }

    @Override
    public boolean hasAnyAppliedQty() {
        // True as soon as either count is set, even when both are partial.
        return currentQuantity > 0 || rejectedQuantity > 0;
    }

    /** Rejects every unit of this item and of its sub items. */
    public void rejectAllInventory() {
        // For example, original 4 and current 2 become rejected 4 and current 0. The recursion
        // applies the same change at every depth.
        rejectedQuantity = originalQuantity;
        currentQuantity = 0;
        for (InventoryItem sub : subInventory) {
            sub.rejectAllInventory();
        }
    }

    /**
     * Takes the quantities applied locally on an older copy of this item when this copy has none
     * applied yet, and its assigned scan when this copy has none.
     */
    public void updateFrom(@NonNull InventoryItem old) {
        // Applies only when this copy has no counts, so counts this copy already holds win. For
        // example, 0/0 here and 2/1 on the old copy give 2/1, while 3/0 here stays 3/0. Both
        // counts are copied together so they stay a matching pair.
        if (!hasAnyAppliedQty() && old.hasAnyAppliedQty()) {
            currentQuantity = old.currentQuantity;
            rejectedQuantity = old.rejectedQuantity;
        }
        // Only the assigned string is carried over; the scanned flag is not.
        if (!hasAssignedScan() && old.hasAssignedScan()) {
            assignedScanString = old.assignedScanString;
        }
    }

    // endregion

    // region identity

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getInventoryId() {
        return inventoryId;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    @Override
    public long getWayPointId() {
        return wayPointId;
    }

    @Override
    public boolean belongsToWayPoint() {
        // Ids of 0 or below mean the item is on no waypoint.
        return wayPointId > 0;
    }

    @Override
    public long getParentInventoryId() {
        return parentInventoryId;
    }

    @Override
    public boolean isRoot() {
        // Decided by the parent id alone, so an item whose parent is missing from the parsed array
        // is returned as a root by parseJsonInventories, yet this is false.
        return parentInventoryId <= 0;
    }

    @Override
    public long getActionsConfigurationId() {
        return actionsConfigurationId;
    }

    @Override
    public boolean hasActions() {
        // A configuration id of 0 or below means the item has no actions.
        return actionsConfigurationId > 0;
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @NonNull
    public String getSource() {
        return source;
    }

    // endregion

    // region sub inventory

    @NonNull
    @Override
    public List<InventoryItem> getSubInventory() {
        // Callers cannot add or remove sub items through this view, but the items in it stay
        // mutable.
        return Collections.unmodifiableList(subInventory);
    }

    @Override
    public boolean hasSubInventory() {
        return !subInventory.isEmpty();
    }

    /** This item followed by all its sub items at every depth, parents before children. */
    @NonNull
    @Override
    public List<InventoryItem> flatten() {
        // Depth-first, each parent before its children: root R with children A (which has child
        // A1) and B gives R, A, A1, B.
        List<InventoryItem> result = new ArrayList<>();
        result.add(this);
        for (InventoryItem sub : subInventory) {
            result.addAll(sub.flatten());
        }
        return result;
    }

    @Override
    public boolean allSubInventoriesFullyApplied() {
        for (InventoryItem sub : subInventory) {
            // Checks every depth below this item. An item without sub items gives true; this
            // item's own quantities are not checked.
            if (!sub.isFullyApplied() || !sub.allSubInventoriesFullyApplied()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getSubItemsCount() {
        // Counts direct sub items only.
        return subInventory.size();
    }

    @Override
    public int getRemainingSubItemsCount() {
        // Counts only direct sub items that still have units to apply; deeper levels are not
        // counted.
        int count = 0;
        for (InventoryItem sub : subInventory) {
            if (sub.hasRemainingQty()) {
                count++;
            }
        }
        return count;
    }

    // endregion

    // region scans

    @NonNull
    @Override
    public String getScanString() {
        return scanString;
    }

    @Override
    public boolean isScannable() {
        return scannable;
    }

    @Override
    public boolean wasScanned() {
        return scanned;
    }

    public void setAsScanned() {
        // Sets the flag without an assigned scan string, unlike assignScan.
        scanned = true;
    }

    /** The scan string a scan assigned to this item; the item counts as scanned. */
    public void assignScan(@NonNull String scanString) {
        // Replaces any earlier assigned string.
        assignedScanString = scanString;
        scanned = true;
    }

    /** The driver's count: [current] units applied (accepted), [rejected] units rejected. */
    public void setQuantities(int current, int rejected) {
        // The values are stored as given; the target and remaining quantities clamp at zero when
        // computed.
        currentQuantity = current;
        rejectedQuantity = rejected;
    }

    @Nullable
    @Override
    public String getAssignedScanString() {
        return assignedScanString;
    }

    @Override
    public boolean hasAssignedScan() {
        // An empty string counts as no assigned scan, the same as null.
        return assignedScanString != null && !assignedScanString.isEmpty();
    }

    @Override
    public boolean wasScannedOrHasAssignedScan() {
        return scanned || hasAssignedScan();
    }

    @Nullable
    @Override
    public Integer getCOCType() {
        return cocType;
    }

    public void setCocType(@Nullable Integer cocType) {
        this.cocType = cocType;
    }

    /** Marks the item unloaded; false when it already was. */
    public boolean unload() {
        // cocType is compared only after the null check, so a null type is unboxed nowhere and
        // leads on to markUnloaded.
        if (cocType != null && cocType == COC_TYPE_UNLOADED) {
            return false;
        }
        markUnloaded();
        return true;
    }

    public void markUnloaded() {
        // Sets the type even when it already was unloaded, unlike unload.
        cocType = COC_TYPE_UNLOADED;
    }

    // endregion

    // region questions and flags

    @NonNull
    @Override
    public Set<Long> getDoneQuestionIds() {
        // Read-only view; questions are added only through markQuestionAsDone.
        return Collections.unmodifiableSet(doneQuestionIds);
    }

    @Override
    public boolean isQuestionDone(long questionId) {
        return doneQuestionIds.contains(questionId);
    }

    /** False when the question was already done. */
    public boolean markQuestionAsDone(long questionId) {
        // Set.add returns false when the id is already present, and the set is left unchanged.
        return doneQuestionIds.add(questionId);
    }

    @Override
    public boolean isDropOffInventoryRejectedByPickupItem() {
        return rejectedDropOffByPickupItem;
    }

    /** Marks this drop-off item rejected because its pickup item was rejected. */
    public void markAsRejectedDropOffInventory() {
        rejectedDropOffByPickupItem = true;
    }

    /**
     * Applies the rules of the item's waypoint. Only the approval rule is kept: the item itself
     * does not check edits.
     */
    public void setInventoryBehavior(boolean allowEditing, boolean mustApprove, boolean allowEditingOriginalQuantity) {
        this.mustApprove = mustApprove;
    }

    @Override
    public boolean mustApprove() {
        return mustApprove;
    }

    // endregion

    // region attributes

    @Override
    public String getTitle() {
        // Gives an empty string for a null name, where getName gives null.
        return name == null ? "" : name;
    }

    @Nullable
    @Override
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String getNote() {
        return note;
    }

    @NonNull
    @Override
    public String getExternalId() {
        return externalId;
    }

    @NonNull
    @Override
    public BigDecimal getPrice() {
        return price;
    }

    public boolean hasPrice() {
        // signum ignores scale, so a price of 0.00 counts as no price, whereas
        // BigDecimal.equals(ZERO) would treat it as different.
        return price.signum() != 0;
    }

    @NonNull
    @Override
    public BigDecimal getCost() {
        return cost;
    }

    @NonNull
    @Override
    public BigDecimal getPricingOnRejection() {
        return pricingOnRejection;
    }

    @Nullable
    @Override
    public String getImage() {
        return image;
    }

    @Override
    public boolean hasImage() {
        // Null and empty both mean no image.
        return image != null && !image.isEmpty();
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public float getLength() {
        return length;
    }

    @Override
    public float getWeight() {
        return weight;
    }

    @NonNull
    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public boolean hasGroupUUID() {
        // A missing group_uuid reads as an empty string, so such items report no group.
        return !groupUUID.isEmpty();
    }

    @NonNull
    @Override
    public String getGroupUUID() {
        return groupUUID;
    }

    // endregion

    /**
     * Compares identity, quantities, scan state and done questions. The hash uses the id alone, so
     * it stays the same while the item changes.
     */
    @Override
    public boolean equals(Object o) {
        // Price, cost, note, sku, sizes, level, mustApprove and groupUUID are not compared. Sub
        // items are compared by list equality, which recurses through this method. Equal items
        // always share an id, so they also share a hash.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InventoryItem that = (InventoryItem) o;
        return id == that.id
                && inventoryId == that.inventoryId
                && taskId == that.taskId
                && wayPointId == that.wayPointId
                && parentInventoryId == that.parentInventoryId
                && currentQuantity == that.currentQuantity
                && originalQuantity == that.originalQuantity
                && rejectedQuantity == that.rejectedQuantity
                && pending == that.pending
                && scanned == that.scanned
                && actionsConfigurationId == that.actionsConfigurationId
                && rejectedDropOffByPickupItem == that.rejectedDropOffByPickupItem
                && scanString.equals(that.scanString)
                && Objects.equals(assignedScanString, that.assignedScanString)
                && Objects.equals(cocType, that.cocType)
                && Objects.equals(name, that.name)
                && doneQuestionIds.equals(that.doneQuestionIds)
                && subInventory.equals(that.subInventory);
    }

    @Override
    public int hashCode() {
        // Items with the same id but different counts share a hash and are told apart by equals.
        return Long.hashCode(id);
    }

    @NonNull
    @Override
    public String toString() {
        // Sub items appear only as a count, so a deep tree stays one short line.
        return "InventoryItem{id=" + id + ", inventoryId=" + inventoryId + ", name=" + name
                + ", taskId=" + taskId + ", wayPointId=" + wayPointId
                + ", parentId=" + parentInventoryId + ", qty=" + currentQuantity
                + ", originalQty=" + originalQuantity + ", rejectedQty=" + rejectedQuantity
                + ", pending=" + pending + ", scanned=" + scanned + ", scanString=" + scanString
                + ", assignedScan=" + assignedScanString + ", cocType=" + cocType
                + ", subItems=" + subInventory.size() + '}';
    }
}
