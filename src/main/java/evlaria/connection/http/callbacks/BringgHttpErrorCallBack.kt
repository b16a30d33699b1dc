/*
 * Routes HTTP and API failures in two ways: each one is forwarded, posted to the main thread, to
 * an optional outer ErrorCallback, and some also get local handling. A '/start' API error
 * refreshes the location request, and access refusal refetches open tasks. Connection errors and
 * 401 responses go to the listener, and selected 500 responses are logged as non-fatal.
 * taskFetcher must be assigned before onAccessNotAllowed is called.
 */
package evlaria.connection.http.callbacks

import evlaria.ErrorCallback
import evlaria.connection.http.models.WrappedRequest
import evlaria.connection.http.models.WrappedResponse
import evlaria.content.polling.TaskFetcher
import evlaria.location.LocationManagerProvider
import evlaria.logging.BringgLog
import evlaria.models.ResponseData
import evlaria.util.Executors
import evlaria.util.annotations.Mockable

import java.io.IOException

@Mockable
open class BringgHttpErrorCallBack(private val listener: BringgHttpErrorListener,
                                   private val locationManagerProvider: LocationManagerProvider,
                                   private val executors: Executors) : ErrorCallback {

    /**
     * Not passed in the constructor, so it must be set before the first onAccessNotAllowed call,
     * or that call throws.
     */
    lateinit var taskFetcher: TaskFetcher

    /**
     * Read inside each posted runnable, so its value when the runnable runs on the main thread
     * decides whether forwarding happens; null skips it.
     */
    var errorCallback: ErrorCallback? = null

    override fun onApiError(responseData: ResponseData?) {
        executors.mainThread().execute({
                                           errorCallback?.onApiError(responseData)
                                       })

        if (responseData == null) {
            BringgLog.error(TAG, "response data is null")
        }
        else {

            // Only the last path segment is compared, so a path such as '/shifts/start' matches.
            when (getActionResponse(responseData)) {
                "/start" -> {
                    locationManagerProvider.updateLocationRequest()
                }
                else -> {
                    //unhandled
                }
            }
        }
    }

    /**
     * Keeps the slash: '/api/tasks/start' gives '/start', which matches the when branch above.
     */
    fun getActionResponse(responseData: ResponseData): String {
        val path = responseData.getPath()
        val lastSlashIndex = path.lastIndexOf("/")
        return path.substring(lastSlashIndex)
    }

    fun getActionFromRequest(request: WrappedRequest): String {
        val url: String = request.url
        return url
    }

    override fun onError(title: String, message: String) {
        executors.mainThread().execute({
                                           errorCallback?.onError(title, message)
                                       })
    }

    override fun onAccessNotAllowed(responseData: ResponseData) {
        taskFetcher.getOpenTasks()

        executors.mainThread().execute({
                                           errorCallback?.onAccessNotAllowed(responseData)
                                       })
    }

    override fun onConnectionError(e: IOException, request: WrappedRequest) {

        executors.mainThread().execute({
                                           errorCallback?.onConnectionError(e, request)
                                       })
        // Unlike the outer callback, the listener is called directly on the calling thread.
        listener.onConnectionError(e, request)
    }

    override fun onHttpError(request: WrappedRequest, errorCode: Int, reason: String?, responseCode: Int?): Boolean {
        executors.mainThread().execute({
                                           errorCallback?.onHttpError(request, errorCode,
                                                                      reason, responseCode)
                                       })

        val actionFromRequest = getActionFromRequest(request)
        if (errorCode == 401) {
            listener.onHttpError401()
        } else if (errorCode == 500) {
            // retryCount 0 marks the first attempt, so retries of a failing request are not
            // reported again unless the URL is a driver alerts one; for example, retryCount 2 on
            // '/driver_alerts' is still reported.
            val isFirstFailure = errorCode == 500 && request.retryCount == 0
            if (isFirstFailure || isActionReportErrorSingle(actionFromRequest)) {
                val action: String = "action=" + actionFromRequest +
                                     ", request=" + request.method + " " + request.url +
                                     ", errorCode=" + errorCode
                reportError(errorCode, action)
            }
        }
        // True unless WrappedResponse treats the code as irrecoverable; the 401 and 500 handling
        // above runs either way.
        return !WrappedResponse.irrecoverableHttpError(errorCode)
    }

    fun reportError(errorCode: Int, action: String) {
        BringgLog.nonFatal(errorCode.toString(), action, IOException(action))
    }

    fun isActionReportErrorSingle(action: String): Boolean {
        return action.contains("/driver_alerts")
    }

    companion object {
        private const val TAG = "BringgHttpErrorCallBack"
    }

}
