/*
 * Builds a Retrofit client for EndpointsApi against a base URL the caller supplies.
 * provideEndpointsApi delegates to provideRetrofit, which assembles a fresh OkHttp client and Gson
 * converter on every call, so nothing is cached or shared between calls.
 */
package evlaria.connection.http.api

import androidx.annotation.VisibleForTesting
import com.google.gson.GsonBuilder
import evlaria.connection.http.models.EnvironmentConfig
import evlaria.gson.serializers.EnvironmentConfigDeserializer
import evlaria.logging.logger.BringgOkHttpLogger
import evlaria.util.annotations.Mockable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Mockable
open class EndpointsApiProvider {
    fun provideEndpointsApi(baseUrl: String): EndpointsApi = provideRetrofit(baseUrl).create(EndpointsApi::class.java)

    @VisibleForTesting
    fun provideRetrofit(baseUrl: String): Retrofit {
        val retrofitBuilder = Retrofit.Builder()
        val httpClient = OkHttpClient.Builder()
        val loggingInterceptor = HttpLoggingInterceptor(BringgOkHttpLogger())
        // BASIC logs only the request and response lines, so headers and bodies stay out of the
        // log.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

        httpClient.addInterceptor(loggingInterceptor)

        return retrofitBuilder.client(httpClient.build())
            .baseUrl(baseUrl)
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder()
                        .registerTypeAdapter(EnvironmentConfig::class.java, EnvironmentConfigDeserializer())
                        .create()
                )
            )
            .build()
    }
}
