/*
 * Serves the three payment history periods through one private fetch, so every public call differs
 * only in the period value it passes. Each call blocks on a GET through the inherited connection
 * and returns the parsed response. It returns null on any failure, which is logged first.
 */
package evlaria.history.payments

import com.google.gson.Gson
import com.google.gson.JsonParseException
import evlaria.ErrorCallback
import evlaria.connection.http.api.BaseApiManager
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.controllers.LastLocationProvider
import evlaria.history.payments.models.PaymentsHistoryResponse
import evlaria.logging.BringgLog

/**
 * GETs /payments_history?period=daily|weekly|monthly and maps the reply with Gson.
 */
internal class PaymentsHistoryApiManager(
    connection: HttpConnectionManager,
    lastLocationProvider: LastLocationProvider,
    errorCallback: ErrorCallback,
    private val gson: Gson
) : BaseApiManager(connection, lastLocationProvider, errorCallback), PaymentsHistoryApi {

    override fun getDailyPaymentsHistory() = fetch("daily")

    override fun getWeeklyPaymentsHistory() = fetch("weekly")

    override fun getMonthlyPaymentsHistory() = fetch("monthly")

    private fun fetch(period: String): PaymentsHistoryResponse? {
        val response = connection.sendAPIGetRequest("$PATH?period=$period", 0)
        // All three checks must pass: a reply exists, the transport reports success, and the body
        // passes the base class's success check. Otherwise null is returned, just as for an
        // unparseable body.
        if (response == null || !response.success() || !isSuccessResponse(response.jsonContent)) {
            BringgLog.error(TAG, "failed fetching $period payments history, response=$response")
            return null
        }
        // Only JsonParseException is caught, and JsonSyntaxException is a subclass of it. A
        // malformed body therefore gives null rather than an exception to the caller.
        return try {
            gson.fromJson(response.jsonContent.toString(), PaymentsHistoryResponse::class.java)
        } catch (e: JsonParseException) {
            BringgLog.error(TAG, "invalid $period payments history response, error=$e")
            null
        }
    }

    private companion object {
        const val TAG = "PaymentsHistoryApi"
        const val PATH = "/payments_history"
    }
}
