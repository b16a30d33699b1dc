/*
 * Callback that receives the created pending shift or a failure error code.
 */
package evlaria.shift

interface CreatePendingShiftCallback {

    fun onPendingShiftCreated(shift: Shift)

    fun onPendingShiftCreationFailed(errorCode: Int)
}
