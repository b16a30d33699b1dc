/*
 * Fetches the OpenID Connect login configuration from the API over Retrofit. The Retrofit client
 * is built once in the constructor from the selected server endpoint, with an interceptor built
 * from the app's version name and package. Each lookup then runs a blocking call on the caller's
 * thread. Any unsuccessful response or exception is logged and returned as null.
 */
package evlaria.account.oidc

import android.content.Context
import androidx.annotation.WorkerThread
import evlaria.account.EndPointConfig
import evlaria.connection.http.utils.HeaderInterceptor
import evlaria.gson.util.GsonUtil
import evlaria.logging.BringgLog
import evlaria.util.Utils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class OpenIdConnectRemoteDataProvider(context: Context, endPointConfig: EndPointConfig) : OpenIdConnectDataProvider {

    val api: OpenIdConnectApi
    private val tag = "OpenIdConnectProvider"

    init {
        this.api = createApi(context, endPointConfig)
    }

    @WorkerThread
    override fun getOpenIdConnectLoginConfig(merchantUuid: String, application: String): OpenIdConnectLoginConfig? {
        val requestCall = api.getOpenIdcConnectConfiguration(merchantUuid, application)
        try {
            // execute() blocks until the response arrives, so this must run off the main thread.
            val response = requestCall.execute()
            if (response.isSuccessful) {
                // Only the first configuration in the list is used; an empty list or a missing
                // body yields null.
                return response.body()?.firstOrNull();
            } else {
                BringgLog.error(tag, "getOpenIdConnectLoginConfig: unsuccessful remote api response")
            }
        } catch (e: java.lang.Exception) {
            BringgLog.error(tag, "error getting openid connect login config, error=${Utils.stackTraceToString(e)}")
        }
        return null;
    }

    private fun createApi(context: Context, endPointConfig: EndPointConfig): OpenIdConnectApi {
        // Without a selected server config, the fixed fallback endpoint is used.
        val endpoint = endPointConfig.selectedServerConfig?.apiEndpoint
                ?: "https://driver-api.example"

        val versionName = Utils.getVersionName(context)
        val appPackage = context.packageName

        val client: OkHttpClient.Builder = OkHttpClient.Builder()
                .addInterceptor(HeaderInterceptor(versionName, appPackage))

        return Retrofit.Builder()
                .baseUrl(endpoint)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getGson()))
                .build()
                .create(OpenIdConnectApi::class.java)
    }
}
