/*
 * A cancellation reason built from a fixed JSON object holding id 6 and a fixed text.
 */
package evlaria.models

import org.json.JSONObject

class InventoryRejectionCancellationReason :
    CancellationReason(
        JSONObject().apply {
            put("id", ID)
            put("other_text", TEXT)
        }
    ) {
    companion object {
        const val ID = 6
        const val TEXT = "all inventory items were rejected"
    }
}
