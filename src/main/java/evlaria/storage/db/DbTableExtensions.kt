package evlaria.storage.db

/**
 * Turns column names mapped to their SQL types into the column list of a CREATE TABLE statement,
 * in the map's order: mapOf("id" to "TEXT PRIMARY KEY", "level" to "REAL") gives
 * "id TEXT PRIMARY KEY, level REAL".
 */
fun Map<String, String>.createDbTable(): String =
    entries.joinToString(", ") { (column, type) -> "$column $type" }
