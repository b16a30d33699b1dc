/*
 * Parcelable outcome of a password reset request; success means no error is set.
 */
package evlaria.account

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ResetPasswordRequestCallback(
    val error: Error? = null
) : Parcelable {

    fun success() = error == null

    enum class Error {
        INVALID_EMAIL,
        NETWORK_ERROR
    }
}
