/*
 * Lets callers check, start and stop the shift service.
 */
package evlaria.services.controllers

interface ServiceController {
    fun isShiftServiceActive(): Boolean
    fun startShiftService()
    fun stopShiftService()
}
