/*
 * Reads scanner behaviour from a JSON object once, at construction, and exposes it through the
 * ScanConfiguration getters. Keys missing from the JSON fall back to the DEFAULT constants. The
 * no-argument constructor therefore yields a length of -1, no partial scans, case-sensitive
 * matching and the normal 3000 ms delay.
 */
package evlaria.models.configuration

import org.json.JSONObject

class ScanConfig(json: JSONObject) : ScanConfiguration {

    companion object {

        const val PARAM_NAME_MIN_REQUIRED_SCAN_CODE_LENGTH = "min_required_scan_code_length"
        /**
         * This negative default makes isAllowPartialScanCode false.
         */
        const val DEFAULT_MIN_REQUIRED_SCAN_CODE_LENGTH = -1

        const val PARAM_NAME_ALLOW_CASE_INSENSITIVE_SCAN = "allow_case_insensitive_scan"
        const val DEFAULT_ALLOW_CASE_INSENSITIVE_SCAN = false

        const val PARAM_NAME_ENABLE_FAST_SCAN_MODE = "enable_fast_scan_mode"
        const val DEFAULT_ENABLE_FAST_SCAN_MODE = false

        const val NORMAL_SCAN_DELAY_INTERVAL_MILLIS = 3 * 1000L
        const val FAST_SCAN_DELAY_INTERVAL_MILLIS = 300L
    }

    /**
     * minimum amount of characters required for the scan input to be considered as valid.
     * A positive value allows a partial scan code.
     */
    private val minRequiredScanCodeLength = json.optInt(PARAM_NAME_MIN_REQUIRED_SCAN_CODE_LENGTH, DEFAULT_MIN_REQUIRED_SCAN_CODE_LENGTH)
    private val allowCaseInsensitiveScan = json.optBoolean(PARAM_NAME_ALLOW_CASE_INSENSITIVE_SCAN, DEFAULT_ALLOW_CASE_INSENSITIVE_SCAN)
    private val enableFastScanMode = json.optBoolean(PARAM_NAME_ENABLE_FAST_SCAN_MODE, DEFAULT_ENABLE_FAST_SCAN_MODE)

    override fun getMinRequiredScanCodeLength(): Int {
        return minRequiredScanCodeLength
    }

    /**
     * Zero and negative lengths disallow partial codes; for example, 4 allows them and -1 does
     * not.
     */
    override fun isAllowPartialScanCode(): Boolean {
        return minRequiredScanCodeLength > 0
    }

    override fun isAllowCaseInsensitiveScan(): Boolean {
        return allowCaseInsensitiveScan
    }

    override fun isFastScanModeEnabled(): Boolean {
        return enableFastScanMode
    }

    /**
     * Fast mode cuts the delay from 3000 ms to 300 ms.
     */
    override fun getScanDelayIntervalMillis(): Long {
        return if (enableFastScanMode) FAST_SCAN_DELAY_INTERVAL_MILLIS else NORMAL_SCAN_DELAY_INTERVAL_MILLIS
    }

    /**
     * Builds from an empty object, so every setting takes its default.
     */
    constructor() : this(JSONObject())
}
