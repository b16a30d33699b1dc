/*
 * Posts a comment for a task's waypoint through the connection's queued sending, stamped with the
 * last known location, and only logs the reply.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;

public class AddressCommentApiManager extends BaseApiManager implements AddressCommentApi {

    public AddressCommentApiManager(@NonNull HttpConnectionManager connection,
                                    @NonNull LastLocationProvider lastLocationProvider, @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Override
    public void commentAddress(long taskId, long wayPointId, String text) {
        // For task 12 and waypoint 7 the path is /tasks/12/way_points/7/comment_address.
        String uri = "/tasks/" + taskId + "/way_points/" + wayPointId + "/comment_address";
        JsonObject json = new JsonObject();
        json.addProperty("comment", text);
        // lat, lng and accuracy are added only when a last location is known; otherwise the
        // comment is sent without them.
        addCurrentLocation(json);

        connection.sendAPIPostRequestByQueue(uri, json, 0L, new HttpResponseCallback() {
            @Override
            public void onReceive(WrappedResponse response) {
                // The reply is only logged; nothing is returned or passed to errorCallback.
                BringgLog.debug("AddressCommentApiManager", response.toString());
            }
        });
    }
}
