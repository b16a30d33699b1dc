/*
 * Declares the read-only view of a package item: its quantities at several stages, scan and
 * identity values, tree links to parent and sub-items, pricing, physical attributes and
 * answered-question state. Only method signatures are declared, so behavior depends entirely on
 * the implementing class.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * This interface represents package item data
 */
public interface Inventory {

    int getCurrentQuantity();
    int getOriginalQuantity();
    long getId();
    long getInventoryId();
    @NonNull String getScanString();

    boolean isFullyApplied();
    boolean isScannable();
    boolean wasScanned();
    boolean isPending();
    boolean hasSubInventory();
    boolean isPartiallyAccepted();
    boolean allSubInventoriesFullyApplied();

    boolean belongsToWayPoint();

    boolean isFullyRejected();
    /**
     * Annotated non-null, so callers can iterate the children without a null check; an item with
     * no children returns an empty list under this contract.
     */
    @NonNull
    List<? extends Inventory> getSubInventory();
    String getTitle();
    boolean isRoot();
    long getTaskId();
    long getWayPointId();
    long getActionsConfigurationId();
    boolean isFullyAccepted();
    long getParentInventoryId();
    int getRemainingQuantity();
    int getQuantityBeforeChange();
    int getOriginalQuantityBeforeChange();
    @NonNull String getNote();
    @NonNull String getExternalId();
    @Nullable
    String getAssignedScanString();
    boolean hasAssignedScan();

    int getRejectedQuantity();
    int getTargetQuantity();

    @NonNull List<? extends Inventory> flatten();
    @NonNull Set<Long> getDoneQuestionIds();
    boolean isQuestionDone(long questionId);
    boolean hasRemainingQty();
    boolean isDropOffInventoryRejectedByPickupItem();
    /**
     * Money values use BigDecimal, so decimal amounts are kept without binary floating-point
     * rounding.
     */
    @NonNull BigDecimal getPrice();

    @NonNull BigDecimal getCost();

    @Nullable String getImage();

    boolean hasImage();

    int getSubItemsCount();

    int getRemainingSubItemsCount();

    boolean hasActions();

    //package item attributes
    boolean mustApprove();
    int getLevel();
    float getWidth();
    float getHeight();
    float getLength();
    float getWeight();
    @Nullable String getName();
    @NonNull BigDecimal getPricingOnRejection();
    @NonNull String getSku();

    boolean hasAnyAppliedQty();

    /**
     * Boxed Integer, so null can stand for no type as distinct from any ordinary int value.
     */
    @Nullable Integer getCOCType();

    boolean wasScannedOrHasAssignedScan();
    boolean hasGroupUUID();
    @NonNull String getGroupUUID();
}
