/*
 * Configures ModelConfig to read a task's id from the plain id key.
 */
package evlaria.models.configuration

import org.json.JSONObject

open class TaskModelConfig(json: JSONObject) :
    ModelConfig(
        json,
        PARAM_NAME_ID
    ) {

    companion object {
        const val PARAM_NAME_ID = "id"
    }
}
