/*
 * Groups several tasks into one cluster by taking one waypoint from each task: the first waypoint
 * for pickups, the last otherwise. A parallel array holds the customer name for each waypoint. The
 * user and run come from the first task, while priority and start time are the minimum over all
 * tasks. The cluster can be turned into a synthetic Task with a negative id and sent through a
 * Parcel. Equality compares the user, the pickup flag and the sets of waypoints and names, so
 * order does not matter.
 */
package evlaria.models.tasks;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.Cluster;
import evlaria.models.Customer;
import evlaria.models.InventoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class ClusterArea implements Parcelable, Cluster {
    /**
     * Starting points for the counters below. Each toTask call hands out the current value and
     * then decrements it, giving -11000, -11001 and so on.
     */
    private static final long CLUSTER_TASK_START_INDEX = -11000L;
    private static final long CLUSTER_WAYPOINT_START_INDEX = -22000L;
    /**
     * Public, static and mutable, so one counter is shared by every ClusterArea in the process.
     * Nothing here resets it.
     */
    public static long CLUSTER_TASK_CURRENT_INDEX = CLUSTER_TASK_START_INDEX;
    public static long CLUSTER_WAYPOINT_CURRENT_INDEX = CLUSTER_WAYPOINT_START_INDEX;

    @NonNull
    private final Waypoint[] wayPoints;
    @NonNull
    private final String[] wayPointNames;
    private final long userId;
    private final long runId;
    private final long priority;
    private final long startedTime;
    private final boolean isPickup;

    /**
     * Creates a cluster area.
     */
    public ClusterArea(@Nullable List<Task> tasks, boolean isPickup) {
        // A null list is treated as empty. This gives zero-length arrays, userId and runId of 0,
        // and a startedTime of 0.
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        this.wayPoints = new Waypoint[tasks.size()];
        this.wayPointNames = new String[tasks.size()];
        this.isPickup = isPickup;
        long userId = 0;
        long runId = 0;
        if (!tasks.isEmpty()) {
            Task firstTask = tasks.get(0);
            userId = firstTask.getUserId();
            runId = firstTask.getRunId();
        }
        this.userId = userId;
        this.runId = runId;

        // Both values are seeded with Long.MAX_VALUE so that Math.min picks the smallest. For
        // tasks with priorities 5, 2 and 9 the result is 2. With no tasks, priority stays
        // Long.MAX_VALUE.
        long priority = Long.MAX_VALUE;
        long startTime = Long.MAX_VALUE;
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            priority = Math.min(priority, task.getPriority());
            startTime = Math.min(startTime, task.getStartTime());
            assignWaypointAt(i, task);
        }
        // Only an empty task list leaves the seed in place, and it is then reported as 0.
        if (startTime == Long.MAX_VALUE) {
            startTime = 0;
        }
        this.startedTime = startTime;
        this.priority = priority;
    }

    public ClusterArea(Parcel in) {
        Waypoint[] waypoints = in.createTypedArray(Waypoint.CREATOR);
        // Null arrays from the Parcel become empty arrays, keeping the @NonNull fields non-null.
        this.wayPoints = waypoints != null ? waypoints : new Waypoint[0];
        String[] wayPointNames = in.createStringArray();
        this.wayPointNames = wayPointNames != null ? wayPointNames : new String[0];
        // The fields must be read in the same order writeToParcel writes them: userId, priority,
        // startedTime, runId, then the pickup byte.
        this.userId = in.readLong();
        this.priority = in.readLong();
        this.startedTime = in.readLong();
        this.runId = in.readLong();
        this.isPickup = in.readByte() != 0;
    }

    /**
     * Declared final because the constructor calls it, so a subclass cannot override it and run
     * before its own fields are set.
     */
    public final void assignWaypointAt(int index, @NonNull Task task) {
        Waypoint waypoint = null;
        // A task with no waypoints leaves the slot null and gets an empty name.
        if (!task.getWayPoints().isEmpty()) {
            waypoint = isPickup ? task.getFirstWayPoint() : task.getLastWayPoint();
            this.wayPoints[index] = waypoint;
        }

        String name = "";
        // The name stays "" when there is no waypoint or the waypoint has no customer.
        if (waypoint != null) {
            Customer customer = waypoint.getCustomer();
            if (customer != null) {
                name = customer.getName();
            }
        }
        this.wayPointNames[index] = name;
    }

    /**
     * The ids follow array order, so position i belongs to task i.
     */
    public long[] getTaskIds() {
        long[] ids = new long[wayPoints.length];
        for (int i = 0; i < this.wayPoints.length; i++) {
            ids[i] = wayPoints[i].getTaskId();
        }

        return ids;
    }

    public long[] getWayPointIds() {
        long[] ids = new long[wayPoints.length];
        for (int i = 0; i < this.wayPoints.length; i++) {
            ids[i] = wayPoints[i].getId();
        }

        return ids;
    }

    public String getAddress() {
        // Returns the first waypoint that is not done and has a non-empty extended address. If
        // none qualifies, it returns the fixed "Unavailable address" text.
        for (Waypoint waypoint : wayPoints) {
            if (!waypoint.isDone() && !TextUtils.isEmpty(waypoint.getExtendedAddress())) {
                return waypoint.getExtendedAddress();
            }
        }

        return "Unavailable address";
    }

    public double[] getCoordinates() {
        for (Waypoint waypoint : wayPoints) {
            // A latitude or longitude of exactly 0 counts as missing, and such a waypoint is
            // skipped. With no usable waypoint the result is {0, 0}.
            if (!waypoint.isDone() && waypoint.getLat() != 0 && waypoint.getLng() != 0) {
                return new double[]{waypoint.getLat(), waypoint.getLng()};
            }
        }
        return new double[]{0, 0};
    }

    public Task toTask() {
        // Each call takes a new id from the shared counter, so two calls on the same cluster
        // produce Tasks with different ids.
        return new Task(CLUSTER_TASK_CURRENT_INDEX--, Arrays.asList(this.wayPoints), userId,
                this.isPickup, this.runId, this.priority, this);
    }

    public long getUserId() {
        return userId;
    }

    public String[] getWayPointNames() {
        return wayPointNames;
    }

    @Override
    public Waypoint[] getWayPoints() {
        return wayPoints;
    }

    @Override
    public boolean isPickup() {
        return isPickup;
    }

    @Nullable
    public Waypoint getWayPointById(long wayPointId) {
        for (Waypoint waypoint : wayPoints) {
            if (waypoint.getId() == wayPointId) {
                return waypoint;
            }
        }
        return null;
    }

    /**
     * Checked in order: every waypoint checked in gives 3, otherwise every waypoint started gives
     * 2, otherwise 6. An empty cluster gives 3 because the first loop finds nothing to reject.
     */
    public int computeClusterStatus() {
        boolean allPicked = true;
        for (Waypoint waypoint : wayPoints) {
            if (!waypoint.isCheckedIn()) {
                allPicked = false;
                break;
            }
        }

        if (allPicked) {
            return 3;
        }

        boolean allPicking = true;
        for (Waypoint waypoint : wayPoints) {
            if (!waypoint.isStarted()) {
                allPicking = false;
                break;
            }
        }

        if (allPicking) {
            return 2;
        }

        return 6;
    }

    // Copies the status to all waypoints
    public void setStatus(int status) {
        for (Waypoint waypoint : wayPoints) {
            waypoint.setStatus(status);
        }
    }

    public long getPriority() {
        return priority;
    }

    public long getRunId() {
        return runId;
    }

    @Override
    public boolean equals(Object o) {
        // Ignores priority, runId and startedTime. Waypoint and name order, and duplicates within
        // them, have no effect because the arrays are compared as sets.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClusterArea that = (ClusterArea) o;

        if (userId != that.userId) return false;
        if (isPickup != that.isPickup) return false;

        if (!new HashSet<>(Arrays.asList(this.wayPoints)).equals(new HashSet<>(Arrays.asList(that.wayPoints)))) {
            return false;
        }
        return new HashSet<>(Arrays.asList(this.wayPointNames)).equals(new HashSet<>(Arrays.asList(that.wayPointNames)));
    }

    @Override
    public int hashCode() {
        // Hashes the same sets and fields that equals compares, so equal clusters get equal hashes
        // whatever the waypoint order.
        int result = new HashSet<>(Arrays.asList(wayPoints)).hashCode();
        result = 31 * result + new HashSet<>(Arrays.asList(wayPointNames)).hashCode();
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves.
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + (isPickup ? 1 : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor.
        dest.writeTypedArray(this.wayPoints, flags);
        dest.writeStringArray(this.wayPointNames);
        dest.writeLong(this.userId);
        dest.writeLong(this.priority);
        dest.writeLong(this.startedTime);
        dest.writeLong(this.runId);
        dest.writeByte(isPickup ? (byte) 1 : (byte) 0);
    }

    public static final Creator<ClusterArea> CREATOR = new Creator<ClusterArea>() {
        @Override
        public ClusterArea createFromParcel(Parcel in) {
            return new ClusterArea(in);
        }

        @Override
        public ClusterArea[] newArray(int size) {
            return new ClusterArea[size];
        }
    };

    @NonNull
    public List<InventoryItem> getFlattenedInventoryItems() {
        // The inventory lists of all waypoints are joined in array order.
        List<InventoryItem> inventoryItems = new LinkedList<>();
        for (Waypoint waypoint : wayPoints) {
            inventoryItems.addAll(waypoint.getFlattenedInventoryList());
        }
        return inventoryItems;
    }

    public boolean isWaypointActionable(long waypointId) {
        // For the first waypoint with a matching id, returns that waypoint's isFullyRejected
        // result. If no waypoint matches, returns false.
        for (Waypoint waypoint : wayPoints) {
            if (waypoint.getId() == waypointId) {
              return waypoint.isFullyRejected();
            }
        }

        return false;
    }

    @NonNull
    public List<InventoryItem> getInventoryItems() {
        List<InventoryItem> items = new LinkedList<>();
        boolean isPickup = isPickup();
        for (Waypoint waypoint : getWayPoints()) {
            for (InventoryItem inventoryItem : waypoint.getInventories()) {
                // A pickup cluster keeps the pending items, and any other cluster keeps the items
                // that are not pending.
                if (isPickup == inventoryItem.isPending()) {
                    items.add(inventoryItem);
                }
            }
        }

        return items;
    }

    public void updateWaypoint(@NonNull Waypoint waypoint) {
        // Replaces the first waypoint with the same id and refreshes its name in the parallel
        // array. If no id matches, nothing changes.
        for (int i = 0; i < wayPoints.length; i++) {
            if (wayPoints[i].getId() == waypoint.getId()) {
                wayPoints[i] = waypoint;
                Customer customer = waypoint.getCustomer();
                wayPointNames[i] = (customer != null ) ? customer.getName(): "";
                return;
            }
        }
    }

    public long getStartedTime() {
        return startedTime;
    }

    public boolean hasInventoryWithApprovalRequired() {
        // Returns true at the first waypoint flagged for approval or the first flattened item that
        // must be approved.
        for (Waypoint waypoint : wayPoints) {
            if (waypoint.isMustApproveInventory()) {
                return true;
            }
            for (InventoryItem inventoryItem : waypoint.getFlattenedInventoryList()) {
                if (inventoryItem.mustApprove()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDone() {
        // An empty cluster counts as done.
        for(Waypoint waypoint : wayPoints) {
            if(!waypoint.isDone()) {
              return false;
            }
        }

        return true;
    }
}
