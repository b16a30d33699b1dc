package evlaria.actions

import evlaria.models.configuration.DriverActionItem
import evlaria.models.enums.DriverActionRule

/**
 * The driver actions that the configuration asks for around a shift change (before starting or
 * ending a shift). The SDK shows none of them itself, so a rule with actions counts as not
 * displayed, and a rule with a mandatory action as not fulfilled.
 */
class UserStateActionsProvider(private val driverActions: Set<DriverActionItem>) {

    /** True when [rule] asks for no action, so there is nothing that had to be shown. */
    fun areActionsDisplayed(rule: DriverActionRule): Boolean = driverActions.none { it.rule == rule }

    /** True when [rule] asks for a mandatory action. */
    fun areMandatoryActionsNotFulfilled(rule: DriverActionRule): Boolean =
        driverActions.any { it.rule == rule && it.isMandatory }
}
