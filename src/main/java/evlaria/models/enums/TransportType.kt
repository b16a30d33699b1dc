/*
 * Transport modes with integer codes; @Keep stops shrinkers removing or renaming them.
 */
package evlaria.models.enums

import androidx.annotation.Keep

@Keep
enum class TransportType(public val value: Int) {
    UNKNOWN(0),
    STATIONARY(1),
    WALKING(2),
    RUNNING(3),
    BICYCLE(4),
    DRIVING(5),
    PUBLIC_TRANSPORT(6)
}
