package evlaria.logging.logger

import android.os.Build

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
