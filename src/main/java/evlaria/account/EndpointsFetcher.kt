/*
 * Fetches endpoint configuration for each environment from remote domains and saves it in the
 * environment store. refreshEndpoints runs on the network executor and handles production and then
 * staging. Each environment is fetched and stored separately, so a failure in one does not skip
 * the other. The listener is called once both attempts end. fetchEnvironmentConfig tries the
 * public configuration domains in order and returns the first successful response body.
 */
package evlaria.account

import androidx.annotation.WorkerThread

import evlaria.connection.enums.BringgEnvironment
import evlaria.connection.http.api.BringgPublicConfigurationsApi
import evlaria.connection.http.api.EndpointsApiProvider
import evlaria.connection.http.models.EnvironmentConfig
import evlaria.logging.BringgLog
import evlaria.util.Executors
import evlaria.util.Utils

import retrofit2.Response

class EndpointsFetcher(private val endpointsApiProvider: EndpointsApiProvider, private val environmentStore: EnvironmentStore, private val executors: Executors) {

    private val TAG = "EndpointsFetcher"

    fun refreshEndpoints(endPointChangeListener: EndPointChangeListener) {
        executors.network().execute {
            try {
                // Each environment sits in its own try block, so an exception while fetching
                // production still lets the staging refresh run.
                val environment = BringgEnvironment.PRODUCTION
                val environmentConfig = fetchEnvironmentConfig(environment)
                if (environmentConfig != null) {
                    BringgLog.info(TAG, "got endpoint config=$environmentConfig")
                    environmentStore.updateEnvironmentConfig(environment, environmentConfig)
                } else {
                    BringgLog.error(TAG, "no response when refreshing endPointConfiguration from remote, environment=$environment")
                }
            } catch (ex: Exception) {
                BringgLog.error(TAG, "error refreshing endPointConfiguration from remote\n ${ex.message}\n${Utils.stackTraceToString(ex)}")
            }

            try {
                val environment = BringgEnvironment.STAGING
                val environmentConfig = fetchEnvironmentConfig(environment)
                if (environmentConfig != null) {
                    BringgLog.info(TAG, "got endpoint config=$environmentConfig")
                    environmentStore.updateEnvironmentConfig(environment, environmentConfig)
                } else {
                    BringgLog.error(TAG, "no response when refreshing endPointConfiguration from remote, environment=$environment")
                }
            } catch (ex: Exception) {
                BringgLog.error(TAG, "error refreshing endPointConfiguration from remote\n ${ex.message}\n${Utils.stackTraceToString(ex)}")
            }

            // Runs after both attempts whatever their outcome, on the network executor thread, so
            // listeners must not assume success or the main thread.
            endPointChangeListener.onEndpointSaved()
        }
    }


    @WorkerThread
    fun fetchEnvironmentConfig(environment: BringgEnvironment): EnvironmentConfig? {
        // A local environment is replaced by the default environment before the request is made.
        val excludeAndApply = if (environment.isLocal()) BringgEnvironment.default() else environment
        // A non-success HTTP status moves on to the next domain, but an exception thrown by
        // execute escapes at once and skips the remaining domains.
        BringgPublicConfigurationsApi.DOMAINS.forEach { domain ->
            val response: Response<EnvironmentConfig> = endpointsApiProvider
                .provideEndpointsApi(domain)
                .getEndpoints(excludeAndApply)
                .execute()

            if (response.isSuccessful) {
                // Returns on the first successful status even when body() is null, so a null
                // result can come from an empty success.
                return response.body()
            }
        }

        // Reached only when every domain answered with a non-success status.
        return null
    }
}
