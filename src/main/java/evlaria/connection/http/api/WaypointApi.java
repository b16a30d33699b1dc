/*
 * Declares the way point server operations that WayPointApiManager implements. The methods marked
 * AnyThread return nothing, so callers learn no result from them. updateEta is marked WorkerThread
 * because it waits for the server and returns the response JSON, which can be null.
 */
package evlaria.connection.http.api;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;

import evlaria.actions.ActionData;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.models.InventoryItem;
import evlaria.models.WayPointUpdatedDataFromApp;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public interface WaypointApi {

    void submitForm(@NonNull ActionData actionData, @NonNull Map<String, Object> form,
                    long formId, @Nullable ResponseCallback responseCallback);

    void updateWayPoint(@NonNull WayPointUpdatedDataFromApp waypointUpdatedDataFromApp);

    void updateAnswersFlow(@NonNull ActionData actionData);

    @AnyThread
    void massCheckIn(@NonNull long[] taskIds);

    @AnyThread
    void finishPickup(@NonNull Collection<Long> wayPointIds,
                      @Nullable Collection<InventoryItem> inventories);

    @AnyThread
    void missedWayPoints(@NonNull long[] wayPointIds);

    @AnyThread
    void checkIn(long taskId, long wayPointId,
                 int activationType, @Nullable JsonObject data);

    @AnyThread
    void checkout(long taskId, long wayPointId, int activationType);

    @Nullable
    @WorkerThread
    JSONObject updateEta(long wayPointId, long eta);
}
