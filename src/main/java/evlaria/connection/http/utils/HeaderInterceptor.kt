/*
 * OkHttp interceptor that rebuilds each outgoing request with its original headers plus every
 * entry from BringgHttpRequestExecutor.generateHeadersMap, which gets nulls for its first two
 * arguments and this app's version and package name.
 */
package evlaria.connection.http.utils

import evlaria.connection.http.base.BringgHttpRequestExecutor
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val versionName: String, private val packageName: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestWithHeaders = original.headers.newBuilder()
        for (entry in BringgHttpRequestExecutor.generateHeadersMap(null , null , versionName , packageName).entries) {
            // add keeps any existing header of the same name instead of replacing it.
            requestWithHeaders.add(entry.key , entry.value)
        }
        val newRequest = original.newBuilder().headers(requestWithHeaders.build()).build()
        return chain.proceed(newRequest)
    }
}
