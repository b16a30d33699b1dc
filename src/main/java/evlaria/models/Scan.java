/*
 * Records one barcode scan together with its task, waypoint, inventory ids, user and action. A
 * scan can be built from values, from an inventory item, from one entry of the server's scans
 * array, or from a Parcel. matchToInventory decides which item a scan belongs to, by item id first
 * and otherwise by scan string on the same waypoint. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, and equals and hashCode use every field.
 */
package evlaria.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A barcode scan made on a task waypoint, optionally tied to an inventory item. Zero inventory
 * ids mean a scan of the waypoint itself.
 */
public class Scan implements Parcelable {

    public final long taskId;
    public final long waypointId;
    public final long inventoryId;
    /**
     * The scanned item's own id (from getId()), as opposed to inventoryId, which the item
     * constructor takes from getInventoryId().
     */
    public final long taskInventoryId;
    public final long userId;
    @NonNull
    public final String scanString;
    /**
     * Read from "manual_scan" on server scans.
     */
    public final boolean isManual;
    /**
     * Always true for scans made on the device.
     */
    public final boolean scanned;
    @Nullable
    public final String type;
    private final long actionId;

    public Scan(long taskId, long waypointId, long inventoryId, long taskInventoryId, long userId,
                @NonNull String scanString, boolean isManual, boolean scanned, @Nullable String type,
                long actionId) {
        this.taskId = taskId;
        this.waypointId = waypointId;
        this.inventoryId = inventoryId;
        this.taskInventoryId = taskInventoryId;
        this.userId = userId;
        this.scanString = scanString;
        this.isManual = isManual;
        this.scanned = scanned;
        this.type = type;
        this.actionId = actionId;
    }

    /**
     * A scan just taken on this device: scanned, with no type until the server gives one.
     */
    public Scan(long taskId, long waypointId, long inventoryId, long taskInventoryId, long userId,
                @NonNull String scanString, boolean isManual, long actionId) {
        // The type stays null until the server provides one.
        this(taskId, waypointId, inventoryId, taskInventoryId, userId, scanString, isManual, true, null, actionId);
    }

    /**
     * A scan of the given item, on the item's task and waypoint.
     */
    public Scan(@NonNull Inventory item, long userId, @NonNull String scanString, boolean isManual, long actionId) {
        // Copies the task and waypoint from the item and maps its two ids onto inventoryId and
        // taskInventoryId.
        this(item.getTaskId(), item.getWayPointId(), item.getInventoryId(), item.getId(), userId,
                scanString, isManual, actionId);
    }

    /**
     * Reads one entry of a task's "scans" array. A missing "scanned" counts as scanned.
     */
    public Scan(@NonNull JSONObject json) {
        // Missing ids read as 0, which leaves a scan without taskInventoryId matched by scan
        // string. A missing or null scan_string becomes empty, and a missing or null type becomes
        // null.
        this(json.optLong("task_id"),
                json.optLong("way_point_id"),
                json.optLong("inventory_id"),
                json.optLong("task_inventory_id"),
                json.optLong("user_id"),
                json.isNull("scan_string") ? "" : json.optString("scan_string"),
                json.optBoolean("manual_scan"),
                json.optBoolean("scanned", true),
                json.isNull("type") ? null : json.optString("type"),
                json.optLong("action_id"));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change in one must be
     * made in the other, or the values land in the wrong fields.
     */
    protected Scan(@NonNull Parcel in) {
        taskId = in.readLong();
        waypointId = in.readLong();
        inventoryId = in.readLong();
        taskInventoryId = in.readLong();
        userId = in.readLong();
        final String scanString = in.readString();
        // Keeps scanString non-null even if the parcel holds null.
        this.scanString = scanString != null ? scanString : "";
        isManual = in.readByte() != 0;
        scanned = in.readByte() != 0;
        // The type may come back null.
        type = in.readString();
        actionId = in.readLong();
    }

    public long getTaskInventoryId() {
        return taskInventoryId;
    }

    public long getUserId() {
        return userId;
    }

    @NonNull
    public String getScanString() {
        return scanString;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public long getActionId() {
        return actionId;
    }

    /**
     * A scan tied to an item id matches that item only. Otherwise it matches an item of the same
     * waypoint whose scan string or assigned scan string equals this non-empty scan string.
     */
    public boolean matchToInventory(@NonNull Inventory item) {
        // An item id on the scan decides alone: a scan with taskInventoryId 7 matches the item
        // with id 7 whatever the strings are.
        if (taskInventoryId > 0) {
            return taskInventoryId == item.getId();
        }

        // A scan of "ABC" on waypoint 3 matches an item on waypoint 3 whose scan string or
        // assigned scan is "ABC". An empty scan string never matches, and equals gives false for a
        // null assigned scan.
        return waypointId == item.getWayPointId() && !TextUtils.isEmpty(scanString) &&
                (scanString.equals(item.getScanString()) || scanString.equals(item.getAssignedScanString()));
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(taskId);
        dest.writeLong(waypointId);
        dest.writeLong(inventoryId);
        dest.writeLong(taskInventoryId);
        dest.writeLong(userId);
        dest.writeString(scanString);
        // Booleans are written as single bytes and read back as non-zero.
        dest.writeByte(isManual ? (byte) 1 : (byte) 0);
        dest.writeByte(scanned ? (byte) 1 : (byte) 0);
        dest.writeString(type);
        dest.writeLong(actionId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    /**
     * Parcelable requires this field to rebuild scans, through the Parcel constructor.
     */
    public static final Creator<Scan> CREATOR = new Creator<Scan>() {
        @Override
        public Scan createFromParcel(Parcel in) {
            return new Scan(in);
        }

        @Override
        public Scan[] newArray(int size) {
            return new Scan[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scan scan = (Scan) o;
        // Compares every field, so two scans differing only in action id or manual flag are not
        // equal.
        return taskId == scan.taskId && waypointId == scan.waypointId && inventoryId == scan.inventoryId
                && taskInventoryId == scan.taskInventoryId && userId == scan.userId
                && isManual == scan.isManual && scanned == scan.scanned && actionId == scan.actionId
                && scanString.equals(scan.scanString) && Objects.equals(type, scan.type);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal scans always hash alike.
        return Objects.hash(taskId, waypointId, inventoryId, taskInventoryId, userId, scanString,
                isManual, scanned, type, actionId);
    }

    @NonNull
    @Override
    public String toString() {
        return "Scan{taskId=" + taskId + ", waypointId=" + waypointId + ", inventoryId=" + inventoryId
                + ", taskInventoryId=" + taskInventoryId + ", userId=" + userId + ", scanString=" + scanString
                + ", isManual=" + isManual + ", scanned=" + scanned + ", type=" + type + ", actionId=" + actionId + '}';
    }
}
