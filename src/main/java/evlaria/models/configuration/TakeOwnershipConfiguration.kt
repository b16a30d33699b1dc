/*
 * Read-only contract for the four take-ownership flags, implemented by TakeOwnershipConfig from
 * JSON.
 */
package evlaria.models.configuration

interface TakeOwnershipConfiguration {

    val isAllowDriverToTakeOwnership: Boolean

    val isAllowOwnershipOfNewOrders: Boolean

    val isTakeOwnershipWithApproval: Boolean

    val isTakeOwnershipAllowCreatingFromCancelledOrder: Boolean
}
