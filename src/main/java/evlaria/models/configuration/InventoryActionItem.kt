/*
 * Pairs a TaskActionItem with an Inventory by copying the source item's fields into the superclass
 * and keeping the inventory alongside. Equality and hashing extend the superclass's with only the
 * inventory's id. Parceling writes the superclass fields first and the inventory second, and the
 * Parcel constructor reads them back in that order, so both must change together.
 */
package evlaria.models.configuration

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.VisibleForTesting
import evlaria.models.Inventory
import evlaria.models.InventoryItem
import evlaria.util.annotations.Mockable
import org.json.JSONObject

@Mockable
class InventoryActionItem : TaskActionItem {

    /**
     * The id-only constructor never sets this, so on such an instance inventoryItem(), equals,
     * hashCode, toString and writeToParcel throw UninitializedPropertyAccessException.
     */
    private lateinit var inventoryItem: Inventory

    /**
     * Builds an item with TaskAction.UNKNOWN and no inventory attached.
     */
    constructor(id: Long) : super(id, TaskAction.UNKNOWN)

    /**
     * Copies every field of the given item, including its id and data, and attaches the inventory.
     */
    constructor(taskActionItem: TaskActionItem, inventoryItem: Inventory) : super(
            taskActionItem.id,
            taskActionItem.title,
            taskActionItem.wayPointType,
            taskActionItem.rule,
            taskActionItem.taskAction,
            taskActionItem.preActionScriptId,
            taskActionItem.postActionScriptId,
            taskActionItem.realtime,
            taskActionItem.isTopLevel,
            taskActionItem.promptDriverAfterCheckIn,
            taskActionItem.taskTypeId,
            taskActionItem.ownerType,
            taskActionItem.ruleFactory,
            taskActionItem.data
    ) {
        this.inventoryItem = inventoryItem
    }

    /**
     * Same copy as the public constructor, except that questionId replaces the item's id.
     */
    @VisibleForTesting
    internal constructor(
            questionId: Long,
            taskActionItem: TaskActionItem,
            inventoryItem: InventoryItem
    ) : super(
            questionId,
            taskActionItem.title,
            taskActionItem.wayPointType,
            taskActionItem.rule,
            taskActionItem.taskAction,
            taskActionItem.preActionScriptId,
            taskActionItem.postActionScriptId,
            taskActionItem.realtime,
            taskActionItem.isTopLevel,
            taskActionItem.promptDriverAfterCheckIn,
            taskActionItem.taskTypeId,
            taskActionItem.ownerType,
            taskActionItem.ruleFactory,
            taskActionItem.data
    ) {
        this.inventoryItem = inventoryItem
    }

    /**
     * Keeps the item's id but replaces its data with questionData.
     */
    @VisibleForTesting
    internal constructor(
            taskActionItem: TaskActionItem,
            inventoryItem: InventoryItem,
            questionData: JSONObject
    ) : super(
            taskActionItem.id,
            taskActionItem.title,
            taskActionItem.wayPointType,
            taskActionItem.rule,
            taskActionItem.taskAction,
            taskActionItem.preActionScriptId,
            taskActionItem.postActionScriptId,
            taskActionItem.realtime,
            taskActionItem.isTopLevel,
            taskActionItem.promptDriverAfterCheckIn,
            taskActionItem.taskTypeId,
            taskActionItem.ownerType,
            taskActionItem.ruleFactory,
            questionData
    ) {
        this.inventoryItem = inventoryItem
    }

    fun inventoryItem(): Inventory = inventoryItem

    /**
     * Two items are equal when their runtime classes match, the superclass fields are equal and
     * the inventories share an id. Other inventory fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using an is-check means an instance of a subclass never
        // equals an InventoryActionItem.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as InventoryActionItem

        if (inventoryItem.id != other.inventoryItem.id) return false

        return true
    }

    /**
     * Hashes the same inputs equals compares, the superclass hash and the inventory id, so equal
     * items get equal hashes.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + inventoryItem.id.hashCode()
        return result
    }

    override fun toString(): String {
        return "InventoryActionItem(taskActionItem=${super.toString()}, " +
                "inventoryItem=$inventoryItem)"
    }

    /**
     * Must write in the same order the Parcel constructor reads: superclass fields, then the
     * inventory.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // The cast requires the inventory to be an InventoryItem; any other Inventory
        // implementation throws ClassCastException here.
        parcel.writeSerializable(inventoryItem as InventoryItem)
    }

    override fun describeContents() = 0

    /**
     * Reads the superclass fields first, so the serialized inventory is the next value in the
     * parcel.
     */
    constructor(parcel: Parcel) : super(parcel) {
        inventoryItem = parcel.readSerializable() as InventoryItem
    }

    /**
     * Android finds this Creator through the CREATOR name to rebuild items from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<InventoryActionItem> {
        override fun createFromParcel(source: Parcel): InventoryActionItem {
            return InventoryActionItem(source)
        }

        override fun newArray(size: Int): Array<InventoryActionItem?> {
            return arrayOfNulls(size)
        }
    }
}
