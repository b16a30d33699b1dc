/*
 * Holds the outcome of a task action as a result code, a reason code and a set of mandatory items,
 * and can be sent through an Android Parcel. Fields are written as result, reason, then the item
 * list, and the parcel constructor reads them back in that same order. success needs a zero result
 * and no mandatory items.
 */
package evlaria.models.tasks

import android.os.Parcel
import android.os.Parcelable
import evlaria.models.configuration.TaskActionItem
import java.util.HashSet

class TaskActionResult() : Parcelable {
    var result: Int = 0

    var reason: Int = 0

    lateinit var mandatoryList: Set<TaskActionItem>

    constructor(parcel: Parcel) : this() {
        result = parcel.readInt()
        reason = parcel.readInt()

        val tempList = mutableListOf<TaskActionItem>()
        parcel.readList(tempList, TaskActionItem::class.java.classLoader)
        // Items are read into a list and then copied into a HashSet, so equal items from the
        // parcel collapse into one.
        mandatoryList = HashSet(tempList)
    }

    constructor(result: Int, reason: Int) : this() {
        this.result = result
        this.reason = reason
        // Starts empty so mandatoryList is set before any read; the three-argument constructor
        // then replaces it.
        mandatoryList = HashSet()
    }

    constructor(
        result: Int,
        reason: Int,
        mandatoryList: Set<TaskActionItem>,
    ) : this(result, reason) {
        this.mandatoryList = mandatoryList
    }

    fun success(): Boolean {
        return mandatoryList.isEmpty() && (result == 0)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(result)
        parcel.writeInt(reason)
        parcel.writeList(mandatoryList.toList())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TaskActionResult> {
        override fun createFromParcel(parcel: Parcel): TaskActionResult {
            return TaskActionResult(parcel)
        }

        override fun newArray(size: Int): Array<TaskActionResult?> {
            return arrayOfNulls(size)
        }
    }
}
