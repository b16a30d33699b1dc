/*
 * Gets a shift id per rule; the validity check accepts a null rule.
 */
package evlaria.providers

import evlaria.models.enums.DriverActionRule

interface ShiftByRuleProvider {
    fun getShiftIdByRule(rule: DriverActionRule): Long
    
    fun isShiftStateValid(rule: DriverActionRule?): Boolean
    
}
