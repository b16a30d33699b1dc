/*
 * Applies the login response's configuration, then settles the app strings before reporting the
 * login result. With remote translations enabled, success or failure comes from the string
 * update's own callbacks. Otherwise strings are cleared and success is reported at once.
 */
package evlaria.account

import evlaria.configuration.ConfigurationUpdater
import evlaria.configuration.resources.ResourceUpdater
import evlaria.logging.BringgLog
import evlaria.models.configuration.Configuration
import evlaria.providers.ConfigProvider
import org.json.JSONObject

/**
 * Business logic to execute after the actual login call to the server succeeded, with the login response data.
 */
internal open class PostLoginOperations(
        private val configurationUpdater: ConfigurationUpdater,
        private val configurationProvider: ConfigProvider,
        private val resourceUpdater: ResourceUpdater
) {

    fun perform(callback: LoginCallback, configuration: JSONObject) {
        try {
            configurationUpdater.updateConfiguration(configuration)
            val configData: Configuration = configurationProvider.configuration
            if (configData.isRemoteTranslationsEnabled) {
                resourceUpdater.updateStrings({ callback.onLoginSuccess() }, { callback.onLoginFailed(LoginError.INVALID_RESPONSE) })
            } else {
                resourceUpdater.clearStrings()
                callback.onLoginSuccess()
            }
        } catch (e: Exception) {
            // An exception from the configuration update or the synchronous string handling is
            // reported as INVALID_RESPONSE.
            BringgLog.error(LOG_TAG, "perform: ${e.message}")
            callback.onLoginFailed(LoginError.INVALID_RESPONSE)
        }
    }

    companion object {
        private val LOG_TAG = PostLoginOperations::class.java.simpleName
    }

}
