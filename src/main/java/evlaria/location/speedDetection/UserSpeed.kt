package evlaria.location.speedDetection

import android.location.Location
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.VisibleForTesting
import evlaria.util.annotations.Mockable

/**
 * Utility class which receives updates from evlaria.location fixes,
 * and be able to calculate the instantaneous average speed.
 */
@Mockable
open class UserSpeed constructor() : Parcelable {

    /**
     * User's speed in meter/second.
     */
    var meterPerSecondSpeed: Float = 0.0f

    /**
     * User's speed in km/h.
     */
    var kilometerPerHourSpeed: Float = 0.0f

    /**
     * Speed accuracy in meter/second.
     */
    var accuracy: Float = NO_ACCURACY

    @VisibleForTesting
    constructor(location: Location, previousLocation: Location?) : this() {
        accuracy = NO_ACCURACY
        update(location, previousLocation)
    }

    constructor(userSpeed: UserSpeed) : this() {
        meterPerSecondSpeed = userSpeed.meterPerSecondSpeed
        kilometerPerHourSpeed = userSpeed.kilometerPerHourSpeed
        accuracy = userSpeed.accuracy
    }

    /**
     * Updates the current speed and other fields which are depended on it.
     * @param location
     */
    fun update(location: Location, previousLocation: Location?) {
        // A speed reported by the fix wins. Otherwise it is derived from the distance to the
        // previous fix.
        val unroundedSpeed = if (location.hasSpeed()) {
            location.speed
        } else {
            calculateSpeed(location, previousLocation)
        }

        meterPerSecondSpeed = round(unroundedSpeed)
        // Derived from the already rounded m/s value, e.g. 2.5 m/s gives 9.0 km/h.
        kilometerPerHourSpeed = round(meterPerSecondSpeed * 3.6f)
        accuracy = getSpeedAccuracy(location)
    }

    /**
     * Calculates speed (distance / seconds) by the given current and previous location.
     *
     * @param location current location
     * @param previousLocation previous location
     * @return calculated speed in meters/seconds
     */
    @VisibleForTesting
    fun calculateSpeed(location: Location, previousLocation: Location?): Float {
        if (previousLocation == null) {
            return 0f
        }

        val distance = location.distanceTo(previousLocation)

        // A missing (zero or negative) fix time falls back to now. If both are missing, the gap is
        // zero and the speed is 0.
        val currentLocationTime = if (location.time <= 0) System.currentTimeMillis() else location.time
        val previousLocationTime = if (previousLocation.time <= 0) System.currentTimeMillis() else previousLocation.time

        // The gap keeps its sub-second part: a 1500 ms gap counts as 1.5 s, and a 900 ms gap
        // as 0.9 s. A zero or negative gap returns 0 instead of dividing.
        val secondsPassed = (currentLocationTime - previousLocationTime) / 1000f
        if (secondsPassed <= 0) {
            return 0f
        }

        return distance / secondsPassed
    }

    /**
     * Updates the current speed and other fields which are depended on it.
     * @param userSpeed
     */
    fun update(userSpeed: UserSpeed) {
        meterPerSecondSpeed = userSpeed.meterPerSecondSpeed
        kilometerPerHourSpeed = userSpeed.kilometerPerHourSpeed
        accuracy = userSpeed.accuracy
    }

    @VisibleForTesting
    fun getSpeedAccuracy(location: Location): Float {
        // speedAccuracyMetersPerSecond exists only from API 26, so older devices report
        // NO_ACCURACY.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            location.speedAccuracyMetersPerSecond
        } else {
            NO_ACCURACY
        }
    }

    /**
     * Round the float to 3 floating point accuracy.
     *
     * e.g:
     * - 8.7864 => 8.786
     * - 7.6 => 7.6
     * - 5.2469 => 5.247
     *
     * @return a rounded float
     */
    @VisibleForTesting
    fun round(unrounded: Float): Float {
        return round(unrounded, SCALE_PRECISION)
    }

    @VisibleForTesting
    fun round(unrounded: Float, scale: Int): Float {
        // For scale 3 this gives 1000. Any scale of 1 or below leaves it at 10.
        var multiplier = 10
        for (i in 1 until scale) {
            multiplier *= 10
        }

        var roundedFloat: Float
        roundedFloat = unrounded * multiplier

        val roundedFraction = roundedFloat - roundedFloat.toInt() //e.g: 5.247 => 0.247

        // From the fraction of the float.
        // If the fraction >= 0.5 then we ceil the float, else we floor it
        // e.g:
        // 4.55    => r = 5.0,   0.50
        // 4.551   => r = 5.0,   0.551
        // 3.2838  => r = 3.0,   0.2838
        // 2.9128  => r = 3.0,   0.9128
        roundedFloat = if (unrounded >= 0) {
            if (roundedFraction >= 0.5) {
                roundedFloat + 1
            } else {
                roundedFloat
            }
        } else {
            // For negatives the fraction is negative too, e.g. -5246.9 has -0.9. Stepping away
            // from zero and then truncating gives -5247, so -5.2469 becomes -5.247.
            if (roundedFraction >= -0.5) {
                roundedFloat
            } else {
                roundedFloat - 1
            }
        }

        // toInt truncates toward zero, which drops the fraction after the adjustment above.
        roundedFloat = roundedFloat.toInt().toFloat()
        roundedFloat /= multiplier

        return roundedFloat
    }

    /**
     * Reads must follow the same order as writeToParcel: m/s, km/h, accuracy.
     */
    constructor(parcel: Parcel) : this() {
        meterPerSecondSpeed = parcel.readFloat()
        kilometerPerHourSpeed = parcel.readFloat()
        accuracy = parcel.readFloat()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel?.writeFloat(meterPerSecondSpeed)
        parcel?.writeFloat(kilometerPerHourSpeed)
        parcel?.writeFloat(accuracy)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UserSpeed> {
        const val NO_ACCURACY = -1.0f
        const val SCALE_PRECISION = 3

        override fun createFromParcel(parcel: Parcel): UserSpeed {
            return UserSpeed(parcel)
        }

        override fun newArray(size: Int): Array<UserSpeed?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UserSpeed

        if (meterPerSecondSpeed != other.meterPerSecondSpeed) return false
        if (kilometerPerHourSpeed != other.kilometerPerHourSpeed) return false
        if (accuracy != other.accuracy) return false

        return true
    }

    override fun hashCode(): Int {
        var result = meterPerSecondSpeed.hashCode()
        result = 31 * result + kilometerPerHourSpeed.hashCode()
        result = 31 * result + accuracy.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserSpeed(meterPerSecondSpeed=$meterPerSecondSpeed, kilometerPerHourSpeed=$kilometerPerHourSpeed, accuracy=$accuracy)"
    }

}
