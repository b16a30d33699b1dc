/*
 * Wraps ShiftActions for the driver SDK and turns StartShiftCallback and EndShiftCallback outcomes
 * into ShiftStartResult and ShiftEndResult values for a ResultCallback. There is no executor here.
 * Delegated results arrive on whatever thread ShiftActions calls back on, while early failures
 * arrive before the method returns. Only starting a shift looks at the network and the
 * configuration; ending needs only login and an active shift.
 */
package evlaria.driver.implementation

import evlaria.NetworkStateProvider
import evlaria.ShiftActions
import evlaria.account.LoginStateProvider
import evlaria.content.ResultCallback
import evlaria.driver.infrastructure.DriverShiftActions
import evlaria.driver.model.result.ShiftEndResult
import evlaria.driver.model.result.ShiftStartResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.shift.EndShiftCallback
import evlaria.shift.StartShiftCallback

/**
 * Checks run in order and the first failure is reported at once, on the caller's thread:
 * login, then the shift state, then (start only) network and mandatory pre-shift assignments,
 * which the driver SDK has no way to make. Otherwise the shift actions report the outcome.
 */
class DriverSdkShiftActions(private val configProvider: ConfigProvider,
                            private val loginStateProvider: LoginStateProvider,
                            private val shiftStateProvider: ShiftStateProvider,
                            private val networkStateProvider: NetworkStateProvider,
                            private val shiftActions: ShiftActions) : DriverShiftActions {

    override fun startShift(callback: ResultCallback<ShiftStartResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(ShiftStartResult.Error(ShiftStartResult.ErrorCode.NOT_LOGGED_IN))
            return
        }

        // This comes before the network check, so an offline driver who is already on shift gets
        // ALREADY_ON_SHIFT, not the offline code.
        if (shiftStateProvider.isOnShift) {
            callback.onResult(ShiftStartResult.Error(ShiftStartResult.ErrorCode.ALREADY_ON_SHIFT))
            return
        }

        if (!networkStateProvider.isNetworkAvailable()) {
            BringgLog.error(LogTag.START_SHIFT, "can't start shift, device is offline")
            // Offline and pre-shift failures use FAILED plus a StartShiftCallback result code, the
            // same slot that server response codes fill, so callers tell them apart by the code.
            callback.onResult(ShiftStartResult.Error(ShiftStartResult.ErrorCode.FAILED, StartShiftCallback.RESULT_CODE_DEVICE_OFFLINE))
            return
        }

        // The configuration is read on every call, so a change to the pre-shift setting applies
        // from the next start.
        if (configProvider.configuration.preShiftAssignmentsConfig.hasMandatoryAssignments) {
            BringgLog.error(LogTag.START_SHIFT, "can't start shift, configuration demands pre-shift assignments")
            callback.onResult(ShiftStartResult.Error(ShiftStartResult.ErrorCode.FAILED, StartShiftCallback.RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED))
            return
        }

        shiftActions.startShift(object : StartShiftCallback {
            override fun onShiftStarted() {
                callback.onResult(ShiftStartResult.Success)
            }

            // The server response code is logged and kept in the Error so the host can inspect it.
            override fun onShiftStartFailed(responseCode: Int) {
                BringgLog.error(LogTag.START_SHIFT, "start shift failed, responseCode=$responseCode")
                callback.onResult(ShiftStartResult.Error(ShiftStartResult.ErrorCode.FAILED, responseCode))
            }

            // The option to force a new shift is not offered. isForceTriggered is ignored and the
            // case ends as a plain failure with the same response code.
            override fun onShiftStartFailedWithOptionToForceNewShift(isForceTriggered: Boolean, responseCode: Int) {
                onShiftStartFailed(responseCode)
            }
        })
    }

    /**
     * No network or configuration check is made when ending a shift.
     */
    override fun endShift(callback: ResultCallback<ShiftEndResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(ShiftEndResult.Error(ShiftEndResult.ErrorCode.NOT_LOGGED_IN))
            return
        }

        if (!shiftStateProvider.isOnShift) {
            callback.onResult(ShiftEndResult.Error(ShiftEndResult.ErrorCode.NOT_ON_SHIFT))
            return
        }

        shiftActions.endShift(object : EndShiftCallback {
            override fun onEndShiftSuccess() {
                callback.onResult(ShiftEndResult.Success)
            }

            // As on start, the error code travels with FAILED.
            override fun onEndShiftFailure(errorCode: Int) {
                BringgLog.error(LogTag.END_SHIFT, "end shift failed, errorCode=$errorCode")
                callback.onResult(ShiftEndResult.Error(ShiftEndResult.ErrorCode.FAILED, errorCode))
            }

            // RetryLater is its own result case, not an Error, so the host can try again without
            // treating it as a failure.
            override fun onEndShiftRetryLater() {
                callback.onResult(ShiftEndResult.RetryLater)
            }
        })
    }
}
