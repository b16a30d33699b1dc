/*
 * Pairs an acknowledgement type with an optional message. The companion defines seven integer
 * codes, 0 through 6, for the type values.
 */
package evlaria.shift

data class ShiftAck(val type: Int, val message: String?) {

    companion object {

        const val SHIFT_STARTED_SUCCESSFULLY = 0
        const val SHIFT_ENDED_SUCCESSFULLY = 1
        const val SHIFT_ALREADY_EXISTS = 2
        const val SHIFT_ALREADY_OFF = 3
        const val SHIFT_ID_IS_MISSING = 4
        const val SHIFT_ID_IS_DIFFERENT_FROM_LOCAL_SHIFT_ID = 5
        const val WRONG_DEVICE_ID = 6

    }

}
