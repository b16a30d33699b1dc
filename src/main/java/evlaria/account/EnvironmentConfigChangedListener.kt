/*
 * Callback that receives a newly changed environment endpoint configuration.
 */
package evlaria.account

import evlaria.connection.http.models.EnvironmentConfig

interface EnvironmentConfigChangedListener {
    fun onEnvironmentConfigChanged(endpointConfig: EnvironmentConfig)
}
