/*
 * Reads ad hoc scanning settings from a JSON object: a flag that defaults to false and a set of
 * regex strings; the default empty JSONObject gives the flag off and an empty set.
 */
package evlaria.models.configuration

import evlaria.util.annotations.Mockable

import org.json.JSONObject

@Mockable
class AdHocScanningConfig(json: JSONObject = JSONObject()) {

	companion object Parameters {
		const val ALLOW_AD_HOC_SCAN_WHEN_EDITING_INVENTORY = "allow_ad_hoc_scan_when_editing_inventory"
		const val AD_HOC_SCAN_REGEX_MATCH = "ad_hoc_scan_regex_match"
	}

	val allowAdHocScanWhenEditingInventory = json.optBoolean(ALLOW_AD_HOC_SCAN_WHEN_EDITING_INVENTORY, false)

	val adHocScanRegexMatchSet = HashSet<String>()

	init {
		val adHocScanRegexMatch = json.optJSONArray(AD_HOC_SCAN_REGEX_MATCH)

		if (adHocScanRegexMatch != null) {
			for (i in 0 until adHocScanRegexMatch.length()) {
				val regex = adHocScanRegexMatch.optString(i)
				// Empty entries are skipped, the HashSet drops duplicate patterns, and patterns
				// are not checked for validity here.
				if (regex.isNotEmpty()) {
					adHocScanRegexMatchSet.add(regex)
				}
			}
		}
	}
}
