/*
 * Holds a task's waypoints in a private list that is re-sorted by the Waypoint natural order after
 * every add, so first, last, iteration and the next-waypoint search all follow that order. Lookups
 * by id, position and pickup/drop-off option are linear scans that return the first match or null,
 * and getWayPoints hands out a read-only snapshot.
 */
package evlaria.models.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WayPointCollection implements Iterable<Waypoint> {
    @NonNull
    private final List<Waypoint> wayPoints = new ArrayList<>();

    public WayPointCollection(@NonNull List<Waypoint> wayPoints) {
        this.addAll(wayPoints);
    }

    public void add(@NonNull Waypoint waypoint) {
        this.wayPoints.add(waypoint);
        // Sorting the whole list on every add keeps the order invariant; adding n waypoints one at
        // a time sorts n times, whereas addAll sorts once for the whole batch.
        Collections.sort(wayPoints);
    }

    public void addAll(@NonNull List<Waypoint> list) {
        this.wayPoints.addAll(list);
        Collections.sort(wayPoints);
    }

    public void clear() {
        this.wayPoints.clear();
    }

    @NonNull
    @Override
    public Iterator<Waypoint> iterator() {
        // Returns an iterator over the live internal list, not over a copy.
        return this.wayPoints.listIterator();
    }

    @NonNull
    public List<Waypoint> getWayPoints() {
        // Copies before wrapping, so later adds or clears do not show in the returned list, and
        // callers cannot change it.
        return Collections.unmodifiableList(new ArrayList<>(this.wayPoints));
    }

    public boolean isEmpty() {
        return wayPoints.isEmpty();
    }

    public int size() {
        return this.wayPoints.size();
    }

    public Waypoint getWayPointById(long waypointId) {


        for (Waypoint waypoint : this.wayPoints) {
            if (waypoint.getId() == waypointId) {
                return waypoint;
            }
        }

        return null;
    }

    @Nullable
    public Waypoint getWayPointByPosition(int position) {
        for (Waypoint waypoint : this.wayPoints) {
            if (waypoint.getPosition() == position) {
                return waypoint;
            }
        }

        return null;
    }

    /**
     * Can be used to gradually iterate waypoints
     *
     * @param previous              if NULL will return the first waypoint with a position above 0
     * @param pickupDropOffTypeCode pickup/drop-off option to match, or NULL for any
     * @return next waypoint after the previous one that matches pickupDropOffTypeCode
     */
    @Nullable
    public Waypoint getNextWayPoint(@Nullable Waypoint previous, @Nullable Integer pickupDropOffTypeCode) {
        // Only positions above the previous one qualify, so with previous null any waypoint at
        // position 1 or higher can match; the first qualifying waypoint in sorted order is
        // returned.
        int previousPosition = previous == null ? 0 : previous.getPosition();

        for (Waypoint waypoint : this.wayPoints) {
            if (waypoint.getPosition() > previousPosition) {
                if (pickupDropOffTypeCode == null) {
                    return waypoint;
                } else if (pickupDropOffTypeCode.equals(waypoint.getPickupDropOffOption())) {
                    return waypoint;
                }
            }
        }

        return null;
    }

    @Nullable
    public Waypoint getLast() {
        return this.wayPoints.isEmpty() ? null : this.wayPoints.get(this.wayPoints.size() - 1);
    }

    @Nullable
    public Waypoint getFirst() {
        return this.wayPoints.isEmpty() ? null : this.wayPoints.get(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WayPointCollection that = (WayPointCollection) o;

        // Equality needs the same waypoints in the same sorted order.
        return wayPoints.equals(that.wayPoints);
    }

    @Override
    public int hashCode() {
        // An empty list hashes to 0 instead of the List hash of 1; equal collections still get
        // equal hashes, consistent with equals.
        return this.wayPoints.isEmpty() ? 0 : this.wayPoints.hashCode();
    }
}
