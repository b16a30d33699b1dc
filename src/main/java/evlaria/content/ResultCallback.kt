/*
 * Single-method callback that hands back one asynchronous result of type T.
 */
package evlaria.content

fun interface ResultCallback<T> {
    fun onResult(result: T)
}
