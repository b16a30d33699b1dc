package evlaria.logging.logger

import android.os.Build
import android.util.Log

/**
 * Logcat tags are limited to 23 characters before API 24, so longer tags are cut.
 */
private fun truncateTag(tag: String): String {
    // Example: a 30-character tag is cut to its first 23 characters on API 23 and below.
    return if (tag.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        tag.substring(0, 23)
    } else {
        tag
    }
}

/**
 * Simple class name of the first stack frame, or an empty string.
 */
private fun Throwable.logTag(): String =
    stackTrace.firstOrNull()?.className?.substringAfterLast('.')?.let { truncateTag(it) } ?: ""

/**
 * Writes log lines to logcat, with tags cut to the logcat limit.
 */
internal object LogcatLogger {

    fun log(priority: Int, tag: String, msg: String) {
        Log.println(priority, truncateTag(tag), msg)
    }

    /** Tag for a throwable logged without one. */
    fun tagOf(throwable: Throwable): String = throwable.logTag()
}
