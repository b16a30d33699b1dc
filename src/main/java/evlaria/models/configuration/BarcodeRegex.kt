/*
 * Supplies barcode match and reject regex lists to BarcodeRegexProvider callers, parsed once from
 * the JSON "match" and "reject" arrays when the object is built.
 */
package evlaria.models.configuration

import evlaria.models.configuration.barcode.BarcodeRegexProvider
import evlaria.util.annotations.Mockable
import evlaria.util.ext.isValidRegex
import evlaria.util.ext.toStringList

import org.json.JSONArray
import org.json.JSONObject

@Mockable
class BarcodeRegex(json: JSONObject) : BarcodeRegexProvider {

	/**
	 * A missing array gives an empty list; strings for which isValidRegex is false are dropped, so
	 * an array of one valid and one invalid pattern yields a one-element list.
	 */
	private fun parseRegexList(jsonArray: JSONArray?): List<String> {
		return jsonArray
			?.toStringList()
			?.filter { it.isValidRegex() }
			?: emptyList()
	}

	private val barcodeMatchRegex = parseRegexList(json.optJSONArray(PARAM_NAME_MATCH))
	private val barcodeRejectRegex = parseRegexList(json.optJSONArray(PARAM_NAME_REJECT))

	override fun getBarcodeMatchRegex() = barcodeMatchRegex
	override fun getBarcodeRejectRegex() = barcodeRejectRegex

	companion object {
		const val PARAM_NAME_MATCH = "match"
		const val PARAM_NAME_REJECT = "reject"
	}
}
