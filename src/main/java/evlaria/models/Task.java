/*
 * Declares what the rest of the SDK reads from a task: its ids, status checks, schedule,
 * waypoints, inventory, notes, scans, cancel reasons and payment amounts, on top of what
 * TaskComparable requires. Waypoints come either as a list or through single lookups by id, first,
 * last or current, and those lookups are nullable.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.enums.PaymentMethod;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The public view of a task, implemented by {@link evlaria.models.tasks.Task}. Statuses are the
 * task codes: 0 free, 1 assigned, 2 started, 3 checked in, 4 done, 6 accepted, 7 canceled,
 * 8 rejected.
 */
public interface Task extends TaskComparable {

    long getId();

    @NonNull
    String getExternalId();

    @NonNull
    String getTitle();

    int getStatus();

    long getUserId();

    long getPriority();

    long getRunId();

    long getTagId();

    long getTaskConfigurationId();

    long getLinkedTaskId();

    long getServicePlanId();

    @Nullable
    ServicePlan getServicePlan();

    /**
     * Boxed so that null stays apart from any id; unboxing a null into an int throws
     * NullPointerException, so check it first.
     */
    @Nullable
    Integer getTaskTypeId();

    @NonNull
    String getGroupUUID();

    @NonNull
    String getLastAssignedTime();

    boolean isStarted();

    boolean isCheckedIn();

    boolean isDone();

    boolean isCanceled();

    boolean isAccepted();

    boolean isAssignedAndNotAccepted();

    boolean isAvailable();

    boolean isFree();

    boolean isLate();

    boolean isFuture();

    boolean isAsap();

    boolean isTipEnabled();

    @NonNull
    String getLateReason();

    @NonNull
    String getScheduledAt();

    @NonNull
    Date getPlannedStart();

    long getStartTime();

    @NonNull
    String getExtendedAddress();

    @Nullable
    Customer getCustomer();

    /**
     * Never null by its annotation, whereas the single-waypoint lookups below may return null and
     * need a check.
     */
    @NonNull
    List<? extends Waypoint> getWayPoints();

    @Nullable
    Waypoint getCurrentWayPoint();

    long getCurrentWayPointId();

    /**
     * The number of leading done waypoints, or -1 when there are none.
     */
    int getCurrentWayPointIndex();

    @Nullable
    Waypoint getWayPointById(long wayPointId);

    @Nullable
    Waypoint getFirstWayPoint();

    @Nullable
    Waypoint getLastWayPoint();

    @Nullable
    Integer getPickupDropOffType();

    @NonNull
    List<InventoryItem> getInventory();

    @NonNull
    Collection<NoteData> getNotes();

    @NonNull
    Collection<Scan> getScans();

    @NonNull
    Collection<String> getCancelReasons();

    /**
     * The four amounts are BigDecimal and never null; compare them with compareTo, because equals
     * also compares the scale, so 1.0 and 1.00 differ.
     */
    @NonNull
    BigDecimal getTotalPrice();

    @NonNull
    BigDecimal getLeftToBePaid();

    @NonNull
    BigDecimal getDeliveryPrice();

    @NonNull
    BigDecimal getPaidAmount();

    @NonNull
    PaymentMethod getPaymentMethod();
}
