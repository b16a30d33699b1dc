/*
 * Orders a mixed list of tasks and breaks for display, as a Comparator whose behaviour is fixed at
 * construction by a sort type, three end-placement flags and an optional current location. The
 * instance compare method applies its checks in a fixed sequence: nulls first, then active breaks,
 * then run id or distance depending on the sort type, then rules for each pairing of kinds. Two
 * tasks pass through the assigned-but-not-accepted, cluster, free and started checks before the
 * static time, priority or distance comparators decide. Two breaks compare by priority and then
 * start time, and a break against a task goes through compareBreakToTask. The static helpers serve
 * as shared tie-breakers and can also be called on their own.
 */
package evlaria.models.tasks;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.models.Break;
import evlaria.models.Coordinates;
import evlaria.models.TaskComparable;
import evlaria.util.LocationUtil;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

public class TaskComparator implements Comparator {

    private static final String TAG = "TaskComparator";

    /**
     * All three defaults are false, so the shorter constructors turn off free-at-end,
     * started-at-end and cluster-at-end placement; the pickup-named constant is the one passed in
     * as clusterAtEnd.
     */
    private static final boolean DEFAULT_FILTER_TYPE_PICKUP = false;
    private static final boolean DEFAULT_FILTER_STATUS_STARTED = false;
    private static final boolean DEFAULT_FILTER_STATUS_FREE = false;

    @NonNull
    private final SortType sortType;
    private final boolean freeAtEnd;
    private final boolean startedAtEnd;
    private final boolean clusterAtEnd;
    /**
     * May be null; distance comparisons then treat every pair as equal and fall back to their
     * cluster and priority tie-breakers.
     */
    private final Location currentLocation;

    public TaskComparator(@NonNull SortType sortType, @Nullable Location location) {
        this(sortType, DEFAULT_FILTER_STATUS_FREE, location);
    }

    public TaskComparator(@NonNull SortType sortType, boolean freeAtEnd, @Nullable Location location) {
        this(sortType, freeAtEnd, DEFAULT_FILTER_STATUS_STARTED, DEFAULT_FILTER_TYPE_PICKUP, location);
    }

    public TaskComparator(@NonNull SortType sortType, boolean freeAtEnd, boolean startedAtEnd,
                          boolean clusterAtEnd, @Nullable Location location) {
        this.sortType = sortType;
        this.freeAtEnd = freeAtEnd;
        this.startedAtEnd = startedAtEnd;
        this.clusterAtEnd = clusterAtEnd;
        this.currentLocation = location;
    }

    /**
     * Returns 0 for every pair when no location is known, so distance plays no part in the order.
     * For a task whose current waypoint belongs to a pickup cluster, its closest drop-off waypoint
     * is measured instead of the current one.
     */
    public static int compareByDistance(@NonNull Task task1, @NonNull Task task2, @Nullable Location currentLocation) {
        if (currentLocation == null) {
            Log.e(TAG, "unable to obtain location");
            return 0;
        }

        // check first waypoint
        Waypoint firstWaypoint;
        if (task1.isCurrentWaypointPartOfPickupCluster()) {
            firstWaypoint = task1.getClosestDropOffWaypoint();
        } else {
            firstWaypoint = task1.getCurrentWayPoint();
        }

        // check second waypoint
        Waypoint secondWaypoint;
        if (task2.isCurrentWaypointPartOfPickupCluster()) {
            secondWaypoint = task2.getClosestDropOffWaypoint();
        } else {
            secondWaypoint = task2.getCurrentWayPoint();
        }

        // Missing waypoints sort after present ones: a null first waypoint returns 1 so task1
        // moves down, and a null second waypoint returns -1.
        if ((firstWaypoint == null) && (secondWaypoint == null)) {
            Log.e(TAG, "both waypoints are null");
            return 0;
        } else if (firstWaypoint == null) {
            Log.e(TAG, "first waypoint is null");
            return 1;
        } else if (secondWaypoint == null) {
            Log.e(TAG, "second waypoint is null");
            return -1;
        }

        Coordinates wp1 = firstWaypoint.getCoordinates();
        Coordinates wp2 = secondWaypoint.getCoordinates();

        // Null or invalid coordinates also sort last; only when both are valid does LocationUtil
        // decide, given both points and the current latitude and longitude.
        if ((wp1 == null) || !wp1.isValid()) {
            if ((wp2 == null) || !wp2.isValid()) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if ((wp2 == null) || !wp2.isValid()) {
                return -1;
            } else {
                return LocationUtil.compareByDistance(wp1.lat, wp1.lng, wp2.lat, wp2.lng, currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }


    }

    /**
     * Orders by the scheduled-for-sorting date string; equal dates, or dates that are both
     * missing, fall back to compareByClusterAndFree.
     */
    public static int compareByTime(@NonNull Task t1, @NonNull Task t2) {
        final int timeCompareResult = compareDateStrings(t1.getScheduledAtForSorting(), t2.getScheduledAtForSorting());

        if (timeCompareResult == 0) {
            // time is the same, compare by cluster
            return compareByClusterAndFree(t1, t2);
        }

        return timeCompareResult;
    }

    /**
     * Empty or null strings go last, so compareDateStrings("", s) with a non-empty s returns 1.
     * Strings that fail to parse become null dates and also go last, so only two parsed dates
     * reach Date.compareTo, which orders them ascending.
     */
    public static int compareDateStrings(@Nullable String d1, @Nullable String d2) {
        boolean dateIsEmpty1 = TextUtils.isEmpty(d1);
        boolean dateIsEmpty2 = TextUtils.isEmpty(d2);

        if (dateIsEmpty1 && dateIsEmpty2) {
            return 0;
        } else if (dateIsEmpty1) {
            return 1;
        } else if (dateIsEmpty2) {
            return -1;
        }

        Date date1 = null;
        Date date2 = null;

        // A ParseException is swallowed without logging, while any other exception is logged with
        // its stack trace; either way the date stays null.
        try {
            date1 = TimeUtil.getDateFromFormattedDateString(d1);
        } catch (ParseException e) {
            e.getMessage();
        } catch (Exception e) {
            BringgLog.error("compareByTime", Utils.stackTraceToString(e));
        }

        try {
            date2 = TimeUtil.getDateFromFormattedDateString(d2);
        } catch (ParseException e) {
            e.getMessage();
        } catch (Exception e) {
            BringgLog.error("compareByTime", Utils.stackTraceToString(e));
        }

        if ((date1 == null) && (date2 == null)) {
            return 0;
        } else if (date1 == null) {
            return 1;
        } else if (date2 == null) {
            return -1;
        }

        return date1.compareTo(date2);
    }

    /**
     * Priority ascends, so a task with priority 1 comes before one with 3; equal priorities fall
     * to compareByClusterAndFree.
     */
    public static int compareByPriority(@NonNull Task task1, @NonNull Task task2) {
        // lower priority value goes first
        if (task1.getPriority() < task2.getPriority()) {
            return -1;
        }

        if (task1.getPriority() > task2.getPriority()) {
            return 1;
        }

        // priority is the same, compare by cluster
        return compareByClusterAndFree(task1, task2);
    }

    /**
     * Compare by cluster first, then by free
     */
    public static int compareByClusterAndFree(@NonNull Task obj1, @NonNull Task obj2) {
        // Cluster tasks come first, and when both are clusters a pickup comes before a non-pickup.
        // If both are pickups or neither is, the free check below still runs.
        if (obj1.isCluster() && !obj2.isCluster()) {
            return -1;
        } else if (obj2.isCluster() && !obj1.isCluster()) {
            return 1;
        } else if (obj1.isCluster() && obj2.isCluster()) {
            // pickup first
            if (obj1.isPickUp() && !obj2.isPickUp()) {
                return -1;
            } else if (obj2.isPickUp() && !obj1.isPickUp()) {
                return 1;
            }
        }

        // check free
        if (obj1.isFree() && obj2.isFree()) {
            return 0;
        }

        if (obj1.isFree()) {
            return 1;
        }
        if (obj2.isFree()) {
            return -1;
        }
        return 0;
    }

    /**
     * Null entries sort before non-null ones, the opposite of how the static helpers place missing
     * dates and waypoints.
     */
    public int compare(@Nullable TaskComparable taskComparable1, @Nullable TaskComparable taskComparable2) {
        if (taskComparable1 == null || taskComparable2 == null) {
            if (taskComparable1 == null && taskComparable2 == null) {
                return 0;
            } else {
                return (taskComparable1 == null) ? -1 : 1;
            }
        }
        // active break
        if (isActiveBreak(taskComparable1)) {
            if (isActiveBreak(taskComparable2)) {
                return 0;
            } else {
                return -1;
            }
        } else if (isActiveBreak(taskComparable2)) {
            return 1;
        }

        // run id / distance
        if (SortType.PRIORITY == sortType) {
            if (taskComparable1.getRunId() < taskComparable2.getRunId()) {
                return -1;
            }

            if (taskComparable1.getRunId() > taskComparable2.getRunId()) {
                return 1;
            }
        } else if (SortType.DISTANCE == sortType) {
            // Under DISTANCE two tasks return here, so the assigned, cluster, free and started
            // checks below never apply to them; mixed pairs continue.
            if ((taskComparable1 instanceof Task) && (taskComparable2 instanceof Task)) {
                return compareByDistanceThenCluster((Task) taskComparable1, (Task) taskComparable2, currentLocation);
            }
        }

        // task vs. task
        Location location = currentLocation;
        boolean isTask1 = taskComparable1 instanceof Task;
        boolean isTask2 = taskComparable2 instanceof Task;
        if (isTask1 && isTask2) {
            Task t1 = (Task) taskComparable1;
            Task t2 = (Task) taskComparable2;
            // NONE makes any two tasks equal; pairs of breaks and break-task pairs are still
            // ordered by the branches below.
            if (SortType.NONE == this.sortType) {
                return 0;
            }

            // Tasks assigned but not yet accepted come first, ahead of every end-placement flag.
            if (t1.isAssignedAndNotAccepted() && !t2.isAssignedAndNotAccepted()) {
                return -1;
            } else if (t2.isAssignedAndNotAccepted() && !t1.isAssignedAndNotAccepted()) {
                return 1;
            }

            // Each enabled flag pushes its kind of task after the rest and makes two tasks of that
            // kind equal, so later flags and the sort type never separate them; the flags apply in
            // the order cluster, free, started.
            if (this.clusterAtEnd) {
                if (t1.isCluster() && t2.isCluster()) {
                    return 0;
                }

                if (t1.isCluster()) {
                    return 1;
                }

                if (t2.isCluster()) {
                    return -1;
                }
            }

            if (this.freeAtEnd) {
                if (t1.isFree() && t2.isFree()) {
                    return 0;
                }

                if (t1.isFree()) {
                    return 1;
                }

                if (t2.isFree()) {
                    return -1;
                }
            }

            // started at end
            if (this.startedAtEnd) {
                if (t1.isStarted() && t2.isStarted()) {
                    return 0;
                }
                if (t1.isStarted()) {
                    return 1;
                }
                if (t2.isStarted()) {
                    return -1;
                }
            }

            // The sort type picks the final tie-break, and each of these helpers has its own
            // cluster and free fallbacks.
            switch (this.sortType) {
                case TIME:
                    return compareByTime(t1, t2);
                case PRIORITY:
                    return compareByPriority(t1, t2);
                case DISTANCE:
                    return compareByDistanceThenCluster(t1, t2, location);
                default:
                    return 0;
            }
        }

        // break vs. break
        else if ((taskComparable1 instanceof Break) && (taskComparable2 instanceof Break)) {
            Break b1 = (Break) taskComparable1;
            Break b2 = (Break) taskComparable2;

            // Breaks order by priority ascending, then by estimated start time compared as strings
            // ignoring case, not parsed as dates.
            if (b1.getPriority() < b2.getPriority()) {
                return -1;
            } else if (b1.getPriority() > b2.getPriority()) {
                return 1;
            } else {
                return b1.getEstimatedStartTime().compareToIgnoreCase(b2.getEstimatedStartTime());
            }
        }

        // task vs. break
        else if ((taskComparable1 instanceof Break) && (taskComparable2 instanceof Task)) {
            return compareBreakToTask((Break) taskComparable1, (Task) taskComparable2);
        } else if ((taskComparable1 instanceof Task) && (taskComparable2 instanceof Break)) {
            // Multiplying by -1 flips the result when the break is the second argument, so
            // swapping the pair gives the opposite sign.
            return compareBreakToTask((Break) taskComparable2, (Task) taskComparable1) * -1;
        }

        return 0;
    }

    @Override
    public int compare(@Nullable Object o, @Nullable Object o1) {
        // Bridges the raw Comparator interface; any argument that is not a TaskComparable throws
        // ClassCastException at the cast.
        return compare((TaskComparable) o, (TaskComparable) o1);
    }

    /**
     * An active break always comes before the task. Otherwise priority ascends, and on a tie the
     * break's estimated start time is compared as text with the task's scheduled-at string, not
     * with its sorting date.
     */
    public final int compareBreakToTask(@NonNull Break b, @NonNull Task t) {
        if (b.isActive()) {
            return -1;
        }

        if (b.getPriority() < t.getPriority()) {
            return -1;
        } else if (b.getPriority() > t.getPriority()) {
            return 1;
        } else {
            return b.getEstimatedStartTime().compareToIgnoreCase(t.getScheduledAt());
        }
    }

    /**
     * Distance decides first. On a tie, cluster tasks move up, pickups lead among clusters, and
     * two clusters that are both pickups or both non-pickups fall to compareByPriority; tied
     * non-cluster pairs stay equal.
     */
    public final int compareByDistanceThenCluster(@NonNull Task task1, @NonNull Task task2, @Nullable Location location) {
        int result = compareByDistance(task1, task2, location);

        // result is the same. move cluster tasks up
        if (result == 0) {
            if (task1.isCluster() && !task2.isCluster()) {
                return -1;
            } else if (task2.isCluster() && !task1.isCluster()) {
                return 1;
            } else if (task1.isCluster() && task2.isCluster()) {
                // pickup first
                if (task1.isPickUp() && !task2.isPickUp()) {
                    return -1;
                } else if (task2.isPickUp() && !task1.isPickUp()) {
                    return 1;
                } else {
                    // if sort order is the same, check priority
                    return compareByPriority(task1, task2);
                }
            }
        }

        return result;
    }

    /**
     * Only a Break whose isActive is true counts; a task never does.
     */
    public final boolean isActiveBreak(@NonNull TaskComparable taskComparable) {
        return (taskComparable instanceof Break) && ((Break) taskComparable).isActive();
    }
}
