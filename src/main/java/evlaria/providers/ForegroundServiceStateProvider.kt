package evlaria.providers

/**
 * Whether the shift's foreground service is running.
 */
interface ForegroundServiceStateProvider {
    fun isForegroundServiceRunning(): Boolean
}
