package evlaria.configuration

/**
 * Returns nothing, so callers cannot learn of completion from this call.
 */
interface RemoteConfigurationUpdater
{
    /**
     * Updates the app configuration from the remote server.
     */
    fun updateAppConfigurationFromRemote()
}
