/*
 * Reads four take-ownership flags from a JSON object once, at construction, and exposes them
 * through the TakeOwnershipConfiguration interface. Each flag falls back to its default when its
 * key is missing or not readable as a boolean. The no-argument constructor therefore turns off
 * driver ownership and new-order ownership, and turns on approval and creating from cancelled
 * tasks.
 */
package evlaria.models.configuration

import org.json.JSONObject

class TakeOwnershipConfig(jsonObject: JSONObject) : TakeOwnershipConfiguration {

    constructor() : this(JSONObject())

    private val allowDriverToTakeOwnership =
        jsonObject.optBoolean(PARAM_NAME_ALLOW_DRIVER_TO_TAKE_OWNERSHIP, DEFAULT_ALLOW_DRIVER_TO_TAKE_OWNERSHIP)
    private val allowOwnershipOfNewOrders =
        jsonObject.optBoolean(PARAM_NAME_ALLOW_OWNERSHIP_OF_NEW_ORDERS, DEFAULT_ALLOW_OWNERSHIP_OF_NEW_ORDERS)
    private val takeOwnershipWithApproval = jsonObject.optBoolean(
        PARAM_NAME_TAKE_OWNERSHIP_WITH_APPROVAL,
        DEFAULT_TAKE_OWNERSHIP_WITH_APPROVAL
    )
    private val allowCreateOderOnCancelledTask =
        jsonObject.optBoolean(PARAM_NAME_ALLOW_CREATING_FROM_CANCELLED_ORDER, DEFAULT_NAME_ALLOW_CREATING_FROM_CANCELLED_ORDER)

    /**
     * These getters return values fixed at construction, so later changes to the JSON object are
     * not seen.
     */
    override val isAllowDriverToTakeOwnership: Boolean
        get() = allowDriverToTakeOwnership

    override val isAllowOwnershipOfNewOrders: Boolean
        get() = allowOwnershipOfNewOrders

    override val isTakeOwnershipWithApproval: Boolean
        get() = takeOwnershipWithApproval

    override val isTakeOwnershipAllowCreatingFromCancelledOrder: Boolean
        get() = allowCreateOderOnCancelledTask

    companion object {
        const val PARAM_NAME_ALLOW_DRIVER_TO_TAKE_OWNERSHIP = "allow_driver_to_take_ownership"
        const val DEFAULT_ALLOW_DRIVER_TO_TAKE_OWNERSHIP = false
        const val PARAM_NAME_ALLOW_OWNERSHIP_OF_NEW_ORDERS = "allow_ownership_of_new_orders"
        const val DEFAULT_ALLOW_OWNERSHIP_OF_NEW_ORDERS = false
        const val PARAM_NAME_TAKE_OWNERSHIP_WITH_APPROVAL = "take_ownership_with_approval"
        /**
         * Approval defaults to true, unlike the two allow flags above, so ownership needs approval
         * unless the config turns it off.
         */
        const val DEFAULT_TAKE_OWNERSHIP_WITH_APPROVAL = true
        const val PARAM_NAME_ALLOW_CREATING_FROM_CANCELLED_ORDER = "take_ownership_allow_creating_from_cancelled_task"
        const val DEFAULT_NAME_ALLOW_CREATING_FROM_CANCELLED_ORDER = true
    }
}
