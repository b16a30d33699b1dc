package evlaria.models

import org.json.JSONObject

/**
 * Why the server cancelled or removed a task: a reason id and an optional free text.
 */
open class CancellationReason(json: JSONObject) {
    val id: Int = json.optInt("id")
    val text: String = json.optString("other_text")

    override fun toString(): String = "CancellationReason(id=$id, text='$text')"
}
