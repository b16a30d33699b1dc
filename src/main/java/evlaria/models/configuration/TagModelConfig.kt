/*
 * Configures ModelConfig to read its id from the tag_id key and exposes that id as tagId.
 */
package evlaria.models.configuration

import androidx.annotation.NonNull
import org.json.JSONObject

open class TagModelConfig(@NonNull json: JSONObject) : ModelConfig(json, PARAM_NAME_ID) {

    val tagId: Long
        get() = id

    companion object {
        const val PARAM_NAME_ID = "tag_id"
    }
}
