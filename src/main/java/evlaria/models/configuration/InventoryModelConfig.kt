/*
 * Builds a ModelConfig from JSON and passes "id" as its parameter name.
 */
package evlaria.models.configuration

import evlaria.util.annotations.Mockable
import org.json.JSONObject

@Mockable
class InventoryModelConfig(json: JSONObject) :
    ModelConfig(json, PARAM_NAME_ID) {

    companion object {
        const val PARAM_NAME_ID = "id"
    }
}
