/*
 * Callback that receives the started pending shift, or a failure with an error code and a
 * force-start flag.
 */
package evlaria.shift

interface StartPendingShiftCallback {

    fun onStartPendingShiftSucceed(shift: Shift)

    fun onStartPendingShiftFailed(forceStartShift: Boolean, errorCode: Int)

}
