/*
 * Builds a lookup of tag logos keyed by tag id from a JSON array of logo objects, then answers
 * logo queries by id; a null or empty array leaves the lookup empty.
 */
package evlaria.models.configuration

import androidx.collection.LongSparseArray
import evlaria.util.annotations.Mockable
import org.json.JSONArray

@Mockable
open class TagMerchantConfig(json: JSONArray?) {

    private val logos = LongSparseArray<TagLogo>()

    init {
        if (json != null) {
            for (i in 0 until json.length()) {
                // Array entries that are not JSON objects are skipped, and a repeated tag id keeps
                // the later entry because put replaces.
                json.optJSONObject(i)?.let { jsonTagLogo ->
                    val tagLogo = TagLogo(jsonTagLogo)
                    logos.put(tagLogo.tagId, tagLogo)
                }
            }
        }
    }

    constructor() : this(JSONArray())

    /**
     * Returns null when no logo was parsed for the id.
     */
    fun getLogoByTagId(id: Long) = logos[id]
}
