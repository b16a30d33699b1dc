/*
 * Declares task start, check-in and check-out reports identified by task and waypoint ids.
 */
package evlaria.connection.http.api;

public interface SilentReportTaskApi {

    void reportSilentStart(long taskId);

    void reportSilentCheckIn(long taskId, long wayPointId);

    void reportSilentCheckOut(long taskId, long wayPointId);
}
