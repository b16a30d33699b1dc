/*
 * Parses the shifts array of a JSON object into Shift objects as soon as the result is
 * constructed.
 */
package evlaria.shift

import org.json.JSONObject

class ShiftsResult(jsonObject: JSONObject) {

    companion object {

        const val JSON_FIELD_NAME_SHIFTS = "shifts"

    }

    /**
     * Always assigned during init. When the shifts array is absent, this is an empty list.
     */
    lateinit var shifts: List<Shift>

    init {
        parseShifts(jsonObject)
    }

    private fun parseShifts(jsonObject: JSONObject) {
        val shifts = mutableListOf<Shift>()

        val shiftJsonArray = jsonObject.optJSONArray(JSON_FIELD_NAME_SHIFTS)
        if (shiftJsonArray != null) {
            val currentUserShiftCount: Int = shiftJsonArray.length()
            for (i in 0 until currentUserShiftCount) {
                // org.json's getJSONObject throws on a non-object element instead of returning
                // null, so one such element makes construction fail.
                shiftJsonArray.getJSONObject(i)?.let {
                    shifts.add(Shift(it))
                }
            }
        }

        this.shifts = shifts
    }

}
