/*
 * Routes each OkHttp logging-interceptor line to BringgLog at info level, tagged HttpLogger.
 */
package evlaria.logging.logger

import evlaria.logging.BringgLog
import okhttp3.logging.HttpLoggingInterceptor

class BringgOkHttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        BringgLog.info("HttpLogger", message)
    }
}
