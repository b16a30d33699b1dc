package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.models.LocationReportData;

import java.util.Collection;

/**
 * Location reporting. updateLocation reports one point, together with the tasks that are on the
 * way, and returns a boolean. updateLocationHistory sends a batch and reports through an optional
 * callback that may be null.
 */
public interface UpdateLocationApi {

    /**
     * Report to server about driver's current location
     * @param locationToReport current location to report
     * @param tasks list of tasks that are on the way,
     *              add  original location of the tasks to the body
     */
    boolean updateLocation(@NonNull final LocationReportData locationToReport, @NonNull final LongSparseArray<Long> tasks, @NonNull final String tracker);


    /**
     * Report to server about a batch of driver's locations.
     * @param locations represents list of locations to report
     * @param callback invoke after updating is successful or failed
     */
    void updateLocationHistory(@NonNull Collection<LocationReportData> locations, @Nullable HttpResponseCallback callback);

}
