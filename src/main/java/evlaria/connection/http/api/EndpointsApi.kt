/*
 * Retrofit interface that fetches the region endpoint configuration for one environment. With the
 * default string conversion, the path uses the enum's toString, so STAGING requests
 * regions/staging.json.
 */
package evlaria.connection.http.api

import evlaria.connection.enums.BringgEnvironment
import evlaria.connection.http.models.EnvironmentConfig
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface EndpointsApi {
    @GET("regions/{environment}.json")
    fun getEndpoints(@Path("environment") environment: BringgEnvironment): Call<EnvironmentConfig>
}
