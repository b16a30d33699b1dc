/*
 * Starts and ends the driver's shift, each reporting its outcome through a ResultCallback.
 */
package evlaria.driver.infrastructure

import evlaria.content.ResultCallback
import evlaria.driver.model.result.ShiftEndResult
import evlaria.driver.model.result.ShiftStartResult

interface DriverShiftActions {
    fun startShift(callback: ResultCallback<ShiftStartResult>)
    fun endShift(callback: ResultCallback<ShiftEndResult>)
}
