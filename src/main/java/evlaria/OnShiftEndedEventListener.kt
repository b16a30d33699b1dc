package evlaria

/**
 * Told when the server reports that the current shift has ended.
 */
fun interface OnShiftEndedEventListener {
    fun onShiftEnded()
}
