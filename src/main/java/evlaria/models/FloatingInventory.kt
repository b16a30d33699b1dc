package evlaria.models

/**
 * Interface to expose the fields of an inventory item
 */
interface FloatingInventory {
    /**
     * Only getters are declared, so callers cannot change an item through this interface.
     */
    val id: Long
    val serial: String
    val quantity: Int
    val inventoryId: Long
    val sku: String
    val externalId: String
    val name: String
    val imageUrl: String
    val price: Double
    val width: Double
    val height: Double
    val length: Double
    val weight: Double
}
