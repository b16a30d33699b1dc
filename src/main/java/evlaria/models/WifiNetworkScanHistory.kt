package evlaria.models

import android.content.ContentValues
import net.sqlcipher.Cursor

/**
 * What is known of one Wi-Fi network (BSSID) seen at a place: how often and how strongly it was
 * seen, and when it was last seen or connected. Times are epoch milliseconds, 0 for never.
 * Stored in the wifi_scan_history table, one row per place and BSSID.
 */
data class WifiNetworkScanHistory(
    val placeId: String,
    val SSID: String,
    val BSSID: String,
    val timesSeen: Double,
    val avgLevel: Double,
    val avgLastSeenTimeDiffMills: Double,
    val lastConnected: Long,
    val timesSeenConnected: Int,
    val lastLevel: Double,
    val lastSeenTs: Long
) {
    /** The row key: one row per place and network. */
    val id: String
        get() = "$placeId|$BSSID"

    /** The cursor must sit on a row of the wifi_scan_history table. */
    constructor(cursor: Cursor) : this(
        cursor.getString(cursor.getColumnIndexOrThrow("place_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("SSID")) ?: "",
        cursor.getString(cursor.getColumnIndexOrThrow("BSSID")),
        cursor.getDouble(cursor.getColumnIndexOrThrow("timesSeen")),
        cursor.getDouble(cursor.getColumnIndexOrThrow("avgLevel")),
        cursor.getDouble(cursor.getColumnIndexOrThrow("avgLastSeenTimeDiffMills")),
        cursor.getLong(cursor.getColumnIndexOrThrow("lastConnected")),
        cursor.getInt(cursor.getColumnIndexOrThrow("timesSeenConnected")),
        cursor.getDouble(cursor.getColumnIndexOrThrow("lastLevel")),
        cursor.getLong(cursor.getColumnIndexOrThrow("lastSeenTs"))
    )

    /** True when the network was last seen at most [rangeMillis] ago. */
    fun seenWithTimeRange(rangeMillis: Long): Boolean = System.currentTimeMillis() - lastSeenTs <= rangeMillis

    /** The table row, under the column names of the wifi_scan_history table. */
    fun serializeToDB(): ContentValues = ContentValues().apply {
        put("id", id)
        put("place_id", placeId)
        put("SSID", SSID)
        put("BSSID", BSSID)
        put("timesSeen", timesSeen)
        put("avgLevel", avgLevel)
        put("avgLastSeenTimeDiffMills", avgLastSeenTimeDiffMills)
        put("lastConnected", lastConnected)
        put("timesSeenConnected", timesSeenConnected)
        put("lastLevel", lastLevel)
        put("lastSeenTs", lastSeenTs)
    }
}
