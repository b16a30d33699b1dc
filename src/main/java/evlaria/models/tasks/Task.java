/*
 * Keeps one task's client-side state: ordered waypoints with a current one, a numeric status,
 * prices, notes, scans, waypoint inventory and links to neighbouring linked tasks. Three
 * constructors build it from separate values, from a server JSON object, or from several waypoints
 * merged into one cluster waypoint, and each ends by stamping the first waypoint's start time.
 * Transitions such as accept, start, checkIn, checkout and cancel mostly route through setStatus,
 * which mirrors the status onto the current waypoint and any cluster area.
 * updateTaskIfItWasChanged merges later server JSON, saving local tip, question and inventory
 * state first and replaying it afterwards.
 */
package evlaria.models.tasks;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import evlaria.content.inventory.InventoryItemMatcher;
import evlaria.driver.model.result.TaskStartResult;
import evlaria.logging.BringgLog;
import evlaria.models.Customer;
import evlaria.models.DoneQuestion;
import evlaria.models.Inventory;
import evlaria.models.InventoryItem;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.ServicePlan;
import evlaria.models.SharedLocation;
import evlaria.models.builder.NoteBuilder;
import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.PaymentMethod;
import evlaria.models.parsers.ScansParser;
import evlaria.models.parsers.SharedLocationsParser;
import evlaria.models.parsers.TaskActionsParser;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task implements evlaria.models.Task, LinkedTask {

    private static final String TAG = "Task";
    /**
     * Fixed at true, so in checkout(long, boolean) a request with checkoutCurrentWayPointIfNeeded
     * set only marks that waypoint done and leaves the current waypoint where it is. Only a false
     * flag moves the current waypoint onto the requested one before checking it out.
     */
    private static final boolean CHECKOUT_FUTURE_ADVANCES_CURRENT = true;

    /**
     * Position handed to getWayPointByPosition by getPickupDropOffType; how positions are counted
     * is decided by WayPointCollection.
     */
    public static final int WAY_POINT_POSITION_FOR_PICKUP_DROP_OFF_TYPE = 2;
    private static final double DEFAULT_PRICING_VALUE = 0D;
    /**
     * Sentinel for "no price given": Integer.MIN_VALUE at scale 2, that is -2147483648.00.
     * BigDecimal.equals compares scale as well as value, so every price is scaled to 2 before it
     * is compared with this; -2147483648 at scale 0 would not match and hasPricing would wrongly
     * report true.
     */
    public static final BigDecimal PRICING_NOT_EXIST =
            new BigDecimal(Integer.MIN_VALUE).setScale(2, RoundingMode.HALF_UP);

    /**
     * JSON keys shared by the JSON constructor and updateTaskIfItWasChanged; the public ones are
     * also read by static helpers such as isGroupLeaderIdEmpty.
     */
    public static final String PARAM_NAME_TASK_TYPE_ID = "task_type_id";
    private static final String PARAM_NAME_LINKED_TASK_ID = "linked_task_id";
    private static final String PARAM_LAST_ASSIGNED_TIME = "last_assigned_time";
    public static final String PARAM_NAME_TAG_ID = "tag_id";
    private static final String PARAM_NAME_RUN_ID = "run_id";

    private static final String PARAM_NAME_GROUP_UUID = "group_uuid";
    public static final String PARAM_NAME_GROUP_LEADER_ID = "group_leader_id";
    public static final String PARAM_NAME_TASK_CONFIGURATION_ID = "task_configuration_id";
    private static final String PARAM_NAME_ACTIONS = "action_data";

    private static final boolean DEFAULT_TIP_ENABLED = false;

    private final long id;
    private final String externalId;
    private final long userId;
    private boolean isNew;
    private long startedTime;
    private long endTime;
    private String title;
    @Nullable
    private Customer customer;
    private WayPointCollection wayPoints;
    /**
     * The waypoint being worked on. It is null when no waypoint is open, after cancel, and
     * whenever setStatus receives 4; most status changes are copied onto it.
     */
    @Nullable
    private Waypoint currentWayPoint;
    /**
     * Recreated from wayPoints by each method that moves the current waypoint, since replacing or
     * adding to the collection leaves an older iterator pointing at stale data.
     */
    private Iterator<Waypoint> wayPointsIterator;
    public long priority;
    private int status;
    /**
     * Set only by the cluster constructor. When present, done state, status, scheduled time,
     * inventory and waypoint lookups defer to it, and isValid expects a negative task id.
     */
    private ClusterArea clusterArea;
    @NonNull
    private BigDecimal totalPrice;
    @NonNull
    private BigDecimal leftToBePaid;
    @NonNull
    private BigDecimal deliveryPrice;
    @NonNull
    private PaymentMethod paymentMethod = PaymentMethod.UNKNOWN;
    private String lateReason;
    private boolean asap;
    private List<SharedLocation> sharedLocations;
    private boolean future;
    private boolean tipEnabled;
    @Nullable
    private Integer taskTypeId;
    private long tagId;
    private long runId;
    private long linkedTaskId;
    /**
     * Ids of every note known anywhere in the task; addNote relies on it to refuse a second note
     * with the same id, even on a different waypoint.
     */
    private final HashSet<Long> noteIds = new HashSet<>();
    /**
     * Insertion-ordered set of scans; addScan may swap an older scan with the same string for a
     * more complete one, and getScans hands out a read-only copy.
     */
    @NonNull
    private final Collection<Scan> scansList = new LinkedHashSet<>();
    private final String groupUUID;
    private long taskConfigurationId;
    /**
     * Object links of the linked-task chain, set from outside through setNextTask, setPrevTask and
     * setHead; getStartTaskResult and toLinkedTasksArray walk these references.
     */
    private LinkedTask nextTask;
    /**
     * Link ids written only by linkTask, with zero meaning no link in that direction. isHead,
     * isLinkedTask and hasNext read these ids, not the object references, so a task is not treated
     * as linked until linkTask has run.
     */
    private long nextTaskId = 0;
    private LinkedTask prevTask;
    private long prevTaskId = 0;
    private LinkedTask headTask;
    private boolean isBroadcast;
    public boolean isPickUp;
    private String lastAssignedTime;
    @NonNull
    private final Collection<TaskActionItem> actions;
    private long servicePlanId;
    private ServicePlan servicePlan;
    private Collection<String> cancelReasons;

    /**
     * Builds a task from individual values with waypoints, scans and inventory passed as lists;
     * shiftId is accepted but not stored. Prices are scaled to 2 places so comparisons with
     * PRICING_NOT_EXIST and between tasks work.
     */
    public Task(long id,
                String externalId,
                String title,
                int status,
                long activeWayPointId,
                long startedTime,
                long endTime,
                long priority,
                List<Waypoint> wayPoints,
                Customer customer,
                List<InventoryItem> inventory,
                @NonNull BigDecimal totalPrice,
                @NonNull BigDecimal leftToBePaid,
                @NonNull BigDecimal deliveryPrice,
                @SuppressWarnings("UnusedParameters") long shiftId,
                List<Scan> scans,
                boolean tipEnabled,
                long userId,
                @Nullable Integer taskTypeId,
                long tagId,
                long runId,
                String groupUUID,
                long taskConfigurationId,
                long linkedTaskId,
                String lastAssignedTime,
                String actionsJson,
                long servicePlanId) {
        this.id = id;
        this.externalId = externalId;
        this.title = title;
        this.startedTime = startedTime;
        this.endTime = endTime;
        this.customer = customer;
        this.priority = priority;
        this.totalPrice = totalPrice.setScale(2, RoundingMode.HALF_UP);
        this.leftToBePaid = leftToBePaid.setScale(2, RoundingMode.HALF_UP);
        this.deliveryPrice = deliveryPrice.setScale(2, RoundingMode.HALF_UP);
        this.userId = userId;
        this.linkedTaskId = linkedTaskId;
        this.lastAssignedTime = lastAssignedTime;

        // Status and customer must be set before updateWayPoints below, which reads status through
        // isAvailable and copies the customer onto a current waypoint that has none.
        this.status = status;
        this.wayPoints = new WayPointCollection(wayPoints);
        // With activeWayPointId 0, updateWayPoints returns at once, so this constructor leaves
        // currentWayPoint null; a null or empty list also leaves it null.
        if (wayPoints != null && !wayPoints.isEmpty()) {
            updateWayPoints(activeWayPointId);
        }

        // Collects note ids already held by the waypoints so later addNote calls detect
        // duplicates.
        if (wayPoints != null) {
            for (Waypoint wayPoint : wayPoints) {
                noteIds.addAll(wayPoint.getNoteIds());
            }
        }
        // Scans are added before inventory so that assignInventory, through matchScansToInventory,
        // can mark items this user has already scanned.
        if (scans != null) {
            for (Scan scan : scans) {
                addScan(scan);
            }
        }

        // Items whose waypoint id matches no waypoint here are dropped by assignInventory without
        // error.
        if (inventory != null) {
            for (InventoryItem item : inventory) {
                assignInventory(item);
            }
        }
        this.tipEnabled = tipEnabled;
        this.taskTypeId = taskTypeId;
        this.linkedTaskId = linkedTaskId;
        this.tagId = tagId;
        this.runId = runId;
        this.groupUUID = groupUUID;
        this.taskConfigurationId = taskConfigurationId;
        this.actions = TaskActionsParser.parseActions(actionsJson);
        // Runs once every inventory item has reached its waypoint; setAndAssignInventories follows
        // the same order after reassigning inventory.
        assignDoneQuestions();
        this.servicePlanId = servicePlanId;

        ensureFirstWayPointStarted();
    }

    /**
     * Builds a task from a server task object. JSON null is detected by comparing optString with
     * the text of JSONObject.NULL, while a missing key gives an empty string, so a missing
     * external_id yields "" rather than the task id fallback.
     */
    public Task(long taskId, @NonNull JSONObject taskJson) {
        this.id = taskId;

        externalId = JSONObject.NULL.toString().equals(taskJson.optString("external_id")) ?
                String.valueOf(taskId) : taskJson.optString("external_id");
        title = JSONObject.NULL.toString().equals(taskJson.optString("title")) ? "" : taskJson.optString("title");

        // A missing status defaults to 1.
        status = taskJson.optInt("status", 1);
        isBroadcast = taskJson.optBoolean("is_broadcast");
        asap = taskJson.optBoolean("asap");

        startedTime = JSONObject.NULL.toString().equals(taskJson.optString("started_time")) ?
                0 : TimeUtil.getTimeFromServerDateString(taskJson.optString("started_time"));
        // A missing or null priority falls back to the task id, so tasks without priorities still
        // order by id.
        priority = taskJson.has("priority") && !JSONObject.NULL.toString().equals(taskJson.optString("priority")) ?
                taskJson.optLong("priority") : taskId;

        // A missing or null total_price becomes PRICING_NOT_EXIST, making hasPricing false;
        // left_to_be_paid and delivery_price default to 0 instead. Example: total_price 12.345
        // passes through BigDecimal.valueOf as 12.345 and HALF_UP gives 12.35.
        this.totalPrice = (taskJson.has("total_price") && !JSONObject.NULL.toString().equals(taskJson.optString("total_price")) ?
                BigDecimal.valueOf(taskJson.optDouble("total_price", DEFAULT_PRICING_VALUE)) : PRICING_NOT_EXIST).setScale(2, RoundingMode.HALF_UP);
        this.leftToBePaid = BigDecimal.valueOf(taskJson.optDouble("left_to_be_paid", DEFAULT_PRICING_VALUE))
                .setScale(2, RoundingMode.HALF_UP);
        this.deliveryPrice = BigDecimal.valueOf(taskJson.optDouble("delivery_price", DEFAULT_PRICING_VALUE))
                .setScale(2, RoundingMode.HALF_UP);
        this.paymentMethod = PaymentMethod.from(taskJson.optInt("payment_method"));
        lateReason = JSONObject.NULL.toString().equals(taskJson.optString("late_reason")) ?
                "" : Utils.capitalize(taskJson.optString("late_reason"));
        // Only a present, non-null tip_driver_enabled can turn tipping on; anything else keeps
        // DEFAULT_TIP_ENABLED.
        this.tipEnabled = taskJson.has("tip_driver_enabled") &&
                !taskJson.optString("tip_driver_enabled").equals(JSONObject.NULL.toString()) ?
                taskJson.optBoolean("tip_driver_enabled", DEFAULT_TIP_ENABLED) : DEFAULT_TIP_ENABLED;
        userId = taskJson.optLong("user_id");
        lastAssignedTime = taskJson.optString(PARAM_LAST_ASSIGNED_TIME);

        JSONObject customerJson = taskJson.optJSONObject("customer");
        if (customerJson != null) {
            customer = Customer.fromJSON(customerJson);
        }

        sharedLocations = SharedLocationsParser.INSTANCE.parse(taskJson.optJSONArray("shared_locations"));

        // Waypoints are parsed with the customer read above, so the customer block must stay
        // first.
        List<Waypoint> wayPoints = Waypoint.parseJsonWayPoints(taskJson.optJSONArray("way_points"), customer, taskId);
        this.wayPoints = new WayPointCollection(wayPoints);
        // Notes are parsed after waypoints because each note attaches to the waypoint named by its
        // waypoint id.
        parseNotes(taskJson.optJSONArray("task_notes"));

        // Scans
        List<Scan> scans = ScansParser.INSTANCE.parse(taskJson.optJSONArray("scans"));
        // Scans come before inventory so assignInventory can mark scanned items on arrival.
        for (Scan scan : scans) {
            addScan(scan);
        }

        assignInventoriesFromJson(taskJson);

        assignDoneQuestions();

        // Starts at the first waypoint; the loop below advances to active_way_point_id, giving
        // each skipped waypoint status 4. If the id is not found, every waypoint is marked and
        // currentWayPoint ends null.
        wayPointsIterator = this.wayPoints.iterator();
        if (wayPointsIterator.hasNext()) {
            currentWayPoint = wayPointsIterator.next();
        }

        long activeWayPointId = taskJson.optLong("active_way_point_id");
        if (activeWayPointId != 0) {
            while (currentWayPoint != null && currentWayPoint.getId() != activeWayPointId) {
                currentWayPoint.setStatus(4);
                currentWayPoint = wayPointsIterator.hasNext() ? wayPointsIterator.next() : null;
            }
        }
        // A current waypoint that is already done, or any waypoint on a canceled task, is dropped.
        // If the remote status was not 4 this mismatch is logged as non-fatal and, unless the task
        // is canceled, the status is forced to 4; otherwise the open waypoint takes the task
        // status.
        if (currentWayPoint != null) {
            long currentWaypointId = currentWayPoint.getId();
            if (currentWayPoint.isDone() || isCanceled()) {
                currentWayPoint = null;
                if (status != 4) {
                    BringgLog.nonFatal("task creation",
                            "task status: " + status + ", current way_point is done; id: " + id + ", currentWaypointId=" + currentWaypointId, new IllegalStateException("invalid task status from remote"));
                    if (!isCanceled()) {
                        status = 4;
                    }
                }
            } else {
                currentWayPoint.setStatus(status);
            }
        }

        // Only a value stored as Integer is kept; a string or other type yields null, and a
        // missing key leaves the field null.
        if (taskJson.has(PARAM_NAME_TASK_TYPE_ID)) {
            Object taskTypeData = taskJson.opt(PARAM_NAME_TASK_TYPE_ID);
            taskTypeId = (taskTypeData instanceof Integer ? (Integer) taskTypeData : null);
        }
        tagId = taskJson.optLong(PARAM_NAME_TAG_ID);
        runId = taskJson.optLong(PARAM_NAME_RUN_ID);
        linkedTaskId = taskJson.optLong(PARAM_NAME_LINKED_TASK_ID, 0);
        groupUUID = JSONObject.NULL.toString().equals(taskJson.optString(PARAM_NAME_GROUP_UUID)) ?
                "" : taskJson.optString(PARAM_NAME_GROUP_UUID);
        taskConfigurationId = taskJson.optLong(PARAM_NAME_TASK_CONFIGURATION_ID);
        actions = TaskActionsParser.parseActions(taskJson.optJSONArray(PARAM_NAME_ACTIONS));
        servicePlanId = taskJson.optLong("service_plan_id");

        ensureFirstWayPointStarted();
    }

    /**
     * Builds a cluster task from several waypoints. The caller's list is sorted in place by
     * scheduled time, and one new waypoint copied from the earliest becomes the only and current
     * waypoint. Status starts at 6, the value accept sets, and prices are set to the no-pricing
     * sentinel.
     */
    public Task(long taskId, List<Waypoint> wayPoints, long userId, boolean isPickUp,
                long runId, long priority, @NonNull ClusterArea cluster) {
        this.clusterArea = cluster;
        this.id = taskId;
        this.externalId = "";
        this.priority = priority;
        this.userId = userId;
        this.runId = runId;
        this.isPickUp = isPickUp;
        this.title = "";
        this.groupUUID = "";
        this.status = 6;
        Collections.sort(wayPoints,
                (waypoint1, waypoint2) -> TaskComparator.compareDateStrings(
                        waypoint1.getScheduledAt(),
                        waypoint2.getScheduledAt()
                ));
        Waypoint startWayPoint = wayPoints.get(0);
        // ClusterArea.CLUSTER_WAYPOINT_CURRENT_INDEX is a shared static counter; the postfix
        // decrement gives this waypoint the current value and moves the counter on, so successive
        // cluster tasks get different waypoint ids.
        currentWayPoint = new Waypoint(ClusterArea.CLUSTER_WAYPOINT_CURRENT_INDEX--, taskId, Waypoint.Status.not_started, startWayPoint);
        this.wayPoints = new WayPointCollection(Collections.singletonList(currentWayPoint));
        setCustomer(currentWayPoint.getCustomer());

        // Every original waypoint's inventory is copied onto the synthetic waypoint, and
        // assignInventory also files each item under its own waypoint, found through the cluster
        // area when it is not among this task's waypoints.
        for (Waypoint wayPoint : wayPoints) {
            wayPoint.restoreInventoryQuestions();
            for (InventoryItem item : wayPoint.getInventories()) {
                currentWayPoint.addInventory(item);
                assignInventory(item);
            }
        }

        // Keeps the smallest non-empty scheduled string by plain string comparison, which follows
        // time order only when all values share one fixed-width date format. An empty starting
        // value is never replaced.
        String scheduledAt = startWayPoint.getScheduledAt();
        for (Waypoint wayPoint : wayPoints) {
            if (!TextUtils.isEmpty(scheduledAt) && !TextUtils.isEmpty(wayPoint.getScheduledAt())) {
                if (scheduledAt.compareTo(wayPoint.getScheduledAt()) > 0) {
                    scheduledAt = wayPoint.getScheduledAt();
                }
            }
        }
        currentWayPoint.setScheduledAt(scheduledAt);
        // The task start time follows the cluster's start time rather than any waypoint's.
        syncStartedTimeWithCluster(cluster);

        this.actions = Collections.emptySet();
        // All three prices share the one sentinel instance, so hasPricing is false for cluster
        // tasks.
        this.totalPrice = this.deliveryPrice = this.leftToBePaid = PRICING_NOT_EXIST;
        ensureFirstWayPointStarted();
    }

    /**
     * Folds a long id into int range with the remainder by Integer.MAX_VALUE. Example: 2147483648
     * % 2147483647 = 1, so that id maps to 1; negative ids keep their sign, e.g. -5 stays -5.
     * Different ids can therefore share one int.
     */
    public static int formatIdAsInteger(long id) {
        return (int) (id % Integer.MAX_VALUE);
    }

    /**
     * Treats a missing key (empty optString), a JSON null and an empty string alike as empty.
     */
    public static boolean isGroupLeaderIdEmpty(@NonNull JSONObject task) {
        String groupLeaderId = task.optString(PARAM_NAME_GROUP_LEADER_ID);
        return JSONObject.NULL.toString().equals(groupLeaderId) || groupLeaderId.isEmpty();
    }

    public final void assignInventoriesFromJson(@NonNull JSONObject taskJson) {
        List<InventoryItem> inventoryItems = InventoryItem.parseJsonInventories(taskJson.optJSONArray("task_inventories"));
        for (InventoryItem item : inventoryItems) {
            assignInventory(item);
        }
    }

    public final void syncStartedTimeWithCluster(@Nullable ClusterArea cluster) {
        if (cluster != null) {
            startedTime = cluster.getStartedTime();
        }
    }

    /**
     * Statuses 6, 2 and 3, the values written by accept, start and checkIn, all count as accepted.
     */
    public final boolean isAcceptedStatus(int status) {
        return status == 6 ||
                status == 2 ||
                status == 3;
    }

    /**
     * Started is judged by the current waypoint, so with no current waypoint nothing happens; an
     * existing non-zero start time on the first waypoint is never overwritten.
     */
    public final void ensureFirstWayPointStarted() {
        if (isStarted()) {
            Waypoint fist = getFirstWayPoint();
            if (fist != null && fist.getStartedTime() == 0) {
                fist.setStartedTime(getStartTime());
            }
        }
    }

    public void assignDoneQuestions() {
        for (Waypoint wayPoint : wayPoints) {
            wayPoint.restoreInventoryQuestions();
        }
    }

    /**
     * Each note's id enters noteIds even when its waypoint is not in this task, so a later addNote
     * with that id is refused.
     */
    public void parseNotes(@Nullable JSONArray notesJson) {
        if (notesJson != null && notesJson.length() > 0) {
            for (NoteData noteData : NoteBuilder.generateNotes(notesJson, userId)) {
                noteIds.add(noteData.getId());
                final Waypoint wayPoint = wayPoints.getWayPointById(noteData.getWaypointId());
                if (wayPoint != null) {
                    wayPoint.addNote(noteData);
                }
            }
        }
    }

    /**
     * Example: waypoints [done, done, open] give true; [done, open, open] and [done, done, done]
     * give false. A single open waypoint gives true, since the loop checks nothing and only the
     * last is tested.
     */
    public boolean areAllWayPointsExceptTheLastDone() {
        List<Waypoint> waypoints = getWayPoints();
        if (waypoints.size() < 1) {
            return false;
        }
        for (int i = 0; i < waypoints.size() - 1; i++) {
            Waypoint waypoint = waypoints.get(i);
            if (waypoint == null || !waypoint.isDone()) {
                return false;
            }
        }
        return !waypoints.get(waypoints.size() - 1).isDone();
    }

    /**
     * A task without waypoints is invalid; ordinary tasks need a positive id and cluster tasks a
     * negative one.
     */
    public boolean isValid() {
        if (wayPoints == null || wayPoints.isEmpty()) {
            return false;
        }

        if (clusterArea == null) {
            return id > 0;
        } else {
            return id < 0;
        }
    }

    /**
     * Both started and checked-in states come from the current waypoint alone, so a task with no
     * current waypoint reports neither, whatever its status field holds.
     */
    @Override
    public boolean isStarted() {
        return (currentWayPoint != null && currentWayPoint.isStarted());
    }

    @Override
    public boolean isCheckedIn() {
        return (currentWayPoint != null && currentWayPoint.isCheckedIn());
    }

    /**
     * For a cluster task the cluster area alone decides; otherwise only status 4 counts as done.
     */
    @Override
    public boolean isDone() {
        if (clusterArea != null) {
            return clusterArea.isDone();
        }

        return (status == 4);
    }

    @Override
    public boolean isCanceled() {
        return status == 7;
    }

    public boolean isRejected() {
        return (status == 8);
    }

    @Override
    public boolean isAccepted() {
        return isAcceptedStatus(status);
    }

    /**
     * Assigned means still open (not done, canceled or rejected) and not free, that is status not
     * 0.
     */
    public boolean isAssigned() {
        return isAvailable() && !isFree();
    }

    @Override
    public boolean isAssignedAndNotAccepted() {
        return isAssigned() && !isAccepted();
    }

    @Override
    public boolean isAvailable() {
        return !isDone() && !isCanceled() && !isRejected();
    }

    @Override
    public boolean isFree() {
        return status == 0;
    }

    /**
     * With no current waypoint, isLate, isLateForETA and wasDue all report true, so a task with no
     * open waypoint is always treated as late.
     */
    @Override
    public boolean isLate() {
        if (getCurrentWayPoint() == null) {
            return true;
        }

        return getCurrentWayPoint().isLateToStartForScheduledAt();
    }

    public boolean isLateForETA() {
        if (getCurrentWayPoint() == null) {
            return true;
        }

        return getCurrentWayPoint().isLateToStartForETA();
    }

    public boolean wasDue() {
        if (getCurrentWayPoint() == null) {
            return true;
        }

        return getCurrentWayPoint().wasDue();
    }

    /**
     * Cluster tasks always use their single waypoint's time; others prefer the current waypoint,
     * then the first waypoint, then an empty string.
     */
    @NonNull
    @Override
    public String getScheduledAt() {
        if (clusterArea != null) {
            return wayPoints.getFirst().getScheduledAt();
        }

        if (currentWayPoint != null) {
            return currentWayPoint.getScheduledAt();
        }

        if (wayPoints.size() > 0) {
            return wayPoints.getFirst().getScheduledAt();
        }

        return "";
    }

    /**
     * Takes the first available of the current waypoint's ETA, scheduled time and time-window
     * start, parses it and subtracts the time-zone difference; 0 when there is no current waypoint
     * or none of these is set.
     */
    public long getTimeWillBeLateIfNotStarted() {
        if (getCurrentWayPoint() == null) {
            return 0;
        }
        long lateTime;
        Waypoint currentWP = getCurrentWayPoint();

        if (currentWP.hasETA()) {
            lateTime = TimeUtil.getTimeFromServerDateString(currentWP.getETA()) - TimeUtil.getTimeZoneDifferenceInMillis();
        } else if (currentWP.hasScheduledAt()) {
            lateTime = TimeUtil.getTimeFromServerDateString(currentWP.getScheduledAt()) - TimeUtil.getTimeZoneDifferenceInMillis();
        } else if (currentWP.hasTimeWindow()) {
            lateTime = TimeUtil.getTimeFromServerDateString(currentWP.getNoEarlierThan()) - TimeUtil.getTimeZoneDifferenceInMillis();
        } else {
            lateTime = 0;
        }

        return lateTime;
    }

    public String getStartOfTimeWindow() {
        if (getCurrentWayPoint() == null) {
            return "";
        }

        return getCurrentWayPoint().getNoEarlierThan();
    }

    public void setFuture(boolean isFuture) {
        this.future = isFuture;
    }

    @Override
    public boolean isFuture() {
        return future;
    }


    public boolean isNew() {
        return isNew;
    }

    @NonNull
    @Override
    public String getLateReason() {
        return (lateReason != null ? lateReason : "");
    }

    /**
     * Created lazily so callers never receive null; the list grows as callers add to it.
     */
    @NonNull
    public List<SharedLocation> getSharedLocations() {
        if (sharedLocations == null) {
            sharedLocations = new ArrayList<>(1);
        }
        return sharedLocations;
    }

    /**
     * Each setter scales to 2 places, so values like 10 and 10.00 end up equal.
     */
    public void setNewPrice(@NonNull BigDecimal totalPrice, @NonNull BigDecimal deliveryPrice, @NonNull BigDecimal leftToBePaid) {
        setTotalPrice(totalPrice);
        setDeliveryPrice(deliveryPrice);
        setLeftToBePaid(leftToBePaid);
    }

    @Override
    public boolean isTipEnabled() {
        return tipEnabled;
    }

    @Override
    public boolean isAsap() {
        return asap;
    }

    @Override
    public long getRunId() {
        return runId;
    }

    public boolean hasGroupUUID() {
        return !TextUtils.isEmpty(groupUUID);
    }

    @NonNull
    @Override
    public String getGroupUUID() {
        return groupUUID;
    }

    @Override
    public long getTaskConfigurationId() {
        return taskConfigurationId;
    }

    @NonNull
    public Collection<TaskActionItem> getActions() {
        return actions;
    }

    /**
     * Copies the status onto the current waypoint and the cluster area before clearing the current
     * waypoint for status 4, so the finished waypoint still receives the final status.
     */
    public void setStatus(int status) {
        this.status = status;

        if (currentWayPoint != null) {
            currentWayPoint.setStatus(status);
        }

        if (clusterArea != null) {
            clusterArea.setStatus(status);
        }

        // Status 4 always leaves the task with no current waypoint; checkout and
        // getCurrentWayPointId rely on that.
        if (status == 4) {
            currentWayPoint = null;
        }
    }

    /**
     * Only an open task that is not yet accepted can be accepted, so repeating the call returns
     * false without changing anything.
     */
    public boolean accept() {
        if (isAccepted() || !isAvailable()) {
            return false;
        }

        setStatus(6);
        return true;
    }

    /**
     * Unlike setStatus, canceling clears the current waypoint for any prior status.
     */
    public void cancel() {
        setStatus(7);
        currentWayPoint = null;
    }

    public boolean reject() {
        if (isAccepted() || !isAvailable()) {
            return false;
        }

        setStatus(8);
        return true;
    }

    /**
     * Applies the start only when getStartTaskResult reports success; every error result leaves
     * the task untouched.
     */
    @NonNull
    public TaskStartResult start() {
        TaskStartResult result = getStartTaskResult();

        if (!(result instanceof TaskStartResult.Success)) {
            return result;
        }

        setStatus(2);
        // Task and waypoint start times are both wall-clock milliseconds since the epoch.
        startedTime = Calendar.getInstance().getTimeInMillis();
        if (currentWayPoint != null) {
            currentWayPoint.setStartedTime(System.currentTimeMillis());
        }
        return result;
    }

    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    /**
     * Checks run in a fixed order and the first failure wins: not accepted (ignored for done and
     * cluster tasks), future, an unfinished earlier linked task, done, started, checked in (status
     * 3), then canceled (status 7); the last two return the ALREADY_STARTED code.
     */
    @NonNull
    public TaskStartResult getStartTaskResult() {
        if (!isDone() && !isCluster() && !isAccepted()) {
            BringgLog.error(TAG, "start task error - can't start un-accepted task, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ACCEPTED);
        }

        if (isFuture()) {
            BringgLog.error(TAG, "start task error - can't start future tasks, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.TASK_IS_FUTURE);
        }

        Task linkedAndNotCompleted = null;
        // Walks the chain from the head through next links up to this task and reports the first
        // one not done. The casts assume every task in the chain is this class; a break in the
        // chain is logged and ends the walk without blocking the start.
        if (isLinkedTask() && !isHead()) {
            Task linkedTask = (Task) getHead();
            while (linkedTask != this) {
                if (linkedTask == null) {
                    BringgLog.error("isLinkedTaskAndPreviousNotCompleted", "link is null");
                    break;
                }
                if (!linkedTask.isDone()) {
                    linkedAndNotCompleted = linkedTask;
                    break;
                }
                linkedTask = (Task) linkedTask.getNextTask();
            }
        }

        if (linkedAndNotCompleted != null) {
            BringgLog.error(TAG, "start task error - task is linked task and previous task not completed, task=" + toString());
            return new TaskStartResult.TaskNotCompleted(linkedAndNotCompleted.getId());
        }

        if (isDone()) {
            BringgLog.error(TAG, "start task error - task is done, task=" + toString());

            return new TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_DONE);
        }

        if (status == 2 || isStarted()) {
            BringgLog.error(TAG, "start task error - task already started, startedTime=" + new Date(startedTime) + ", task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_STARTED);
        }

        if (status == 3) {
            BringgLog.error(TAG, "start task error - task already checked-in, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_STARTED);
        }

        if (status == 7) {
            BringgLog.error(TAG, "start task error - task was canceled, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_STARTED);
        }

        return new TaskStartResult.Success(this);
    }

    /**
     * Requires a started current waypoint; setStatus(3) then updates it and any cluster area.
     */
    public boolean checkIn() {
        if (!isStarted()) {
            return false;
        }

        setStatus(3);

        return true;
    }

    /**
     * Requires an accepted task and writes status directly instead of through setStatus, so only
     * the named waypoint gets status 3 and a check-in time; the current waypoint is not touched.
     * An unknown waypoint id still changes the task status and returns true.
     */
    public boolean checkIn(long wayPointId) {
        if (!isAccepted()) {
            return false;
        }

        status = 3;
        if (clusterArea != null) {
            clusterArea.setStatus(3);
        }

        Waypoint waypoint = getWayPointById(wayPointId);
        if (waypoint != null) {
            waypoint.setStatus(3);
            waypoint.setCheckinTime(System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Ends the current waypoint and moves to the next open one. Example with A done, B current and
     * C open: B gets status 4, the scan from the start finds C, C gets a start time and status 2,
     * and the task status becomes 2. Canceled tasks return null unchanged.
     */
    @Nullable
    public Waypoint checkout() {
        if (isCanceled()) {
            return null;
        }
        // Without a current waypoint, the first open waypoint is checked out instead; if every
        // waypoint is done the task becomes done.
        if (currentWayPoint == null) {
            for (Waypoint waypoint : wayPoints) {
                if (!waypoint.isDone()) {
                    currentWayPoint = waypoint;
                    break;
                }
            }
        }
        if (currentWayPoint == null) {
            status = 4;
            return null;
        }

        currentWayPoint.setCheckoutTime(System.currentTimeMillis());
        currentWayPoint.setStatus(4);

        if (clusterArea != null) {
            clusterArea.setStatus(4);
        }

        long currentlyEndedWaypointId = currentWayPoint.getId();
        // Rescans from the start rather than continuing, so an open waypoint earlier than the one
        // just ended is picked up. If the scan finds nothing open, currentWayPoint is left on the
        // last waypoint.
        wayPointsIterator = wayPoints.iterator();
        while (wayPointsIterator.hasNext()) {
            currentWayPoint = wayPointsIterator.next();
            if (!currentWayPoint.isDone()) {
                break;
            }
        }

        // When the scan ran out on the waypoint just ended, a second scan looks for any open
        // waypoint and falls back to null.
        if (currentWayPoint.getId() == currentlyEndedWaypointId) {
            currentWayPoint = null;
            for (Waypoint waypoint : wayPoints) {
                if (!waypoint.isDone()) {
                    currentWayPoint = waypoint;
                    break;
                }
            }
        }

        // The task status follows the new current waypoint, and the final setStatus copies it back
        // and to the cluster; status 4 also clears the current waypoint.
        if (currentWayPoint == null) {
            status = 4;
        } else {
            if (!currentWayPoint.isStarted() && !currentWayPoint.isDone()) {
                currentWayPoint.setStartedTime(System.currentTimeMillis());
                currentWayPoint.setStatus(2);
            }

            status = currentWayPoint.getStatus();
        }
        setStatus(status);

        return currentWayPoint;
    }

    /**
     * Checking out the current waypoint, or any waypoint when the flag is false, goes through
     * checkout(). With the flag true, another open waypoint is only marked done with a checkout
     * time, leaving the current waypoint and task status unchanged. Done or unknown waypoints
     * change nothing; the current waypoint is returned.
     */
    public Waypoint checkout(long way_point_id, boolean checkoutCurrentWayPointIfNeeded) {
        if (currentWayPoint != null && way_point_id == currentWayPoint.getId()) {
            return checkout();
        }

        Waypoint waypoint = getWayPointById(way_point_id);
        if (waypoint != null && !waypoint.isDone()) {
            if (!checkoutCurrentWayPointIfNeeded || !CHECKOUT_FUTURE_ADVANCES_CURRENT) {
                currentWayPoint = waypoint;
                return checkout();
            } else {
                waypoint.setCheckoutTime(System.currentTimeMillis());
                waypoint.setStatus(4);
                return currentWayPoint;
            }
        }
        return currentWayPoint;
    }

    @NonNull
    @Override
    public List<Waypoint> getWayPoints() {
        return wayPoints != null ? wayPoints.getWayPoints() : Collections.emptyList();
    }

    @Nullable
    @Override
    public Waypoint getCurrentWayPoint() {
        return currentWayPoint;
    }

    @Override
    public long getCurrentWayPointId() {
        return currentWayPoint == null ? 0 : currentWayPoint.getId();
    }

    /**
     * Resets the iterator after adding; when there is no current waypoint the first one becomes
     * current, otherwise the iterator is moved to just past the current waypoint.
     */
    public void addWayPoint(@NonNull Waypoint waypoint) {
        if (wayPoints == null) {
            wayPoints = new WayPointCollection(Collections.singletonList(waypoint));
        } else {
            wayPoints.add(waypoint);
        }

        wayPointsIterator = wayPoints.iterator();
        if (currentWayPoint == null && wayPointsIterator.hasNext()) {
            currentWayPoint = wayPointsIterator.next();
        } else {
            while (wayPointsIterator.hasNext()) {
                Waypoint curr = wayPointsIterator.next();
                if (curr.getId() == currentWayPoint.getId()) {
                    break;
                }
            }
        }

        ensureFirstWayPointStarted();
    }

    @Nullable
    public List<InventoryItem> getInventoriesByWaypointId(long wayPointId) {
        Waypoint wayPoint = getWayPointById(wayPointId);
        if (wayPoint == null) {
            return null;
        } else {
            return wayPoint.getFlattenedInventoryList();
        }
    }

    /**
     * Works on a new list, so dropping items whose original quantity is 0 does not touch the
     * waypoint's inventory. Cluster tasks take their items from getClusterTaskInventoryItems.
     */
    @NonNull
    public List<InventoryItem> getValidInventoriesByWayPointId(long wayPointId) { // valid means that quantity isn't 0
        List<InventoryItem> validList = new ArrayList<>();
        if (isCluster()) {
            validList.addAll(getClusterTaskInventoryItems(wayPointId));
        } else {
            Waypoint wayPoint = getWayPointById(wayPointId);
            if (wayPoint != null) {
                validList.addAll(wayPoint.getInventories());
            }
        }

        Iterator<InventoryItem> iterator = validList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getOriginalQuantity() == 0) {
                iterator.remove();
            }
        }
        return validList;
    }

    /**
     * True as soon as one counted item is neither scanned nor a drop-off item rejected through its
     * pickup item; an empty or unknown waypoint gives false.
     */
    public boolean hasRemainingInventoriesToScan(long wayPointId) {
        for (InventoryItem item : getValidInventoriesByWayPointId(wayPointId)) {
            if (item.isDropOffInventoryRejectedByPickupItem() || item.wasScanned()) {
                continue;
            }

            return true;
        }
        return false;
    }

    /**
     * Searches the task's own waypoints first, then the cluster area, so cluster-member waypoints
     * resolve here too.
     */
    @Nullable
    @Override
    public Waypoint getWayPointById(long wayPointId) {
        if (wayPoints != null) {
            for (Waypoint curr : wayPoints) {
                if (curr.getId() == wayPointId) {
                    return curr;
                }
            }
        }

        if (clusterArea != null) {
            return clusterArea.getWayPointById(wayPointId);
        }

        return null;
    }

    @Nullable
    public Waypoint getWayPointByPosition(int position) {
        return wayPoints != null ? wayPoints.getWayPointByPosition(position) : null;
    }

    /**
     * Counts leading done waypoints. Example: [done, done, open, done] gives 2; all done gives the
     * size, which is one past the last index; no waypoints gives -1.
     */
    @Override
    public int getCurrentWayPointIndex() {
        if (wayPoints == null || wayPoints.isEmpty()) {
            return -1;
        }

        int index = 0;
        for (Waypoint waypoint : wayPoints) {
            if (!waypoint.isDone()) {
                break;
            }

            index++;
        }

        return index;
    }

    /**
     * Sets status 2 only; unlike start() and checkout() it records no start time.
     */
    public void startWayPoint(long wayPointId) {
        Waypoint waypoint = wayPoints.getWayPointById(wayPointId);
        if (waypoint != null && !waypoint.isStarted() && !waypoint.isDone()) {
            waypoint.setStatus(2);
        }
    }

    /**
     * Returns the position among this task's own waypoints, or -1; cluster-area waypoints are not
     * searched.
     */
    public int getIndexOfWayPoint(long wayPointId) {
        int index = 0;
        for (Waypoint waypoint : wayPoints) {
            if (waypoint.getId() == wayPointId) {
                return index;
            }

            index++;
        }
        return -1;
    }

    /**
     * Replaces all waypoints and recomputes the current one from activeWayPointId, falling back to
     * the first open waypoint. With none open the task moves to status 4 through
     * updateStateToStatus; otherwise the new current waypoint takes the task status. A null or
     * empty list changes nothing.
     */
    public void updateWayPoints(@Nullable List<Waypoint> wayPoints, long activeWayPointId) {
        if (wayPoints != null && !wayPoints.isEmpty()) {
            this.wayPoints = new WayPointCollection(wayPoints);
            BringgLog.info(TAG, "task updated waypoints, currentWpBefore=" + currentWayPoint);
            currentWayPoint = null;
            updateWayPoints(activeWayPointId);
            if (currentWayPoint == null) {
                BringgLog.error(TAG, "no active waypoint after waypoints update, activeWayPointId=" + activeWayPointId);
                currentWayPoint = null;
                for (Waypoint waypoint : this.wayPoints) {
                    if (!waypoint.isDone()) {
                        currentWayPoint = waypoint;
                        break;
                    }
                }
            }

            if (currentWayPoint == null) {
                BringgLog.error(TAG, "no active waypoint after waypoints update, changing task status to done");
                updateStateToStatus(4);
            } else {
                currentWayPoint.setStatus(status);
            }

            BringgLog.info(TAG, "task updated waypoints, currentWpAfter=" + currentWayPoint);
        }
    }

    /**
     * Marks every waypoint before the active one with status 4 and returns the ids of those that
     * were still open. Example: waypoints 11 (done), 12 (open), 13, active 13: returns [12] and 13
     * becomes current. An id not in the list marks all of them and leaves currentWayPoint null.
     */
    public List<Long> updateWayPoints(long activeWayPointId) {
        BringgLog.info(TAG, "task updated waypoints, currentWpBefore update=" + currentWayPoint + ", activeWayPointId=" + activeWayPointId);
        // Callers receive null, not an empty list, when no active id is given, and the current
        // waypoint is left as it was.
        if (activeWayPointId == 0) {
            return null;
        }
        List<Long> incompleteAfc = new ArrayList<>();

        wayPointsIterator = wayPoints.iterator();

        currentWayPoint = wayPointsIterator.hasNext() ? wayPointsIterator.next() : null;
        while (currentWayPoint != null && currentWayPoint.getId() != activeWayPointId) {
            if (!currentWayPoint.isDone()) {
                incompleteAfc.add(currentWayPoint.getId());
            }
            currentWayPoint.setStatus(4);
            currentWayPoint = wayPointsIterator.hasNext() ? wayPointsIterator.next() : null;
        }
        if (currentWayPoint != null) {
            // A done active waypoint, or one on a canceled task, is dropped. On an open task it
            // takes the task status only if not yet started, keeping a started waypoint's own
            // state, and inherits the task customer when it has none. On a done or rejected task
            // it takes the status and is dropped if that makes it done.
            if (currentWayPoint.isDone() || isCanceled()) {
                currentWayPoint = null;
            } else if (isAvailable()) {
                if (!currentWayPoint.isStarted()) {
                    currentWayPoint.setStatus(status);
                }

                if (currentWayPoint.getCustomer() == null) {
                    currentWayPoint.setCustomer(customer);
                }
            } else {
                currentWayPoint.setStatus(status);
                if (currentWayPoint.isDone()) {
                    currentWayPoint = null;
                }
            }
        }

        ensureFirstWayPointStarted();
        BringgLog.info(TAG, "task updated waypoints, currentWpEnd=" + currentWayPoint + ", activeWayPointId=" + activeWayPointId);

        return incompleteAfc;
    }

    @Override
    public long getId() {
        return id;
    }

    public int getIdAsInteger() {
        return formatIdAsInteger(id);
    }

    @NonNull
    @Override
    public String getExternalId() {
        return externalId;
    }

    /**
     * Prefers the current waypoint's address, then the first waypoint's, then an empty string.
     */
    @NonNull
    @Override
    public String getExtendedAddress() {
        if (currentWayPoint != null) {
            return currentWayPoint.getExtendedAddress();
        }
        if (wayPoints.size() > 0) {
            return wayPoints.getFirst().getExtendedAddress();
        }
        return "";
    }

    @Nullable
    @Override
    public ServicePlan getServicePlan() {
        return servicePlan;
    }

    public boolean isFirst(long wayPointId) {
        Waypoint wayPoint = wayPoints.getFirst();
        return wayPoint != null && wayPoint.getId() == wayPointId;
    }

    public boolean isLast(long wayPointId) {
        Waypoint wayPoint = getLastWayPoint();
        return wayPoint != null && wayPoint.getId() == wayPointId;
    }

    /**
     * For task type ids 2, 4 and 5 the last waypoint is the customer one; other types, or no type,
     * have none.
     */
    public boolean isCustomerWayPoint(long wayPointId) {
        if (taskTypeId == null) {
            return false;
        }

        switch (taskTypeId) {
            case 2:
            case 4:
            case 5:
                return isLast(wayPointId);
            default:
                return false;
        }
    }

    /**
     * Types 2, 4 and 5 treat the first waypoint as the warehouse when there are at least two; type
     * 3 treats a single waypoint as the warehouse.
     */
    public boolean isWarehouseWayPoint(long wayPointId) {
        if (taskTypeId == null) {
            return false;
        }

        switch (taskTypeId) {
            case 2:
            case 4:
            case 5:
                return wayPoints.size() > 1 && isFirst(wayPointId);
            case 3:
                return wayPoints.size() == 1 && isLast(wayPointId);
            default:
                return false;
        }
    }

    /**
     * While a cluster task is open its status is computed by the cluster area; once done, canceled
     * or rejected the stored field is returned.
     */
    @Override
    public int getStatus() {
        if (isAvailable() && clusterArea != null) {
            return clusterArea.computeClusterStatus();
        } else {
            return status;
        }
    }

    @Nullable
    @Override
    public Customer getCustomer() {
        return customer;
    }

    /**
     * Builds a new list each call from the waypoints' notes in waypoint order; changing it does
     * not affect the task.
     */
    @NonNull
    @Override
    public Collection<NoteData> getNotes() {
        Collection<NoteData> notes = new LinkedList<>();
        for (Waypoint waypoint : wayPoints) {
            notes.addAll(waypoint.getNotes());
        }
        return notes;
    }

    public void setCustomer(@Nullable Customer customer) {
        this.customer = customer;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    @Override
    public long getStartTime() {
        return startedTime;
    }

    /**
     * When no end time was stored and the task is done, the last waypoint's checkout time is taken
     * and kept for later calls.
     */
    public long getEndTime() {
        if (endTime == 0 && isDone()) {
            Waypoint last = wayPoints.getLast();
            if (last != null && last.getCheckoutTime() != 0) {
                endTime = last.getCheckoutTime();
            }
        }

        return endTime;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getPriority() {
        return priority;
    }

    public void setTotalPrice(@NonNull BigDecimal totalPrice) {
        this.totalPrice = totalPrice.setScale(2, RoundingMode.HALF_UP);
    }

    @NonNull
    @Override
    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setLeftToBePaid(@NonNull BigDecimal leftToBePaid) {
        this.leftToBePaid = leftToBePaid.setScale(2, RoundingMode.HALF_UP);
    }

    @NonNull
    @Override
    public BigDecimal getLeftToBePaid() {
        return leftToBePaid;
    }

    public void setDeliveryPrice(@NonNull BigDecimal deliveryPrice) {
        this.deliveryPrice = deliveryPrice.setScale(2, RoundingMode.HALF_UP);
    }

    @NonNull
    @Override
    public BigDecimal getDeliveryPrice() {
        return deliveryPrice;
    }

    /**
     * Example: total 25.00 with 10.00 left gives 15.00 paid; without pricing the result is 0.
     */
    @NonNull
    @Override
    public BigDecimal getPaidAmount() {
        return hasPricing() ? getTotalPrice().subtract(getLeftToBePaid()) : BigDecimal.ZERO;
    }

    public boolean hasPricing() {
        return !totalPrice.equals(PRICING_NOT_EXIST);
    }

    @NonNull
    @Override
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Title first, then an external id that is neither empty nor the text of JSON null, then the
     * numeric id.
     */
    public String getTitleWithFallback() {
        final String fallback;

        if (TextUtils.isEmpty(getTitle())) {
            if (!TextUtils.isEmpty(getExternalId()) && !JSONObject.NULL.toString().equals(getExternalId())) {
                fallback = getExternalId();
            } else {
                fallback = String.valueOf(getId());
            }
        } else {
            fallback = getTitle();
        }
        return fallback;
    }

    public int size() {
        return wayPoints != null ? wayPoints.size() : 0;
    }

    /**
     * Unlike getTitleWithFallback, wraps the title in double quotes and does not screen out a
     * JSON-null external id.
     */
    public String getIdentifier() {
        return (title != null && !title.isEmpty()) ? '\"' + title + '\"' : TextUtils.isEmpty(externalId) ? String.valueOf(id) : externalId;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isCurrentWayPoint(long id) {
        return currentWayPoint != null && currentWayPoint.getId() == id;
    }

    @Nullable
    @Override
    public Waypoint getLastWayPoint() {
        return wayPoints.getLast();
    }

    @Nullable
    @Override
    public Waypoint getFirstWayPoint() {
        return wayPoints.getFirst();
    }

    public boolean isCluster() {
        return clusterArea != null;
    }

    public boolean isNotCluster() {
        return !isCluster();
    }

    public boolean isPickUp() {
        return isPickUp;
    }

    public boolean hasInventoryWithApprovalRequired() {
        return clusterArea != null && clusterArea.hasInventoryWithApprovalRequired();
    }

    @Nullable
    public ClusterArea getClusterArea() {
        return clusterArea;
    }

    /**
     * False for non-cluster tasks; otherwise a linear search over the cluster's task ids.
     */
    public boolean isClusterContainsTask(long taskId) {
        ClusterArea clusterArea = getClusterArea();
        if (clusterArea == null) {
            return false;
        }
        for (long curr : clusterArea.getTaskIds()) {
            if (curr == taskId) {
                return true;
            }
        }

        return false;
    }

    public boolean hasNote(long noteId) {
        return noteIds.contains(noteId);
    }

    /**
     * Synchronized so the duplicate check and insert happen together. The waypoint is looked up
     * first, so a missing waypoint does not reserve the note id.
     */
    public synchronized boolean addNote(long wayPointId, @NonNull NoteData noteData) {
        Waypoint waypoint = getWayPointById(wayPointId);
        if (waypoint == null) {
            BringgLog.error(TAG, "can't add note to waypoint - waypoint not found locally, waypointId=" + wayPointId + ", note=" + noteData);
            return false;
        }

        // A duplicate id is refused even when it belongs to another waypoint, since noteIds spans
        // the whole task.
        if (!noteIds.add(noteData.getId())) {
            BringgLog.error(TAG, "can't add note to waypoint - note id already exist, waypointId=" + wayPointId + ", note=" + noteData);
            return false;
        }

        waypoint.addNote(noteData);
        return true;
    }

    /**
     * Returns 0 when the waypoint is unknown; otherwise the waypoint chooses the id.
     */
    public long generateNoteId(long wayPointId) {
        Waypoint waypoint = getWayPointById(wayPointId);
        if (waypoint != null) {
            return waypoint.generateNoteId();
        }

        return 0;
    }

    /**
     * Matches scans first so the item is already marked scanned when it reaches its waypoint.
     * Cluster tasks fall back to the cluster area's waypoints; an item with no matching waypoint
     * is silently dropped.
     */
    public void assignInventory(@NonNull InventoryItem item) {
        matchScansToInventory(item);
        Waypoint waypoint = wayPoints.getWayPointById(item.getWayPointId());
        if (waypoint == null && clusterArea != null) {
            waypoint = clusterArea.getWayPointById(item.getWayPointId());
        }

        if (waypoint != null) {
            waypoint.addInventory(item);
        }
    }

    @NonNull
    @Override
    public List<InventoryItem> getInventory() {
        return getFlattenedInventoryHierarchy();
    }

    @NonNull
    public List<InventoryItem> getAllTopLevelInventories() {
        List<InventoryItem> waypointInventories = new ArrayList<>();
        for (Waypoint wayPoint : wayPoints) {
            waypointInventories.addAll(wayPoint.getInventories());
        }
        return waypointInventories;
    }

    /**
     * Flat means: -> Including sub-items
     *
     * @return -> List for the entire hierarchy.
     */
    @NonNull
    public List<InventoryItem> getFlattenedInventoryHierarchy() {
        if (clusterArea != null) {
            return clusterArea.getFlattenedInventoryItems();
        }

        List<InventoryItem> flatWaypointInventories = new ArrayList<>();
        for (Waypoint wayPoint : wayPoints) {
            flatWaypointInventories.addAll(wayPoint.getFlattenedInventoryList());
        }
        return flatWaypointInventories;
    }

    /**
     * A waypoint id of 0 or less searches the whole task; otherwise only that waypoint, returning
     * null if it is unknown.
     */
    @Nullable
    public InventoryItem getInventoryById(long inventoryId, long wayPointId) {
        if (wayPointId <= 0) {
            return getInventoryById(inventoryId);
        }

        Waypoint waypoint = getWayPointById(wayPointId);
        if (waypoint != null) {
            return waypoint.getInventoryById(inventoryId);
        }

        return null;
    }

    /**
     * Searches the current waypoint first, so when the same id exists on several waypoints the
     * current one's item wins; then all waypoints in order, then the cluster area.
     */
    @Nullable
    public InventoryItem getInventoryById(long inventoryId) {
        InventoryItem item;

        Waypoint currentWayPoint = getCurrentWayPoint();
        if (currentWayPoint != null) {
            item = currentWayPoint.getInventoryById(inventoryId);
            if (item != null) {
                return item;
            }
        }

        for (Waypoint waypoint : wayPoints) {
            item = waypoint.getInventoryById(inventoryId);
            if (item != null) {
                return item;
            }
        }

        if (clusterArea != null) {
            for (Waypoint waypoint : clusterArea.getWayPoints()) {
                item = waypoint.getInventoryById(inventoryId);
                if (item != null) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Sets inventories all at once.
     *
     * @param newInventories         -> Inventories from remote, flattened here with their sub-items.
     * @param previouslyChangedItems -> Locally known items, mapped by id.
     * @return -> Items matched with local data. Mapped by (ServerData, MatchingLocalData)
     */
    @VisibleForTesting
    public Map<InventoryItem, InventoryItem> setAndAssignInventories(@NonNull List<InventoryItem> newInventories,
                                                                     @NonNull Map<Long, InventoryItem> previouslyChangedItems) {

        // Cluster tasks clear the cluster waypoints' inventory and reassign the new items
        // directly, with no matching against local items, so the result is always empty.
        if (clusterArea != null) {
            for (Waypoint curr : clusterArea.getWayPoints()) {
                curr.clearInventories();
            }

            for (InventoryItem item : newInventories) {
                assignInventory(item);
            }

            return Collections.emptyMap();
        }

        Map<InventoryItem, InventoryItem> cachedItems = new HashMap<>();

        // Preprocessing.
        Map<Long, InventoryItem> flattenedInventory = new LinkedHashMap<>(); // Flat hierarchy.
        Map<Long, Waypoint> waypointIds = new HashMap<>(); // Waypoints by id.
        // A null list leaves all inventories in place and returns an empty map.
        if (newInventories != null) {

            for (Waypoint wayPoint : wayPoints) {
                wayPoint.clearInventories();
            }

            for (InventoryItem item : newInventories) {
                // Each item is expanded with its sub-items and each piece is filed separately;
                // waypoint lookups are cached per id for the loop.
                for (InventoryItem flatItem : item.flatten()) {
                    Waypoint waypoint = waypointIds.get(flatItem.getWayPointId());
                    // Items whose waypoint cannot be found are logged and skipped.
                    if (waypoint == null) {
                        waypoint = getWayPointById(flatItem.getWayPointId());
                        if (waypoint == null) {
                            BringgLog.error(TAG, "inventory item waypoint not found, item=" + flatItem);
                            continue;
                        } else {
                            waypointIds.put(waypoint.getId(), waypoint);
                        }
                    }
                    // Each item takes its editing and approval flags from the waypoint it belongs
                    // to, overriding whatever the server item carried.
                    flatItem.setInventoryBehavior(waypoint.isAllowEditingInventory(),
                            waypoint.isMustApproveInventory(),
                            waypoint.isAllowEditingOriginalQuantity());
                    // Keyed by item id in first-seen order; a later item with the same id replaces
                    // the earlier one but keeps its position.
                    flattenedInventory.put(flatItem.getId(), flatItem);
                }
            }

            // Assign.
            for (InventoryItem item : flattenedInventory.values()) {
                // Records each server item that has a matching locally changed item, keyed server
                // item to local item, for the caller to reconcile.
                InventoryItem fromCache = InventoryItemMatcher.getMatchingChangedItem(previouslyChangedItems, item);

                if (fromCache != null) {
                    BringgLog.info("Task",
                            "task update found matching cached item,\nupdated=" + item + "\n cached=" + cachedItems);
                    cachedItems.put(item, fromCache);
                }

                assignInventory(item);
            }

            // Questions are restored only after all items are assigned.
            assignDoneQuestions();
        }

        return cachedItems;
    }

    /**
     * Returns a read-only snapshot in insertion order, so callers can iterate while scansList
     * changes.
     */
    @NonNull
    @Override
    public Collection<Scan> getScans() {
        return Collections.unmodifiableList(new ArrayList<>(scansList));
    }

    public boolean hasScans() {
        return !scansList.isEmpty();
    }

    /**
     * Iterates a snapshot, so removing from scansList inside the loop does not disturb iteration.
     * An older scan with the same non-empty string is replaced when the new one adds a positive
     * inventory id where the old had a negative one, or a type where the old had none. Example:
     * old "ABC" with id -1, new "ABC" with id 42: the old one is removed and the new one added.
     */
    public void addScan(@NonNull Scan scan) {
        for (Scan currScan : getScans()) {
            String scanString = scan.getScanString();
            boolean isNonEmptyString = !TextUtils.isEmpty(scanString);

            if (isNonEmptyString && scanString.equals(currScan.getScanString())) {
                if ((currScan.getTaskInventoryId() < 0 && scan.getTaskInventoryId() > 0) ||
                        (TextUtils.isEmpty(currScan.getType()) && !TextUtils.isEmpty(scan.getType()))) {
                    scansList.remove(currScan);
                }
            }
        }

        scansList.add(scan);

        Waypoint wayPoint = getWayPointById(scan.waypointId);
        // Only scans made by this task's user update the waypoint's scan result.
        if (wayPoint != null && scan.getUserId() == getUserId()) {
            wayPoint.setScanResult(scan);
        }
    }

    /**
     * Non-scannable items are skipped; the first scanned scan by this task's user that matches
     * marks the item, and later matches are not checked.
     */
    public void matchScansToInventory(@NonNull InventoryItem item) {
        if (!item.isScannable()) {
            return;
        }

        for (Scan scan : scansList) {
            if (scan.scanned && scan.userId == userId && scan.matchToInventory(item)) {
                item.setAsScanned();
                break;
            }
        }
    }

    /**
     * Cluster tasks defer to the cluster area; a task with no waypoints is not counted as all
     * done.
     */
    public boolean areAllWayPointsDone() {
        if (isCluster()) {
            return clusterArea.isDone();
        }

        if (getWayPoints().isEmpty()) {
            return false;
        }

        for (Waypoint waypoint : getWayPoints()) {
            if (!waypoint.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also false for an empty task, so an empty task is neither all done nor all open.
     */
    public boolean areAllWayPointsNotDone() {
        List<Waypoint> waypoints = getWayPoints();
        if (waypoints.isEmpty()) {
            return false;
        }

        for (Waypoint waypoint : waypoints) {
            if (waypoint.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the option from the waypoint at the fixed position, not from the current waypoint;
     * null when that waypoint is missing.
     */
    @Nullable
    @Override
    public Integer getPickupDropOffType() {
        final Waypoint firstWaypoint = getWayPointByPosition(WAY_POINT_POSITION_FOR_PICKUP_DROP_OFF_TYPE);
        return firstWaypoint != null ? firstWaypoint.getPickupDropOffOption() : null;
    }

    /**
     * True if any old waypoint is missing from the new task or has a different status; waypoints
     * present only in the new task are not considered.
     */
    public boolean isWayPointsStatusChanged(@NonNull Task newTask) {
        for (Waypoint oldWayPoint : getWayPoints()) {
            Waypoint newWaypoint = newTask.getWayPointById(oldWayPoint.getId());

            if (newWaypoint != null && newWaypoint.getStatus() == oldWayPoint.getStatus()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * A missing waypoint, a different address, or any change in latitude or longitude counts;
     * coordinates are compared exactly as doubles.
     */
    public boolean isWayPointAddressChanged(@NonNull Task newTask) {
        for (Waypoint oldWayPoint : getWayPoints()) {
            Waypoint newWaypoint = newTask.getWayPointById(oldWayPoint.getId());

            if (newWaypoint != null) {
                if (newWaypoint.getExtendedAddress().equals(oldWayPoint.getExtendedAddress()) &&
                        oldWayPoint.getLat() == newWaypoint.getLat() &&
                        oldWayPoint.getLng() == newWaypoint.getLng()) {
                    continue;
                }
            }

            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public Integer getTaskTypeId() {
        return taskTypeId;
    }

    public void setTaskTypeId(@Nullable Integer taskTypeId) {
        this.taskTypeId = taskTypeId;
    }

    /**
     * Counts scans per scan string for one waypoint. Example: strings "A", "B", "A" give {A=2,
     * B=1}.
     */
    @NonNull
    public Map<String, Integer> getScansByWayPointId(long waypointId) {
        Map<String, Integer> scansQuantMap = new HashMap<>();
        if (!hasScans()) {
            return scansQuantMap;
        }
        for (Scan scan : getScans()) {
            if (scan.waypointId != waypointId) {
                continue;
            }

            String scanString = scan.scanString;
            Integer scanCount = scansQuantMap.get(scanString);

            scansQuantMap.put(scanString, scanCount == null ? 1 : ++scanCount);
        }

        return scansQuantMap;
    }

    @Override
    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setTaskConfigurationId(long taskConfigurationId) {
        this.taskConfigurationId = taskConfigurationId;
    }

    public boolean isWayPointWatchedByCustomer(long way_point_id) {
        for (SharedLocation sharedLocation : getSharedLocations()) {
            if (sharedLocation.isWatchedForWayPoint(way_point_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the computed status, so a cluster task's value comes from the cluster area; only 0 and
     * 7 allow it.
     */
    public boolean statusAllowedToTakeOwnership() {
        int currStatus = getStatus();
        return  (currStatus == 0 || currStatus == 7);
    }

    /**
     * Cluster tasks always give false.
     */
    public boolean isStartedAndNotCheckedIn() {
        return !isCluster() && isStarted() && !isCheckedIn();
    }

    /**
     * Merges a server update into this task. Local state that replacing waypoints and inventory
     * would lose (tips collected, done questions, changed inventory) is captured first, then
     * fields are compared one by one, waypoints, scans, inventory and notes are replaced, and the
     * saved state is replayed. The listener hears about a status change at once and gets the
     * overall result at the end.
     */
    public void updateTaskIfItWasChanged(JSONObject taskJson,
                                         int status,
                                         boolean copyRejectedInventoryOnTaskUpdate,
                                         UpdateTaskListener listener) {

        // Tip collected safety.
        Set<Long> tipCollectedIds = null;
        // Ids of waypoints whose tip was collected, restored after the waypoints are replaced.
        for (Waypoint wp : getWayPoints()) {
            if (wp.isTipCollected()) {
                if (tipCollectedIds == null) {
                    tipCollectedIds = new HashSet<>();
                }
                tipCollectedIds.add(wp.getId());
            }
        }

        // Done questions
        Set<DoneQuestion> doneQuestions = new HashSet<>();
        // Gathers waypoint-level done questions and, for each inventory item, one DoneQuestion per
        // done question id, tagged with the item and waypoint, so they can be reapplied after
        // replacement.
        for (Waypoint wp : wayPoints) {
            doneQuestions.addAll(wp.getDoneQuestions());
            for (InventoryItem item : wp.getFlattenedInventoryList()) {
                for (long qId : item.getDoneQuestionIds()) {
                    doneQuestions.add(new DoneQuestion(qId, item.getId(), item.getWayPointId()));
                }
            }
        }

        // Local inventory data.
        List<InventoryItem> changedInventory = getFlattenedInventoryHierarchy();
        // Local items by id, later matched against the server's items by setAndAssignInventories.
        Map<Long, InventoryItem> changedInventories = new HashMap<>(changedInventory.size());
        for (InventoryItem item : changedInventory) {
            changedInventories.put(item.getId(), item);
        }

        // Update locally.

        Map<InventoryItem, InventoryItem> modifiedInventories = null;
        Map<InventoryItem, Scan> mappedScans = null;
        List<Waypoint> migratedLocalData;
        List<Scan> scans;

        // Unlike the JSON constructor, a missing or null left_to_be_paid or delivery_price becomes
        // the sentinel, so an update that omits a price keeps the current value.
        long activeWayPointId = taskJson.optLong("active_way_point_id", 0);
        BigDecimal price = (taskJson.has("total_price") &&
                !JSONObject.NULL.toString().equals(taskJson.optString("total_price")) ?
                BigDecimal.valueOf(taskJson.optDouble("total_price", DEFAULT_PRICING_VALUE)) :
                PRICING_NOT_EXIST).setScale(2, RoundingMode.HALF_UP);
        BigDecimal cash = (taskJson.has("left_to_be_paid") &&
                !JSONObject.NULL.toString().equals(taskJson.optString("left_to_be_paid")) ?
                BigDecimal.valueOf(taskJson.optDouble("left_to_be_paid", DEFAULT_PRICING_VALUE)) :
                PRICING_NOT_EXIST).setScale(2, RoundingMode.HALF_UP);
        BigDecimal delivery_price = (taskJson.has("delivery_price") &&
                !JSONObject.NULL.toString().equals(taskJson.optString("delivery_price")) ?
                BigDecimal.valueOf(taskJson.optDouble("delivery_price", DEFAULT_PRICING_VALUE)) :
                PRICING_NOT_EXIST).setScale(2, RoundingMode.HALF_UP);
        // A missing tag_id reads as 0 and replaces the current tag below.
        long tag_id = taskJson.optLong("tag_id");
        JSONArray inventoryJson = taskJson.optJSONArray("task_inventories");
        String lateReason = JSONObject.NULL.toString().equals(taskJson.optString("late_reason")) ?
                "" : Utils.capitalize(taskJson.optString("late_reason"));
        JSONArray wayPointsJson = taskJson.optJSONArray("way_points");
        JSONArray notesJson = taskJson.optJSONArray("task_notes");
        JSONArray scansJson = taskJson.optJSONArray("scans");
        JSONObject customerJson = taskJson.optJSONObject("customer");
        // A missing key reads as 0, which counts as a change against a non-zero configuration id.
        long taskConfigurationId = taskJson.optLong(PARAM_NAME_TASK_CONFIGURATION_ID);
        String title = taskJson.optString("title");

        // Edits the caller's JSON notes in place: a remote note with no task_inventory_id takes
        // the positive one from the local note with the same id, so parseNotes keeps the inventory
        // link.
        if (notesJson != null && notesJson.length() > 0) {
            // restore task_inventory_id from the local note when the remote note has none
            for (int i = 0; i < notesJson.length(); i++) {
                JSONObject jsonObject = notesJson.optJSONObject(i);
                if (jsonObject != null) {
                    long noteId = jsonObject.optLong("id", -1);
                    long taskInventoryId = jsonObject.optLong("task_inventory_id", 0);
                    if (noteId > 0 && taskInventoryId == 0) {
                        Waypoint waypoint = getWayPointById(jsonObject.optLong("way_point_id"));
                        if (waypoint != null) {
                            NoteData note = waypoint.getNoteById(noteId);
                            if (note != null) {
                                taskInventoryId = note.getTaskInventoryId();
                                if (taskInventoryId > 0) {
                                    try {
                                        jsonObject.put("task_inventory_id", note.getTaskInventoryId());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A missing or non-Integer task_type_id leaves this null, which clears an existing type
        // further down.
        Integer taskTypeId = null;
        {
            if (taskJson.has(PARAM_NAME_TASK_TYPE_ID)) {
                Object taskTypeData = taskJson.opt(PARAM_NAME_TASK_TYPE_ID);
                taskTypeId = (taskTypeData instanceof Integer ? (Integer) taskTypeData : null);
            }
        }

        boolean isTaskChanged = false;
        // Only a positive run id that differs is taken; 0 or a missing value keeps the current
        // run.
        long runId = taskJson.optLong("run_id", 0);
        if (runId > 0 && runId != this.runId) {
            this.runId = runId;
            isTaskChanged = true;
        }

        // Moves the current waypoint right away; the waypoint replacement below recomputes it
        // again from the same id.
        if (activeWayPointId != 0 && !isCurrentWayPoint(activeWayPointId)) {
            isTaskChanged = true;
            // update currentWayPoint
            currentWayPoint = null;
            updateWayPoints(activeWayPointId);
            BringgLog.debug(TAG, "update task: id: " + getId() + ". updated active way point id : " + activeWayPointId);
        }

        // accept() changes nothing on a task already accepted or no longer open.
        if (isAcceptedStatus(status)) {
            accept();
        }

        // Remote status.
        if (status != -1 && status != getStatus()) {
            // task already started and an update with started status arrived
            if (status == 2 && isStarted()) {
                String message = "task already started, current status=" + this.status + ", updated task status=" + status;
            } else {
                // A status of -1 skips this check, and 2 on an already started task is not
                // counted. Any other difference only flags a change and notifies the listener;
                // this method does not write the new status itself.
                isTaskChanged = true;
                if (listener != null) {
                    listener.onTaskStatusChanged(status);
                }
            }
        }

        // An empty title in the update never clears the current one.
        if (!title.isEmpty() && !title.equals(getTitle())) {
            isTaskChanged = true;
            this.title = title;
        }

        // Each price is replaced only when the update carries a real value that differs; equality
        // needs matching scale, which both sides have after setScale(2).
        if (!price.equals(PRICING_NOT_EXIST) && !price.equals(getTotalPrice())) {
            isTaskChanged = true;
            setTotalPrice(price);
        }

        if (!cash.equals(PRICING_NOT_EXIST) && !cash.equals(getLeftToBePaid())) {
            isTaskChanged = true;
            setLeftToBePaid(cash);
        }

        if (!delivery_price.equals(PRICING_NOT_EXIST) && !delivery_price.equals(getDeliveryPrice())) {
            isTaskChanged = true;
            setDeliveryPrice(delivery_price);
        }

        if (tag_id != getTagId()) {
            isTaskChanged = true;
            setTagId(tag_id);
        }

        // Missing and null late reasons both read as "", so an update without one clears a stored
        // reason.
        if (!lateReason.equals(getLateReason())) {
            isTaskChanged = true;
            this.lateReason = lateReason;
        }

        // WayPoints.
        List<Waypoint> updatedWaypoints = Waypoint.parseJsonWayPoints(wayPointsJson, customer, id);
        // The migrator receives this task while it still holds the old waypoints, before the
        // replacement below, and any entry it returns counts as a change.
        migratedLocalData = new WaypointDataMigrator().migrateLocalWaypointData(this, updatedWaypoints);

        // An update with no waypoints keeps the current ones.
        if (!updatedWaypoints.isEmpty()) {
            updateWayPoints(updatedWaypoints, activeWayPointId);
        }

        if (!migratedLocalData.isEmpty()) {
            isTaskChanged = true;
        }

        // Scans.
        scans = ScansParser.INSTANCE.parse(scansJson);
        // addScan merges server scans with local ones, replacing a local scan with the same string
        // only when the server scan is more complete.
        for (Scan scan : scans) {
            addScan(scan);
        }

        // Inventory.

        List<InventoryItem> updatedInventory = inventoryJson == null
                ? null
                : InventoryItem.parseJsonInventories(inventoryJson);
        // Inventory is replaced whenever task_inventories is present, even empty, which clears all
        // waypoint inventory; an absent key leaves inventory alone.
        if (updatedInventory != null) {
            modifiedInventories = setAndAssignInventories(updatedInventory, changedInventories);
            if (modifiedInventories != null && !modifiedInventories.isEmpty()) {
                isTaskChanged = true;

                // Map missing scans.

                Collection<Scan> scanList = getScans();
                mappedScans = new HashMap<>();

                for (Map.Entry<InventoryItem, InventoryItem> modifiedEntry : modifiedInventories.entrySet()) {
                    final InventoryItem serverModel = modifiedEntry.getKey();
                    InventoryItem cachedModel = modifiedEntry.getValue();

                    // When a server item lost the scanned state its cached counterpart had, the
                    // first scan recorded against the cached item's id is copied onto the server
                    // item's ids. These scans only go to the listener; this method does not add
                    // them to scansList.
                    if (!serverModel.wasScanned() && cachedModel.wasScanned()) {
                        for (Scan scan : scanList) {
                            if (scan.getTaskInventoryId() == cachedModel.getId()) {
                                // New scan for the server item.
                                mappedScans.put(serverModel,
                                        new Scan(serverModel.getTaskId(),
                                                serverModel.getWayPointId(),
                                                serverModel.getInventoryId(),
                                                serverModel.getId(),
                                                scan.userId,
                                                scan.scanString,
                                                scan.isManual,
                                                scan.scanned,
                                                scan.type,
                                                scan.getActionId()));
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Any notes array counts as a change, even an empty one, although parseNotes ignores an
        // empty array.
        if (notesJson != null) {
            parseNotes(notesJson);
            isTaskChanged = true;
        }

        Customer newCustomer;
        // The parsed customer replaces the current one only when equals reports a difference.
        if (customerJson != null && !(newCustomer = Customer.fromJSON(customerJson)).equals(getCustomer())) {
            isTaskChanged = true;
            setCustomer(newCustomer);
        }

        if (taskConfigurationId != getTaskConfigurationId()) {
            isTaskChanged = true;
            setTaskConfigurationId(taskConfigurationId);
        }

        // Null-safe comparison in both directions, so a type appearing, disappearing or changing
        // all count.
        if ((taskTypeId != null && !taskTypeId.equals(getTaskTypeId()))
                || (getTaskTypeId() != null && !getTaskTypeId().equals(taskTypeId))) {
            isTaskChanged = true;
            setTaskTypeId(taskTypeId);
        }

        // -> Recover data - redo state.

        // Done-questions.

        for (DoneQuestion doneQuestion : doneQuestions) {
            // Saved done questions are reapplied by waypoint id to the replaced waypoints; those
            // whose waypoint no longer exists are dropped.
            Waypoint waypoint = getWayPointById(doneQuestion.getWaypointId());
            if (waypoint != null) {
                waypoint.markQuestionAsDone(doneQuestion);
            }
        }

        // Tip collected.

        if (tipCollectedIds != null) {
            // Tip-collected flags are restored by waypoint id, also dropping waypoints that are
            // gone.
            for (long wpId : tipCollectedIds) {
                Waypoint waypoint = getWayPointById(wpId);
                if (waypoint != null) {
                    waypoint.setTipCollected();
                }
            }
        }

        // Final.

        if (modifiedInventories != null && !modifiedInventories.isEmpty()) {
            isTaskChanged = true;
        }

        if (mappedScans != null && !mappedScans.isEmpty()) { // Scans updated.
            isTaskChanged = true;
        }

        // Replaced waypoints may lack a start time even though the task is started.
        ensureFirstWayPointStarted();

        // modifiedInventories and mappedScans may be null when the update carried no inventory or
        // no scans were mapped.
        if (listener != null) {
            listener.onTaskChanged(isTaskChanged, migratedLocalData, modifiedInventories, mappedScans);
        }
    }

    @NonNull
    @Override
    public String getLastAssignedTime() {
        return lastAssignedTime;
    }

    /**
     * One row of column values; withId decides whether the id column is written. Derived values
     * are stored as read here: computed status, current waypoint id (0 if none), end time from the
     * last checkout, and prices as doubles, where the sentinel becomes -2147483648.0.
     */
    public ContentValues serializeToDB(boolean withId) {
        ContentValues values = new ContentValues();

        if (withId) {
            values.put("id", getId());
        }

        values.put("external_id", getExternalId());
        values.put("user_id", getUserId());
        values.put("title", getTitle());
        values.put("address", getExtendedAddress());
        values.put("scheduled", getScheduledAt());
        // Uses getStatus, so a cluster task stores its computed status rather than the field.
        values.put("status", getStatus());
        values.put("customer_id", getCustomer() != null ? getCustomer().getId() : 0L);
        values.put("active_waypoint_id", getCurrentWayPointId());
        values.put("start_time", getStartTime());
        values.put("priority", getPriority());
        values.put("total_price", getTotalPrice().setScale(2, RoundingMode.HALF_UP).doubleValue());
        values.put("cash", getLeftToBePaid().setScale(2, RoundingMode.HALF_UP).doubleValue());
        values.put("delivery_price", getDeliveryPrice().setScale(2, RoundingMode.HALF_UP).doubleValue());
        values.put("payment_method", getPaymentMethod().getId());
        values.put("asap", isAsap() ? 1 : 0);
        values.put("late_reason", getLateReason());
        values.put("tip_enabled", isTipEnabled() ? 1 : 0);
        values.put("ended_at", getEndTime());
        values.put("task_type_id", getTaskTypeId());
        values.put("tag_id", getTagId());
        values.put("run_id", getRunId());
        values.put("linked_task_id", getLinkedTaskId());
        values.put("group_uuid", getGroupUUID());
        values.put("task_configuration_id", getTaskConfigurationId());
        values.put("last_assigned_time", getLastAssignedTime());
        values.put("actions_json", TaskActionItem.toJson(getActions()).toString());
        values.put("service_plan_id", getServicePlanId());

        return values;
    }

    @NonNull
    @Override
    public String toString() {
        return new StringBuilder()
                .append("id=").append(id)
                .append(", status=").append(status)
                .append(", currentWp=").append(currentWayPoint != null ? currentWayPoint.getId() : 0)
                .append(", runId=").append(runId)
                .append(", externalId=").append(externalId)
                .append(", priority=").append(priority)
                .append(", cluster=").append(clusterArea != null)
                .append(", title=").append(title)
                .append(", price=").append(totalPrice)
                .append(", cash=").append(leftToBePaid)
                .append(", deliveryPrice=").append(deliveryPrice)
                .toString();
    }

    /**
     * Compares identity, status, current waypoint, customer, waypoints, prices and a few ids;
     * fields such as tagId, taskConfigurationId, groupUUID, scans and start or end times are left
     * out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Task task = (Task) o;
        if (asap != task.asap) return false;
        if (id != task.id) return false;
        if (status != task.status) return false;
        if (!Objects.equals(externalId, task.externalId)) return false;
        if (!Objects.equals(currentWayPoint, task.currentWayPoint)) return false;
        if (!Objects.equals(customer, task.customer)) return false;
        if (!Objects.equals(title, task.title)) return false;
        if (!Objects.equals(wayPoints, task.wayPoints)) return false;
        if (!getTotalPrice().equals(task.getTotalPrice())) return false;
        if (!getLeftToBePaid().equals(task.getLeftToBePaid())) return false;
        if (!getDeliveryPrice().equals(task.getDeliveryPrice())) return false;
        if (!Objects.equals(taskTypeId, task.taskTypeId)) return false;
        if (runId != task.getRunId()) return false;
        if (linkedTaskId != task.linkedTaskId) return false;
        if (!Objects.equals(lastAssignedTime, task.lastAssignedTime)) return false;
        if (servicePlanId != task.servicePlanId) return false;

        return true;
    }

    /**
     * Uses only fields that equals also compares, keeping the two consistent. These fields change
     * as the task progresses, so a task's hash changes with its status or prices while it sits in
     * a hash-based collection.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (asap ? 1 : 0);
        result = 31 * result + status;
        result = 31 * result + (externalId != null ? externalId.hashCode() : 0);
        result = 31 * result + (customer != null ? customer.hashCode() : 0);
        result = 31 * result + (wayPoints != null ? wayPoints.hashCode() : 0);
        result = 31 * result + (currentWayPoint != null ? currentWayPoint.hashCode() : 0);
        result = 31 * result + (taskTypeId != null ? taskTypeId.hashCode() : 0);
        result = 31 * result + (int) (runId ^ (runId >>> 32));
        result = 31 * result + (lastAssignedTime != null ? lastAssignedTime.hashCode() : 0);
        result = 31 * result + (int) (servicePlanId ^ (servicePlanId >>> 32));
        result = 31 * result + totalPrice.hashCode();
        result = 31 * result + leftToBePaid.hashCode();
        result = 31 * result + deliveryPrice.hashCode();
        return result;
    }

    @Override
    public void setNextTask(@Nullable LinkedTask nextTask) {
        this.nextTask = nextTask;
    }

    @Override
    public void setPrevTask(@Nullable LinkedTask prevTask) {
        this.prevTask = prevTask;
    }

    @Override
    public void setHead(@Nullable LinkedTask task) {
        headTask = task;
    }

    @Nullable
    @Override
    public LinkedTask getHead() {
        return headTask;
    }

    @Nullable
    @Override
    public LinkedTask getNextTask() {
        return nextTask;
    }

    @Nullable
    @Override
    public LinkedTask getPrevTask() {
        return prevTask;
    }

    /**
     * A head has a next link and no previous one. Example: type 2 with linkedTaskId 17 gets
     * nextTaskId 17 and is a head; type 4 gets prevTaskId 17 and is not.
     */
    @Override
    public boolean isHead() {
        return (prevTaskId == 0 && nextTaskId != 0);
    }

    @Override
    public boolean isLinkedTask() {
        return (prevTaskId != 0 || nextTaskId != 0);
    }

    @Override
    public long getNextTaskId() {
        return nextTaskId;
    }

    @Override
    public long getPrevTaskId() {
        return prevTaskId;
    }

    /**
     * Returns null for an unlinked task, and an empty list when no head reference was set;
     * otherwise follows next links from the head until one is null.
     */
    @Override
    public ArrayList<LinkedTask> toLinkedTasksArray() {

        if (!isLinkedTask()) {
            return null;
        }

        LinkedTask current = getHead();

        ArrayList<LinkedTask> linkedTasks = new ArrayList<>();

        while (current != null) {
            linkedTasks.add(current);
            current = current.getNextTask();
        }

        return linkedTasks;
    }

    /**
     * False when the next reference is the head itself, so a chain whose last link points back to
     * the head is not followed again.
     */
    @Override
    public boolean hasNext() {
        return nextTaskId != 0 && (headTask == null || headTask != nextTask);
    }

    @Override
    public long getLinkedTaskId() {
        return linkedTaskId;
    }

    /**
     * Must run after linkedTaskId and taskTypeId are set; the constructors do not call it. Zero or
     * self links are ignored, type 4 treats the linked task as previous, type 2 as next, and other
     * types leave both ids as they were.
     */
    @Override
    public void linkTask() {
        if (linkedTaskId == 0 || linkedTaskId == id) {
            return;
        }

        if (taskTypeId == null) {
            return;
        }

        if (taskTypeId == 4) {
            prevTaskId = linkedTaskId;
            nextTaskId = 0;
        } else if (taskTypeId == 2) {
            nextTaskId = linkedTaskId;
            prevTaskId = 0;
        } else {
            String.format("NO linkedTask when taskTypeId = %d, linkedTaskId = %d", taskTypeId.longValue(), linkedTaskId);
        }
    }

    public void setLinkedTaskId(long linkedTaskId) {
        this.linkedTaskId = linkedTaskId;
    }

    /**
     * Empty when there is no current waypoint; the waypoint supplies either its scheduled time or
     * its earliest allowed time.
     */
    public String getPlannedStartTime() {
        if (getCurrentWayPoint() == null) {
            return "";
        }
        return getCurrentWayPoint().getScheduledOrEarliestTime();
    }

    @NonNull
    @Override
    public Date getPlannedStart() {
        return new Date(TimeUtil.getTimeFromServerDateString(getPlannedStartTime()));
    }

    /**
     * startPreConditionTime is in minutes, multiplied by 60000 to compare with milliseconds; 0 or
     * less always allows the start. Example: planned start 30 minutes away and a precondition of
     * 45: 1,800,000 <= 2,700,000, so it may start; 60 minutes away would not.
     */
    public boolean canBeStarted(long startPreConditionTime) {
        return startPreConditionTime <= 0 ||
                (TimeUtil.getTimeFromServerDateString(getPlannedStartTime()) - (System.currentTimeMillis() + TimeUtil.getTimeZoneDifferenceInMillis()) <= startPreConditionTime * 60000.0);
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    /**
     * The waypoint WayPointCollection.getNextWayPoint picks after the current one for the value 1;
     * null when it finds none.
     */
    @Nullable
    public Waypoint getClosestDropOffWaypoint() {
        return wayPoints.getNextWayPoint(currentWayPoint, Integer.valueOf(1));
    }

    public boolean isCurrentWaypointPartOfPickupCluster() {
        return currentWayPoint != null && currentWayPoint.isClusterTypeTwo();
    }

    /**
     * For a current waypoint in a pickup cluster, sorts by the following drop-off's scheduled time
     * when it has one; otherwise uses getScheduledAt.
     */
    @NonNull
    public String getScheduledAtForSorting() {
        if (isCurrentWaypointPartOfPickupCluster()) {
            final Waypoint dropOffWP = getClosestDropOffWaypoint();
            if (dropOffWP != null && !TextUtils.isEmpty(dropOffWP.getScheduledAt())) {
                return dropOffWP.getScheduledAt();
            }
        }
        return getScheduledAt();
    }

    /**
     * Returns the first waypoint isCustomerWayPoint accepts, so for types 2, 4 and 5 the last
     * waypoint, and null for other types.
     */
    @Nullable
    public Waypoint getCustomerWayPoint() {
        if (wayPoints == null) {
            BringgLog.error(TAG, "getCustomerWayPoint() wayPoints = null");
            return null;
        }

        for (Waypoint wayPoint : wayPoints) {
            if (isCustomerWayPoint(wayPoint.getId())) {
                return wayPoint;
            }
        }

        return null;
    }

    /**
     * Checks run in order, so a waypoint matching several rules gets the first: 5 warehouse, 4
     * customer, 3 last, 2 first, 1 other, 0 unknown. Example: a one-waypoint task without a type
     * gets 3, because isLast is tested before isFirst; type 3 with one waypoint gets 5.
     */
    public int getWaypointType(long wp_id) {
        if (getWayPointById(wp_id) == null) {
            return 0;
        }
        if (isWarehouseWayPoint(wp_id)) {
            return 5;
        }
        if (isCustomerWayPoint(wp_id)) {
            return 4;
        }
        if (isLast(wp_id)) {
            return 3;
        }
        if (isFirst(wp_id)) {
            return 2;
        }
        return 1;
    }

    /**
     * Cluster tasks defer to the cluster area's isWaypointActionable; otherwise the matching
     * waypoint reports whether it is fully rejected, and an unknown id gives false.
     */
    public boolean allWaypointInventoryRejected(long wayPointId) {
        if (clusterArea != null) {
            return clusterArea.isWaypointActionable(wayPointId);
        }

        for (Waypoint waypoint : wayPoints) {
            if (waypoint.getId() == wayPointId) {
                return waypoint.isFullyRejected();
            }
        }
        return false;
    }

    /**
     * Only when the item's waypoint has pickup-drop-off option 0 and the last waypoint has option
     * 1 does it look on the last waypoint, by inventory id or, when the item has a group UUID, by
     * that UUID. Every other case returns null.
     */
    @Nullable
    public InventoryItem getMatchingDropOffInventoryForPickupInventory(Inventory inventory) {
        final Waypoint waypoint = getWayPointById(inventory.getWayPointId());
        if (waypoint == null) {
            BringgLog.error(TAG, "rejectDropOffIfNeeded currentWayPoint == null");
            return null;
        }
        if (waypoint.getPickupDropOffOption() == null) {
            return null;
        }
        if (waypoint.getPickupDropOffOption().intValue() != 0) {
            return null;
        }
        final Waypoint lastWayPoint = getLastWayPoint();
        if (lastWayPoint == null) {
            BringgLog.error(TAG, "rejectDropOffIfNeeded lastWayPoint == null");
            return null;
        }
        if (lastWayPoint.getPickupDropOffOption() == null) {
            BringgLog.error(TAG, "rejectDropOffIfNeeded lastWayPoint.getPickupDropOffOption() == null");
            return null;
        }
        if (lastWayPoint.getPickupDropOffOption().intValue() != 1) {
            BringgLog.error(TAG, "rejectDropOffIfNeeded firstWayPoint = PICKUP_TYPE and lastWayPoint != DROP_OFF_TYPE");
            return null;
        }

        if (!inventory.hasGroupUUID()) {
            return lastWayPoint.getInventoryByInventoryId(inventory.getInventoryId());
        } else {
            return lastWayPoint.getInventoryByGroupUUID(inventory.getGroupUUID());
        }
    }

    public void updateDoneQuestions() {
        for (Waypoint waypoint : getWayPoints()) {
            waypoint.restoreInventoryQuestions();
        }
    }

    /**
     * Copies local progress from an older cached copy of this task onto this freshly built one:
     * scans, done questions, tips, item edits, rejections and scanned state, all matched by
     * waypoint and item id. Passing the same object does nothing.
     */
    public void updateLocalDataFromCachedTask(@NonNull Task oldTask) {
        if (this == oldTask) {
            return;
        }

        // Re-adds this task's own scans so each waypoint's scan result is applied again.
        for (Scan scan : getScans()) {
            addScan(scan);
        }

        // Waypoint-level state is matched by the old waypoint's id, so waypoints missing from this
        // task lose it.
        for (Waypoint oldWaypoint : oldTask.getWayPoints()) {
            oldWaypoint.restoreInventoryQuestions();

            // question done
            for (DoneQuestion doneQuestion : oldWaypoint.getDoneQuestions()) {
                Waypoint waypoint = getWayPointById(doneQuestion.getWaypointId());
                if (waypoint != null) {
                    waypoint.markQuestionAsDone(doneQuestion);
                }
            }

            // tip collected
            if (oldWaypoint.isTipCollected()) {
                Waypoint waypoint = getWayPointById(oldWaypoint.getId());
                if (waypoint != null) {
                    waypoint.setTipCollected();
                }
            }

            // inventory and questions
            for (InventoryItem oldTopLevelItem : oldWaypoint.getFlattenedInventoryList()) {
                final InventoryItem oldInventoryItem = oldTopLevelItem;
                if (oldInventoryItem != null) {
                    Waypoint wp = getWayPointById(oldInventoryItem.getWayPointId());
                    if (wp == null) {
                        BringgLog.error(TAG, "updated task doesn't contain cached inventory waypoint" + ", taskId=" + oldInventoryItem.getTaskId() + ", waypointId=" + oldInventoryItem.getWayPointId() + ", inventoryId=" + oldInventoryItem.getId());
                        continue;
                    }

                    // Item edits, full rejection, drop-off rejection and done question ids are
                    // copied only when this task holds an item with the same id.
                    InventoryItem item = wp.getInventoryById(oldInventoryItem.getId());
                    if (item != null) {
                        item.updateFrom(oldInventoryItem);

                        if (oldInventoryItem.isFullyRejected()) {
                            item.rejectAllInventory();
                        }

                        if (oldInventoryItem.isDropOffInventoryRejectedByPickupItem()) {
                            item.markAsRejectedDropOffInventory();
                        }

                        for (long questionId : oldInventoryItem.getDoneQuestionIds()) {
                            item.markQuestionAsDone(questionId);
                        }
                    }

                    // Called even when no matching item exists; the waypoint decides what it can
                    // apply.
                    wp.markInventoryQuestionsDone(oldInventoryItem);

                    if (oldInventoryItem.wasScanned()) {
                        InventoryItem scannedItem = null;

                        // Items with a negative id are matched by a non-empty scan string within
                        // the same waypoint, since their ids may differ between copies; others are
                        // matched by id.
                        if (oldInventoryItem.getId() < 0) {
                            String oldScanString = oldInventoryItem.getScanString();
                            boolean isScanStringValid = !TextUtils.isEmpty(oldScanString);
                            if (isScanStringValid) {
                                for (InventoryItem candidate : wp.getFlattenedInventoryList()) {
                                    if (oldScanString.equals(candidate.getScanString())) {
                                        scannedItem = candidate;
                                        break;
                                    }
                                }
                            }
                        } else {
                            scannedItem = wp.getInventoryById(oldInventoryItem.getId());
                        }

                        // A matched item is always marked scanned; if the new copy had lost that
                        // state a non-fatal report is logged first. A COC type is copied only when
                        // the new item has none.
                        if (scannedItem != null) {
                            if (oldInventoryItem.wasScanned()) {
                                if (!scannedItem.wasScanned()) {
                                    BringgLog.nonFatal(new Throwable("got inventory update with wrong scanned value"));
                                }
                                scannedItem.setAsScanned();
                            }
                            Integer type = oldInventoryItem.getCOCType();
                            if (type != null && scannedItem.getCOCType() == null) {
                                scannedItem.setCocType(type);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cluster task inventory items: the cluster area's items when no waypoint is given,
     * otherwise the items of the given waypoint; falls back to the whole task inventory.
     * Empty when the task is not a cluster.
     *
     * @param wayPointId :  {@link Waypoint#getId()}
     * @return result list depending on available data
     */
    @NonNull
    public List<InventoryItem> getClusterTaskInventoryItems(long wayPointId) {
        ClusterArea clusterArea = getClusterArea();
        if (clusterArea == null) {
            return Collections.emptyList();
        }

        // A waypoint id of 0 or less asks for the cluster area's items; a positive id tries the
        // cluster's waypoint, then the task's own. Example: an id found nowhere, or a waypoint
        // with no inventory, falls back to getInventory, which for a cluster returns the cluster's
        // flattened items.
        if (wayPointId <= 0) {
            List<InventoryItem> inventories = clusterArea.getInventoryItems();
            if (!inventories.isEmpty()) {
                return inventories;
            }
        } else {
            Waypoint wp = clusterArea.getWayPointById(wayPointId);
            if (wp == null) {
                wp = getWayPointById(wayPointId);
            }
            if (wp != null && wp.hasInventories()) {
                return wp.getFlattenedInventoryList();
            }
        }

        return getInventory();
    }

    /**
     * False both for an unknown waypoint, which is logged, and for an empty address.
     */
    public boolean isAddressValid(long wp_id) {
        Waypoint wp = getWayPointById(wp_id);
        if (wp == null) {
            BringgLog.error(TAG, "isAddressValid: wayPoint is null");
            return false;
        }
        return !TextUtils.isEmpty(wp.getAddress());
    }

    /**
     * Unknown waypoints are logged and ignored; the waypoint handles an unknown item id.
     */
    public void removeInventoryById(long wayPointId, long taskInventoryId) {
        Waypoint wp = getWayPointById(wayPointId);
        if (wp == null) {
            BringgLog.error(TAG,
                    "error removing inventory from task - inventory not found in memory" +
                            ", taskId=" + id +
                            ", wayPointId=" + wayPointId +
                            ", taskInventoryId=" + taskInventoryId);
            return;
        }

        wp.removeInventoryById(taskInventoryId);
    }

    /**
     * True while the task is assigned or accepted, its first waypoint holds pickup inventory, and
     * either it has one waypoint or it has not reached the point where only the last waypoint is
     * open.
     */
    public boolean isInInventoryPickupState() {
        return (isAssigned() || isAccepted()) &&
                getFirstWayPoint().containsPickupInventory() &&
                (getWayPoints().size() == 1 || !areAllWayPointsExceptTheLastDone());
    }

    /**
     * Maps a status onto the matching transition so its guards run: 2 starts, 3 starts if needed
     * then checks in, 8 rejects, 6 accepts, 7 cancels, and any other value is written with
     * setStatus. The result of start() is ignored, so a refused start leaves checkIn returning
     * false.
     */
    public void updateStateToStatus(int status) {
        switch (status) {
            case 2:
                start();
                break;

            case 3:
                if (!isStarted()) {
                    start();
                }
                checkIn();
                break;

            case 8:
                reject();
                break;

            case 6:
                accept();
                break;

            case 7:
                cancel();
                break;

            default:
                setStatus(status);
                break;
        }
    }

    @Override
    public long getServicePlanId() {
        return servicePlanId;
    }

    /**
     * Only a positive id counts; the ServicePlan object itself may still be unset.
     */
    public boolean hasServicePlan() {
        return servicePlanId > 0;
    }

    public void setServicePlan(@Nullable ServicePlan servicePlan) {
        this.servicePlan = servicePlan;
    }

    /**
     * <code>getCancelReasons</code> returns the collection
     * of cancel reasons that are <b>locally</b> stored, or an empty collection when none were set.
     *
     * To update the collection, use {@link Task#setCancelReasons(Collection)}.
     */
    @NonNull
    @Override
    public Collection<String> getCancelReasons() {
        // Returns the stored collection itself, so changes the caller makes to it change the
        // task's reasons.
        return (cancelReasons != null ? cancelReasons : Collections.emptyList());
    }

    public void setCancelReasons(@NonNull Collection<String> cancelReasons) {
        this.cancelReasons = cancelReasons;
    }

    /**
     * An unknown waypoint is logged and reported as fully assigned.
     */
    public boolean allItemsAssigned(long wayPointId) {
        Waypoint waypoint = getWayPointById(wayPointId);
        if(waypoint == null) {
            BringgLog.error(TAG, "can't find waypoint id " + wayPointId + " for ad-hoc assign");
            return true;
        }
        return waypoint.allItemsAssigned();
    }

    public void setRunId(long runId) {
        this.runId = runId;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
