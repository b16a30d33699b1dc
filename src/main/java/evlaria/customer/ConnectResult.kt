/*
 * Enumerates one success value and four failure reasons for a connection attempt.
 */
package evlaria.customer

enum class ConnectResult {
    SUCCESS,
    USER_IS_NOT_LOGGED_IN,
    DEVICE_OFFLINE,
    CONFIGURATION_DEMANDS_ACTIONS_NOT_TAKEN_BEFORE_BECOMING_ONLINE,
    ACTION_REJECTED_BY_REMOTE
}
