package evlaria.chat.network.api

import evlaria.account.CredentialsProvider
import evlaria.connection.http.base.BringgHttpRequestExecutor
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the SDK's request headers to every chat request, with the current user's token (read at each
 * request, so a new login applies at once).
 */
class HeaderAuthorizationInterceptor(
    private val credentialsProvider: CredentialsProvider,
    private val versionName: String,
    private val packageName: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        BringgHttpRequestExecutor.generateHeadersMap(credentialsProvider.getAuthenticationToken(), null, versionName, packageName)
            .forEach { (name, value) -> request.header(name, value) }
        return chain.proceed(request.build())
    }
}
