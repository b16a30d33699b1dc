/*
 * Holds the base addresses that the connectivity checker probes, in array order.
 */
package evlaria.connection.http.api

internal object BringgPublicConfigurationsApi {
    val DOMAINS =
        arrayOf("https://consta.example", "https://constb.example")
}
