/*
 * Retrofit declaration of the OpenID Connect discovery GET, passing merchant and application as
 * query parameters.
 */
package evlaria.account.oidc

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface OpenIdConnectApi {

    @GET("oidc/discover")
    fun getOpenIdcConnectConfiguration(@Query("merchant_uuid") merchantUuid: String,
                                                @Query("application") application: String): Call<List<OpenIdConnectLoginConfig>>
}
