/*
 * Carries the outcome of accepting a run as a Parcelable value; success is derived only from error
 * being null, so a default instance counts as successful.
 */
package evlaria.driver.model.result

import android.os.Parcelable
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize

@Mockable
@Parcelize
data class AcceptRunResult(
    val error: Error? = null,
    val errorMessage: String? = null
) : Parcelable {

    /**
     * result is successful if there are no error code.
     * */
    val success: Boolean
        get() = error == null

    /**
     * Each constant holds a fixed errorCode, negative or positive but never zero.
     */
    enum class Error(val errorCode: Int) {
        NOT_LOGGED_IN(-1),
        NOT_ONLINE(-2),
        GENERAL_ERROR(-3),
        USER_ON_STARTED_RUN(1),
        CANT_ASSIGN_TO_STARTED_RUN(2),
        NO_UNASSIGNED_RUNS_AVAILABLE(3),
        PLANNED_ROUTE_NOT_EXISTS(4);
    }
}
