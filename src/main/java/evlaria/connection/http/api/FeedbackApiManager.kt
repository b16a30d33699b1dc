/*
 * Sends the driver's feedback text, with the current location added, to the feedback path: as
 * plain JSON, or as a multipart upload when compressed logs are given.
 */
package evlaria.connection.http.api

import com.google.gson.JsonObject
import evlaria.ErrorCallback
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.controllers.LastLocationProvider

open class FeedbackApiManager(
    connection: HttpConnectionManager,
    locationProvider: LastLocationProvider,
    errorCallback: ErrorCallback
) : BaseApiManager(connection, locationProvider, errorCallback), FeedbackApi {

    /**
     * Runs on the calling thread and returns true only when a response arrived and reports
     * success; a null response gives false.
     */
    override fun sendFeedback(feedback: String, compressedLogs: ByteArray?): Boolean {
        val feedbackJson = JsonObject().apply {
            addProperty(FeedbackApi.PARAM_KEY_FEEDBACK, feedback)
            addCurrentLocation(this)
        }

        val wrappedResponse = if (compressedLogs == null) {
            connection.sendAPIPostRequest(FeedbackApi.FEEDBACK_API_PATH, feedbackJson, 0)
        } else {
            // The gzip bytes travel as the part named by PARAM_KEY_LOG with file name logs.gz, and
            // the feedback JSON is sent alongside them.
            connection.sendApiMultipartPost(
                FeedbackApi.FEEDBACK_API_PATH,
                FeedbackApi.PARAM_KEY_LOG,
                compressedLogs,
                feedbackJson,
                "application/gzip",
                FeedbackApi.LOG_FILENAME,
                0
            )
        }
        return wrappedResponse != null && wrappedResponse.success()
    }
}
