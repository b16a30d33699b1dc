/*
 * Carries one beacon event as a Parcelable, so it can be passed as a flat value. The Parcel
 * constructor reads the fields in the same order writeToParcel writes them, so the two must change
 * together. Booleans travel as bytes 1 or 0. The nullable distance and distanceToHome go through
 * writeValue and readValue so that a null comes back as null.
 */
package evlaria.location.beacon

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

data class BeaconEvent (val type: Int, val beaconId: String, val inHome: Boolean, val nearHome: Boolean, val distance: Double?,
                        val lastLocation: Location?, val distanceToHome: Float?) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            parcel.readValue(Double::class.java.classLoader) as? Double,
            parcel.readParcelable(Location::class.java.classLoader),
            parcel.readValue(Float::class.java.classLoader) as? Float) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeString(beaconId)
        parcel.writeByte(if (inHome) 1 else 0)
        parcel.writeByte(if (nearHome) 1 else 0)
        parcel.writeValue(distance)
        parcel.writeParcelable(lastLocation, flags)
        parcel.writeValue(distanceToHome)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android hook that rebuilds an event from a parcel and allocates typed arrays of events.
     */
    companion object CREATOR : Parcelable.Creator<BeaconEvent> {
        override fun createFromParcel(parcel: Parcel): BeaconEvent {
            return BeaconEvent(parcel)
        }

        override fun newArray(size: Int): Array<BeaconEvent?> {
            return arrayOfNulls(size)
        }
    }


}
