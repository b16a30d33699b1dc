/*
 * Callback for task changes: onTaskChanged reports whether the location moved, the waypoints, and
 * optional maps of changed inventory items and scans, while onTaskStatusChanged passes an integer
 * status.
 */
package evlaria.models.tasks;

import androidx.annotation.Nullable;

import evlaria.models.InventoryItem;
import evlaria.models.Scan;

import java.util.List;
import java.util.Map;

public interface UpdateTaskListener {
    void onTaskChanged(boolean locationChanged, List<Waypoint> waypointList,
                       @Nullable Map<InventoryItem, InventoryItem> updatedItems,
                       @Nullable Map<InventoryItem, Scan> updatedScans);

    void onTaskStatusChanged(int status);
}
