/*
 * Reads two lock screen settings from JSON: whether to show the lock screen while driving (default
 * false) and how many seconds it stays unlocked (default 60).
 */
package evlaria.models.configuration

import org.json.JSONObject

class LockScreenConfig(jsonConfig: JSONObject) {

    val displayLockScreenWhileDriving = jsonConfig.optBoolean(
        PARAM_NAME_DISPLAY_LOCK_SCREEN_WHILE_DRIVING,
        DEFAULT_DISPLAY_LOCK_SCREEN_WHILE_DRIVING
    )

    /**
     * optInt also returns the default when the value is present but cannot be read as a number.
     */
    val timeToRemainUnlockedInSeconds = jsonConfig.optInt(
        PARAM_NAME_TIME_TO_REMAIN_UNLOCKED_SECONDS,
        DEFAULT_TIME_TO_REMAIN_UNLOCKED_SECONDS
    )

    companion object {
        const val PARAM_NAME_TIME_TO_REMAIN_UNLOCKED_SECONDS = "time_to_remain_unlocked_in_seconds"
        const val DEFAULT_TIME_TO_REMAIN_UNLOCKED_SECONDS = 60

        const val PARAM_NAME_DISPLAY_LOCK_SCREEN_WHILE_DRIVING =
            "display_lock_screen_while_driving"
        const val DEFAULT_DISPLAY_LOCK_SCREEN_WHILE_DRIVING = false
    }
}
