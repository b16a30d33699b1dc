/*
 * Defines the scan history table and its insert and query helpers, which run on an open SQLCipher
 * database supplied by the caller. Writes replace rows by primary key and reads filter by place
 * id. Both catch any exception and log it as non-fatal instead of throwing.
 */
package evlaria.location.wifi.db

import evlaria.logging.BringgLog
import evlaria.models.WifiNetworkScanHistory
import evlaria.storage.db.createDbTable
import net.sqlcipher.database.SQLiteDatabase

/**
 * The class responsible to the scan history table structure and table operations
 */
object WifiScanDBInfo {


    const val TABLE_NAME = "wifi_scan_history"

    /**
     * Maps column names to SQL types; "id" is the primary key that insert conflicts replace on.
     */
    private val tableColumns =
            mapOf(
                    "id" to "TEXT PRIMARY KEY",
                    "place_id" to "TEXT",
                    "SSID" to "TEXT",
                    "BSSID" to "TEXT",
                    "timesSeen" to "REAL",
                    "avgLevel" to "REAL",
                    "avgLastSeenTimeDiffMills" to "REAL",
                    "lastConnected" to "REAL",
                    "timesSeenConnected" to "INTEGER",
                    "lastLevel" to "REAL",
                    "lastSeenTs" to "REAL"
            )

    /**
     * IF NOT EXISTS lets this run on every open without failing when the table is already there.
     */
    val createTableSqlCommand: String =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + tableColumns.createDbTable() + ")"

    fun insertOrReplaceScanHistory(writableDB: SQLiteDatabase, wifiNetworkScanHistory: WifiNetworkScanHistory) {
        try {
            writableDB.insertWithOnConflict(TABLE_NAME, null,
                    wifiNetworkScanHistory.serializeToDB(), SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            BringgLog.nonFatal(e)
        }
    }

    fun getScanHistoryByPlaceId(writableDB: SQLiteDatabase, placeId: String): List<WifiNetworkScanHistory>? {
        val res: MutableList<WifiNetworkScanHistory> = ArrayList<WifiNetworkScanHistory>()
        try {
            // Selects every column of the rows whose place_id matches the bound parameter.
            val cursor = writableDB.query(TABLE_NAME, null, "place_id=?", arrayOf(placeId), null, null, null)
            cursor.use {
                if (it.moveToFirst()) {
                    while (!it.isAfterLast) {
                        res.add(WifiNetworkScanHistory(it))
                        it.moveToNext()
                    }
                }
            }
        } catch (e: Exception) {
            BringgLog.nonFatal(e)
        }
        // Never null: an empty result or a caught failure yields the rows read so far, possibly
        // none.
        return res
    }
}
