/*
 * Sends shift-status requests to ShiftsApi and chooses between the queued and the direct request.
 * Until shiftStateInitialized is set, a request goes out only when no status fetch is outstanding
 * and the listener has no start or end request waiting; otherwise the callback is parked in
 * pendingShiftCallback. Responses go to ShiftStatusRequestCallback, which gets this fetcher and
 * the caller's callback.
 */
package evlaria.shift;

import internal.callbacks.ShiftResultDispatcher;
import internal.callbacks.ShiftStatusRequestCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.ShiftsApi;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.services.controllers.ServiceController;

import java.util.List;

import org.json.JSONObject;

public class ShiftsFetcher {
    /**
     * Gate for the startup path; it is set through setShiftStateInitialized.
     */
    public boolean shiftStateInitialized;
    /**
     * Set to true before every status request; hasWaitingForGetShiftFromServer reads it.
     */
    public boolean waitingForGetShiftFromServer;

    @NonNull
    public final ShiftStateListener listener;
    @NonNull
    public final ShiftsApi shiftsApi;
    @NonNull
    public final ServiceController serviceController;
    /**
     * Holds only the latest deferred callback; a later deferral replaces it.
     */
    @Nullable
    public GetShiftResultCallback pendingShiftCallback;

    public ShiftsFetcher(
            @NonNull ShiftsApi shiftsApi,
            @NonNull ShiftStateListener listener,
            @NonNull ServiceController serviceController
    ) {
        this.listener = listener;
        this.shiftsApi = shiftsApi;
        this.serviceController = serviceController;
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setShiftStateInitialized(ShiftsFetcher fetcher, boolean initialized) {
        fetcher.shiftStateInitialized = initialized;
        return initialized;
    }

    /**
     * Once initialized, every call fetches. Before that, the flag is checked again under the lock
     * so only one thread decides; the call then either fetches or parks the callback, and returns
     * in both cases.
     */
    public void getShiftStatusFromRemote(@NonNull String deviceId, @NonNull GetShiftResultCallback callback) {
        if (!shiftStateInitialized) {
            synchronized (this) {
                if (!shiftStateInitialized) {
                    boolean hasPendingRequests = waitingForGetShiftFromServer || listener.hasPendingRequestsStartEndShift();
                    if (!hasPendingRequests) {
                        fetchShiftStatus(deviceId, callback);
                        BringgLog.info(LogTag.GET_SHIFT, "getShiftStatusFromRemote isShiftStateInitialized = false");
                    } else {
                        pendingShiftCallback = callback;
                        BringgLog.info(LogTag.GET_SHIFT, "ignoring request, hasPendingRequests");
                    }
                    return;
                }
            }
        }

        fetchShiftStatus(deviceId, callback);
    }

    /**
     * Same startup gate as getShiftStatusFromRemote, but the request always goes to
     * getShiftStatusWithoutQueue instead of through the queue choice in fetchShiftStatus.
     */
    public void syncShiftStateWithServerForceBypassQueue(String deviceId, @NonNull GetShiftResultCallback callback) {
        if (!shiftStateInitialized) {
            synchronized (this) {
                if (!shiftStateInitialized) {
                    boolean hasPendingRequests = waitingForGetShiftFromServer || listener.hasPendingRequestsStartEndShift();
                    if (!hasPendingRequests) {
                        waitingForGetShiftFromServer = true;
                        shiftsApi.getShiftStatusWithoutQueue(deviceId, new ShiftStatusRequestCallback(this, callback));
                        BringgLog.info(LogTag.GET_SHIFT, "syncShiftStateWithServerForceBypassQueue isShiftStateInitialized = false");
                    } else {
                        pendingShiftCallback = callback;
                        BringgLog.info(LogTag.GET_SHIFT, "ignoring request, hasPendingRequests");
                    }
                    return;
                }
            }
        }

        waitingForGetShiftFromServer = true;
        shiftsApi.getShiftStatusWithoutQueue(deviceId, new ShiftStatusRequestCallback(this, callback));
    }

    public boolean hasWaitingForGetShiftFromServer() {
        return waitingForGetShiftFromServer;
    }

    public List<Shift> fetchShiftsHistory() {
        return shiftsApi.fetchShiftsHistory();
    }

    /**
     * Uses the queued request only when a raw start or end flag is set, the listener is on shift
     * and the shift service is running. For example, being on shift with the service active but no
     * flag set goes direct. On the direct path the callback is wrapped in ShiftResultDispatcher.
     */
    public final void fetchShiftStatus(String deviceId, @NonNull GetShiftResultCallback callback) {
        waitingForGetShiftFromServer = true;
        boolean hasPendingRequests = listener.hasPendingShiftStateRequests();
        boolean onShift = listener.isOnShift();
        boolean shiftServiceActive = serviceController.isShiftServiceActive();

        if (hasPendingRequests && onShift && shiftServiceActive) {
            BringgLog.info(LogTag.GET_SHIFT, "using queue - " +
                    "onShift="+onShift+", shiftServiceActive="+shiftServiceActive+", hasPendingShiftStateRequests="+ hasPendingRequests);
            shiftsApi.getShiftStatusByQueue(deviceId, new ShiftStatusRequestCallback(this, callback));
        } else {
            BringgLog.info(LogTag.GET_SHIFT, "not using queue - " +
                    "onShift="+onShift+", shiftServiceActive="+shiftServiceActive+", hasPendingShiftStateRequests="+ hasPendingRequests);
            ShiftResultDispatcher finalCallback = new ShiftResultDispatcher(this, callback);
            waitingForGetShiftFromServer = true;
            shiftsApi.getShiftStatusWithoutQueue(deviceId, new ShiftStatusRequestCallback(this, finalCallback));
        }
    }

    /**
     * ShiftStatusUpdater implements this. Of the two pending-request checks, only
     * hasPendingRequestsStartEndShift applies its 10-second start window.
     */
    public interface ShiftStateListener {
        boolean hasPendingRequestsStartEndShift();
        boolean hasPendingShiftStateRequests();
        boolean isOnShift();
        @NonNull
        Shift getShift();
        @NonNull
        Shift parseAndSetShiftResult(@Nullable JSONObject responseJson);
    }
}
