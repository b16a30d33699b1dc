/*
 * Represents an inventory item that can be built from a JSON object or a database cursor, and
 * flattened back into ContentValues for storage. The companion's column-name constants tie the
 * database paths together: serializeToDB writes under these keys and the cursor constructor reads
 * the same keys, so renaming one changes both. The JSON keys differ in places, reading
 * serial_number and image where the columns are serial and image_url.
 */
package evlaria.models.inventory

import android.content.ContentValues
import evlaria.models.FloatingInventory
import evlaria.util.toContentValues
import evlaria.util.annotations.Mockable
import evlaria.util.ext.nonNull
import net.sqlcipher.Cursor
import org.json.JSONObject

@Mockable
data class FloatingInventoryItem(
    override val id: Long,
    override val serial: String,
    override val quantity: Int,
    override val inventoryId: Long,
    override val sku: String,
    override val externalId: String,
    override val name: String,
    override val imageUrl: String,
    override val price: Double,
    override val width: Double,
    override val height: Double,
    override val length: Double,
    override val weight: Double
) : FloatingInventory {
    companion object {
        const val ID = "id"
        const val SERIAL = "serial"
        const val QUANTITY = "quantity"
        const val INVENTORY_ID = "inventory_id"
        const val SKU = "sku"
        const val EXTERNAL_ID = "external_id"
        const val NAME = "name"
        const val IMAGE_URL = "image_url"
        const val PRICE = "price"
        const val WIDTH = "width"
        const val HEIGHT = "height"
        const val LENGTH = "length"
        const val WEIGHT = "weight"

        /**
         * Accepts any FloatingInventory, not only this class, pairing each column name with its
         * value before toContentValues builds the result.
         */
        fun serializeToDB(item: FloatingInventory): ContentValues {
            return mapOf(
                ID to item.id,
                SERIAL to item.serial,
                QUANTITY to item.quantity,
                INVENTORY_ID to item.inventoryId,
                SKU to item.sku,
                EXTERNAL_ID to item.externalId,
                NAME to item.name,
                IMAGE_URL to item.imageUrl,
                PRICE to item.price,
                WIDTH to item.width,
                HEIGHT to item.height,
                LENGTH to item.length,
                WEIGHT to item.weight
            ).toContentValues()
        }
    }

    /**
     * Missing numeric keys default to 0 or 0.0, and optString yields an empty string for a missing
     * key before nonNull is applied.
     */
    constructor(json: JSONObject) : this(
        json.optLong("id"),
        json.optString("serial_number").nonNull(),
        json.optInt("quantity", 0),
        json.optLong("inventory_id"),
        json.optString("sku").nonNull(),
        json.optString("external_id").nonNull(),
        json.optString("name").nonNull(),
        json.optString("image").nonNull(),
        json.optDouble("price", 0.0),
        json.optDouble("width", 0.0),
        json.optDouble("height", 0.0),
        json.optDouble("length", 0.0),
        json.optDouble("weight", 0.0)
    )

    /**
     * Columns are looked up by name, so their order in the query doesn't matter, but the cursor
     * must sit on a row and contain every column, since getColumnIndex returns -1 for an absent
     * one.
     */
    constructor(cursor: Cursor) : this(
        cursor.getLong(cursor.getColumnIndex(ID)),
        cursor.getString(cursor.getColumnIndex(SERIAL)),
        cursor.getInt(cursor.getColumnIndex(QUANTITY)),
        cursor.getLong(cursor.getColumnIndex(INVENTORY_ID)),
        cursor.getString(cursor.getColumnIndex(SKU)),
        cursor.getString(cursor.getColumnIndex(EXTERNAL_ID)),
        cursor.getString(cursor.getColumnIndex(NAME)),
        cursor.getString(cursor.getColumnIndex(IMAGE_URL)),
        cursor.getDouble(cursor.getColumnIndex(PRICE)),
        cursor.getDouble(cursor.getColumnIndex(WIDTH)),
        cursor.getDouble(cursor.getColumnIndex(HEIGHT)),
        cursor.getDouble(cursor.getColumnIndex(LENGTH)),
        cursor.getDouble(cursor.getColumnIndex(WEIGHT))
    )

}
