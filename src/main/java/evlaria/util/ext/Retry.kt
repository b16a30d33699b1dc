package evlaria.util.ext

/**
 * Calls [block] until it gives a non-null value, at most [retries] more times after the first call.
 * A failed call (null or exception) is retried; the last call's exception is thrown.
 */
fun <T> retry(block: () -> T?, retries: Int): T? {
    repeat(retries) {
        try {
            block()?.let { return it }
        } catch (e: Exception) {
            // retried below
        }
    }
    return block()
}
