/*
 * Declares the feedback upload call, along with the path, form keys and log file name its
 * implementation sends.
 */
package evlaria.connection.http.api

interface FeedbackApi {
    companion object {
        const val FEEDBACK_API_PATH = "/driver_feedback"
        const val PARAM_KEY_FEEDBACK = "feedback"
        const val PARAM_KEY_LOG = "log"
        const val LOG_FILENAME = "logs.gz"
    }

    fun sendFeedback(feedback: String, compressedLogs: ByteArray?): Boolean
}
