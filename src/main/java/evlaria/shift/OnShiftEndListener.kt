/*
 * Listener told when ending a shift is approved or is still waiting for a response.
 */
package evlaria.shift

interface OnShiftEndListener {
    fun onEndShiftApproved()
    fun onWaitingForEndShiftResponse()
}
