/*
 * Reports shift preconditions exactly when the current configuration's pre-shift assignments
 * config is enabled, and reads it fresh on every call.
 */
package evlaria.shift

import evlaria.providers.ConfigProvider

class ShiftAssignmentsPreconditionsChecker(private val configProvider: ConfigProvider)
    : ShiftPreconditionsChecker {

    override fun getHasShiftPreconditions(): Boolean {
        return configProvider.configuration.preShiftAssignmentsConfig.isEnabled
    }

}
