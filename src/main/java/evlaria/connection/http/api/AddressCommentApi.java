/*
 * Declares one call that attaches a text comment to a task's waypoint.
 */
package evlaria.connection.http.api;

public interface AddressCommentApi {
    void commentAddress(long taskId, long wayPointId, String text);
}
