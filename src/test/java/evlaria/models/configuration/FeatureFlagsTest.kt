/*
 * Asserts FeatureFlags getters over three inputs: absent flags (null or empty JSON), the polling
 * key set alone, and a set of explicit overrides, which pins down both the defaults and the JSON
 * key names the parser reads.
 */
package evlaria.models.configuration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {

    @Test
    fun missingFlagsTakeTheSameDefaultsAndPollingNeedsLongProcessRequests() {
        // no "feature_flags" object and an empty one must agree
        for (flags in listOf(FeatureFlags(null), FeatureFlags(JSONObject()))) {
            assertTrue(flags.allowSdkSettings()) // hands-free arrive/leave
            assertTrue(flags.copyRejectedInventoryOnTaskUpdate()) // realtime task updates
            assertTrue(flags.useBringgKeepAlive()) // realtime connection
            assertFalse(flags.isEnableLongProcessRequest)
            assertFalse(flags.hasDesiredLocationUpdateInterval())
            assertEquals(100, flags.taskListRefreshDistanceMeters)
            assertTrue(flags.reportBeaconAnalytics())
        }

        // polling alone stays off
        assertFalse(FeatureFlags(JSONObject().put("enable_polling_long_process_request", true)).isLongProcessPollingEnabled)

        // a "true" string counts as true
        val set = FeatureFlags(JSONObject()
            .put("enable_long_process_request", "true")
            .put("enable_polling_long_process_request", true)
            .put("allow_sdk_settings", false)
            .put("desired_location_update_interval", 5000)
            .put("disable_beacon_analytics", true))
        // Polling reads true here only because enable_long_process_request is set as well, given
        // as the string "true"; set alone, it stayed off above.
        assertTrue(set.isLongProcessPollingEnabled)
        assertFalse(set.allowSdkSettings())
        assertTrue(set.hasDesiredLocationUpdateInterval())
        // The key is inverted: disable_beacon_analytics set to true turns reportBeaconAnalytics
        // off, so the default true stands for the key being absent.
        assertFalse(set.reportBeaconAnalytics())
    }
}
