/*
 * Keeps the device's current shift in memory, mirrors it to key-value storage and ShiftStorage,
 * and sends start and end shift requests through ShiftsApi. Each start or end request sets a
 * waiting flag that is also persisted, so the constructor can restore it after a restart. Server
 * answers go through parseAndSetShiftResult or handleShiftUpdate, which replace the in-memory
 * shift, save it on the disk executor, update the stored current id and remote flag, and start the
 * shift service when the shift is on. Status reads go through ShiftsFetcher, which calls back into
 * this class as its ShiftStateListener. Start-shift outcomes from the server reach callers through
 * the main-thread executor.
 */
package evlaria.shift;

import internal.callbacks.EndShiftResponseCallback;
import internal.callbacks.GetShiftStatusResponseCallback;
import internal.callbacks.StartShiftResponseCallback;

import android.location.Location;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.actions.UserStateActionsProvider;
import evlaria.connection.http.api.ShiftsApi;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.enums.DriverActionRule;
import evlaria.providers.BatteryStateProvider;
import evlaria.providers.ConfigProvider;
import evlaria.services.controllers.ServiceController;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.Executors;

import java.util.List;

import org.json.JSONObject;

public class ShiftStatusUpdater implements ShiftStatusProvider, ShiftsFetcher.ShiftStateListener {
    public final String deviceId;

    /**
     * Filled lazily by getShift from the stored current id, and replaced on every server update.
     */
    @Nullable
    public Shift shift;
    /**
     * Shift made by requestCreatePendingShift; its id goes with the next start request, and it is
     * cleared once a shift with a non-zero id arrives.
     */
    @Nullable
    public Shift pendingShift;
    @Nullable
    public List<Achievement> achievements;
    /**
     * Persisted under "start_shift_mode". It is read through isStartShiftRecent, so a flag set
     * more than 10 seconds ago no longer blocks a new start.
     */
    public boolean waitingForStartShiftResponse;
    /**
     * Persisted under "end shift mode" with no time limit; in this class only
     * stopWaitingForEndShiftResponse clears it.
     */
    public boolean waitingForEndShiftResponse;

    @NonNull
    public final BatteryStateProvider batteryStateProvider;
    @NonNull
    public final ShiftsApi shiftsApi;
    @NonNull
    public final ShiftStorage shiftStorage;
    @NonNull
    public final KeyValueStorage keyValueStorage;
    @NonNull
    public final ServiceController serviceController;
    @NonNull
    public final ConfigProvider configProvider;
    @NonNull
    public final Executors executors;

    /**
     * Built in the constructor with this updater as its listener, so the fetcher can read the
     * waiting flags and the on-shift state.
     */
    public ShiftsFetcher shiftsFetcher;

    public ShiftStatusUpdater(
            @NonNull ShiftsApi shiftsApi,
            @NonNull ShiftStorage shiftStorage,
            @NonNull KeyValueStorage keyValueStorage,
            @NonNull BatteryStateProvider batteryStateProvider,
            @NonNull String deviceId,
            @NonNull ServiceController serviceController,
            @NonNull ConfigProvider configProvider,
            @NonNull Executors executors) {
        this.shiftsApi = shiftsApi;
        this.batteryStateProvider = batteryStateProvider;
        this.shiftStorage = shiftStorage;
        this.keyValueStorage = keyValueStorage;
        this.deviceId = deviceId;
        // A start request from before a restart counts only if it was sent less than 10 seconds
        // ago; for example, a request saved at t and read at t+12000 ms gives false.
        waitingForStartShiftResponse = keyValueStorage.getBoolean("start_shift_mode", false) && isStartShiftRecent();
        // The end-shift wait is restored as stored, with no time check.
        waitingForEndShiftResponse = keyValueStorage.getBoolean("end shift mode", false);
        this.serviceController = serviceController;
        this.executors = executors;

        shiftsFetcher = new ShiftsFetcher(shiftsApi, this, serviceController);
        this.configProvider = configProvider;
    }

    /**
     * Writes run on the disk executor, not on the caller's thread. A null shift is ignored.
     */
    public final void persistShift(Shift shift) {
        if (shift != null) {
            executors.disk().execute(() -> shiftStorage.updateShift(shift));
        }
    }

    /**
     * Takes a server-reported shift as the new state. Every update is logged and persisted, and a
     * zero id or an off shift counts as ended.
     */
    public final void handleShiftUpdate(@NonNull Shift shift) {
        BringgLog.info("ShiftStatusProvider", "updating shift\n" +
                "  local=" + this.shift + "\n" +
                "updated=" + shift
        );
        this.shift = shift;
        long shiftId = shift.getId();

        persistShift(shift);

        // A real shift id means the pending shift has been used up.
        if (shiftId != 0) {
            pendingShift = null;
        }

        // Ended case: stop waiting for the end response and drop the stored id and the remote
        // flag.
        if (shiftId == 0 || shift.isOff()) {
            BringgLog.info(LogTag.END_SHIFT, "got shift ended response from remote");
            stopWaitingForEndShiftResponse();
            keyValueStorage.remove("pref_shift_from_remote");
            keyValueStorage.remove("current_shift_id");
        } else if (shift.isOn()) {
            BringgLog.info(LogTag.START_SHIFT, "got started shift response from remote");
            keyValueStorage.save("current_shift_id", shiftId);
            keyValueStorage.save("pref_shift_from_remote", true);
            startShiftStateLogic();
        }
    }

    public final UserStateActionsProvider getUserStateActionsProvider() {
        return configProvider.getConfiguration().getUserStateActionsProvider();
    }

    /**
     * Checks the before-start actions first. A failure is reported at once, with code 8 if the
     * actions were not displayed or 7 if mandatory ones are unfulfilled, and no request is sent.
     */
    public void startShiftAndWaitForApproval(boolean forceNewShift, @NonNull StartShiftCallback callback) {
        final DriverActionRule actionRule = DriverActionRule.BEFORE_START_SHIFT;

        if (!getUserStateActionsProvider().areActionsDisplayed(actionRule)) {
            BringgLog.error("startShiftAndWaitForApproval", "failed - actions not displayed");
            callback.onShiftStartFailedWithOptionToForceNewShift(forceNewShift, StartShiftCallback.RESULT_CODE_ACTIONS_NOT_DISPLAYED);
            return;
        }

        if (getUserStateActionsProvider().areMandatoryActionsNotFulfilled(actionRule)) {
            BringgLog.error("startShiftAndWaitForApproval", "failed - actions not fulfilled");
            callback.onShiftStartFailedWithOptionToForceNewShift(forceNewShift, StartShiftCallback.RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED);
            return;
        }

        startShiftAndMonitorResponse(forceNewShift, false, callback);
    }

    /**
     * Path with no action checks and no caller callback; shouldStartNow is passed as true.
     */
    public void startShiftAndNotifyServer(boolean forceNewShift) {
        startShiftAndMonitorResponse(forceNewShift, true, null);
    }

    /**
     * Refuses a new request while one sent under 10 seconds ago is outstanding or a shift is
     * already on. In the on-shift case, a callback that was passed in is told the shift started.
     */
    public void startShiftAndMonitorResponse(boolean forceNewShift, boolean shouldStartNow, @Nullable StartShiftCallback callback) {
        if (isWaitingForStartShiftResponse() || isOnShift()) {
            BringgLog.warn("ShiftStatusProvider", "startShiftAndMonitorResponseStatus - cannot request start shift: isWaitingForStartShiftResponse = " + isWaitingForStartShiftResponse() + ", isOnShift = " + isOnShift());
            if (callback != null && isOnShift()) {
                callback.onShiftStarted();
            }
            return;
        }

        // Starting clears any leftover end-shift wait, which would otherwise keep
        // hasPendingRequestsStartEndShift true.
        stopWaitingForEndShiftResponse();

        BringgLog.debug("ShiftStatusProvider", "start waiting for start shift response");
        waitingForStartShiftResponse = true;
        // isStartShiftRecent measures from this timestamp, both now and after a restart.
        keyValueStorage.save("key_last_start_shift_ms", System.currentTimeMillis());
        keyValueStorage.save("start_shift_mode", true);
        // Sends the pending shift's id if one was created, else 0; the response callback gets this
        // updater and the caller's callback.
        shiftsApi.startShift(pendingShift != null ? pendingShift.getId() : 0, deviceId, forceNewShift, shouldStartNow, new StartShiftResponseCallback(this, callback));
    }

    /**
     * On success the parsed shift becomes pendingShift for the next start request. On failure
     * pendingShift is cleared and the response code is passed on.
     */
    public void requestCreatePendingShift(boolean forcePendingShift, @NonNull CreatePendingShiftCallback callback) {
        shiftsApi.createPendingShift(deviceId, forcePendingShift, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                ShiftResult shiftResult = new ShiftResult(responseJson);
                pendingShift = shiftResult.shift;
                callback.onPendingShiftCreated(pendingShift);
            }

            @Override
            public void onError(int statusCode, int responseCode, String message) {
                BringgLog.error("Start pending shift", "onErrorStartPendingShift, responseCode=" + responseCode);
                pendingShift = null;
                callback.onPendingShiftCreationFailed(responseCode);
            }
        });
    }

    /**
     * Builds a running shift from an id supplied from outside, with no server round trip. The
     * remote flag it saves makes parseAndSetShiftResult keep shifts flagged as belonging to a
     * different device.
     */
    public void startShiftFromRemote(long shiftId) {
        stopWaitingForEndShiftResponse();
        shift = new Shift(shiftId);
        shift.start();
        keyValueStorage.save("pref_shift_from_remote", true);
        keyValueStorage.save("current_shift_id", shiftId);
        persistShift(shift);
        pendingShift = null;
        startShiftStateLogic();
    }

    /**
     * Runs the same action checks as start, reusing StartShiftCallback codes 8 and 7. The shift is
     * ended locally before the request goes out, so isOnShift turns false at once, whatever the
     * server answers.
     */
    public void endShift(@NonNull EndShiftCallback callback, @Nullable Location lastLocation) {
        final DriverActionRule actionRule = DriverActionRule.BEFORE_END_SHIFT;
        if (!getUserStateActionsProvider().areActionsDisplayed(actionRule)) {
            BringgLog.error(LogTag.END_SHIFT, "failed - actions not displayed");
            callback.onEndShiftFailure(StartShiftCallback.RESULT_CODE_ACTIONS_NOT_DISPLAYED);
            return;
        }

        if (getUserStateActionsProvider().areMandatoryActionsNotFulfilled(actionRule)) {
            BringgLog.error(LogTag.END_SHIFT, "failed - actions not fulfilled");
            callback.onEndShiftFailure(StartShiftCallback.RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED);
            return;
        }

        BringgLog.info(LogTag.END_SHIFT, "endShift called, starting end shift request logic");
        endShiftLocally();
        // The flag is set and persisted only once; repeated calls while waiting leave it as is but
        // still send another request.
        if (!isWaitingForEndShiftResponse()) {
            BringgLog.debug("ShiftStatusProvider", "waiting for end shift response");
            waitingForEndShiftResponse = true;
            keyValueStorage.save("end shift mode", true);
        }
        // Sends the current battery level and the last location, which may be null, with the end
        // request.
        shiftsApi.endShift(batteryStateProvider.getBatteryState().getLevel(), lastLocation, new EndShiftResponseCallback(this, callback));
    }

    /**
     * Acts only on a running shift: it ends it, persists it and drops the stored id. Otherwise
     * nothing happens.
     */
    public void endShiftLocally() {
        Shift shift = getShift();
        if (shift != null && shift.isOn()) {
            shift.end();
            persistShift(shift);
            keyValueStorage.remove("pref_shift_from_remote");
            keyValueStorage.remove("current_shift_id");
            BringgLog.info(LogTag.END_SHIFT, "shift ended locally, " +
                    "shift=" + shift + ", " +
                    "time on shift=" + DateUtils.formatElapsedTime(shift.getTimeFromStart()));
        }
    }

    public void stopWaitingForEndShiftResponse() {
        BringgLog.debug("ShiftStatusProvider", "stopped waiting for end shift response");
        waitingForEndShiftResponse = false;
        keyValueStorage.save("end shift mode", false);
    }

    public void stopShiftService() {
        stopWaitingForEndShiftResponse();
        serviceController.stopShiftService();
    }

    /**
     * Forwards the acknowledgement with this device's id added; the callback may be null.
     */
    public void shiftAck(
            int workPlanAckPrioritizationStatus,
            long workPlanId,
            String batchId,
            @Nullable HttpResponseCallback callback) {
        shiftsApi.shiftAck(workPlanAckPrioritizationStatus, workPlanId, deviceId, batchId, callback);
    }

    /**
     * Applies the response first, then reports success only if the resulting shift is on;
     * otherwise it reports failure with code 0.
     */
    public void onStartShiftResponse(JSONObject responseJson, @Nullable StartShiftCallback callback) {
        parseAndSetShiftResult(responseJson);

        if (callback != null) {
            if (shift != null && shift.isOn()) {
                executors.mainThread().execute(callback::onShiftStarted);
            } else {
                executors.mainThread().execute(() -> callback.onShiftStartFailed(0));
            }
        }
    }

    /**
     * Called on every on-shift update, so startShiftService may run while the service is already
     * active; the log records which.
     */
    public void startShiftStateLogic() {
        BringgLog.info(LogTag.START_SHIFT, "startShiftStateLogic, starting foreground service now, " +
                "currentForegroundServiceState=" + (serviceController.isShiftServiceActive() ? "RUNNING" : "DOWN"));
        serviceController.startShiftService();
    }

    @NonNull
    @Override
    public Shift parseAndSetShiftResult(@Nullable JSONObject responseJson) {
        ShiftResult shiftResult = new ShiftResult(responseJson);
        Shift updatedShift = shiftResult.shift;
        achievements = shiftResult.achievements;
        if (updatedShift.differentDeviceId && !shiftStartedFromRemote()) {
            BringgLog.info(LogTag.GET_SHIFT, "different device");
            updatedShift = new Shift();
        }
        handleShiftUpdate(updatedShift);
        return updatedShift;
    }

    public boolean shiftStartedFromRemote() {
        return keyValueStorage.getBoolean("pref_shift_from_remote", false);
    }

    public void getShiftStatusFromRemote(@NonNull GetShiftResultCallback callback) {
        shiftsFetcher.getShiftStatusFromRemote(deviceId, new GetShiftStatusResponseCallback(this, callback));
    }

    public void syncShiftStateWithServerForceBypassQueue(@NonNull GetShiftResultCallback callback) {
        shiftsFetcher.syncShiftStateWithServerForceBypassQueue(deviceId, new GetShiftStatusResponseCallback(this, callback));
    }

    /**
     * Applies the 10-second window to the start flag; ShiftsFetcher uses this to decide whether to
     * defer its startup fetch.
     */
    @Override
    public boolean hasPendingRequestsStartEndShift() {
        return isWaitingForStartShiftResponse() || isWaitingForEndShiftResponse();
    }

    /**
     * Reads the raw flags with no time window; ShiftsFetcher uses this to choose the queued
     * request.
     */
    @Override
    public boolean hasPendingShiftStateRequests() {
        return waitingForStartShiftResponse||waitingForEndShiftResponse;
    }

    /**
     * Maps server error codes for the caller. For codes 1 and 6 it fetches the status again and
     * reports started or failed from that result. Codes 2 to 5 pass through unchanged, and -1 or
     * any other code is reported as -1. Without a callback, only the log is written.
     */
    public void onStartShiftError(int responseCode, StartShiftCallback callback) {
        BringgLog.error("Start shift", "onErrorStartShiftResponse, responseCode=" + responseCode);
        if (callback != null) {
            switch (responseCode) {
                case StartShiftCallback.RESULT_CODE_ONGOING_ALREADY_EXISTS:
                case StartShiftCallback.RESULT_CODE_THE_GIVEN_SHIFT_ALREADY_STARTED:
                    BringgLog.info(LogTag.START_SHIFT, "already ongoing");
                    getShiftStatusFromRemote(new GetShiftResultCallback() {
                        @Override
                        public void onGetShiftStatusResult(@NonNull Shift shift) {
                            handleShiftUpdate(shift);
                            if (shift.isOn()) {
                                executors.mainThread().execute(callback::onShiftStarted);
                            } else {
                                executors.mainThread().execute(()->callback.onShiftStartFailed(responseCode));
                            }
                        }

                        @Override
                        public void onGetShiftStatusFailed(@Nullable Shift shift) {
                            executors.mainThread().execute(()->callback.onShiftStartFailed(responseCode));
                        }
                    });
                    break;
                case StartShiftCallback.RESULT_CODE_ANOTHER_DEVICE:
                case StartShiftCallback.RESULT_CODE_DISTANCE_FROM_WORKPLACE:
                case StartShiftCallback.RESULT_CODE_TIME_OF_DAY:
                case StartShiftCallback.RESULT_CODE_DISTANCE_TO_WORKPLACE_AND_TIME_OF_DAY:
                    executors.mainThread().execute(()->callback.onShiftStartFailed(responseCode));
                    break;
                case StartShiftCallback.RESULT_CODE_GENERAL_ERROR:
                default:
                    executors.mainThread().execute(()->callback.onShiftStartFailed(StartShiftCallback.RESULT_CODE_GENERAL_ERROR));
            }
        }
    }

    @NonNull
    @Override
    public Shift getShift() {
        if (shift == null) {
            Shift foundShift;
            long shiftId = keyValueStorage.getLong("current_shift_id");
            if (shiftId == 0) {
                shift = new Shift();
            } else if((foundShift=shiftStorage.getShiftById(shiftId)) == null) {
                shift = new Shift();
            } else {
                shift = foundShift;
            }
        }
        return shift;
    }

    public List<Shift> fetchShiftsHistory() {
        return shiftsFetcher.fetchShiftsHistory();
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }

    /**
     * True while less than 10000 ms have passed since the last start request; 9999 ms gives true,
     * 10000 ms gives false.
     */
    public boolean isStartShiftRecent() {
        return System.currentTimeMillis() - keyValueStorage.getLong("key_last_start_shift_ms") < 10000L;
    }

    @Override
    public boolean isOnShift() {
        return getShift().isOn();
    }

    public boolean isWaitingForStartShiftResponse() {
        return waitingForStartShiftResponse && isStartShiftRecent();
    }

    @Override
    public boolean isWaitingForEndShiftResponse() {
        return waitingForEndShiftResponse;
    }

    @Override
    public long getShiftIdByRule(@NonNull DriverActionRule rule) {
        switch (rule) {
            case BEFORE_START_SHIFT:
                return pendingShift != null ? pendingShift.getId() : 0;
            case BEFORE_END_SHIFT:
                return shift != null ? shift.getId() : keyValueStorage.getLong("current_shift_id");
        }
        return 0;
    }
}
