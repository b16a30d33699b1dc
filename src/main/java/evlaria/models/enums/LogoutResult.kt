/*
 * Lists logout outcomes; success() is true only for SUCCESS.
 */
package evlaria.models.enums

enum class LogoutResult() {
    SUCCESS,
    GO_OFFLINE_BEFORE_LOGOUT_FAILED;

    fun success(): Boolean = this == SUCCESS
}
