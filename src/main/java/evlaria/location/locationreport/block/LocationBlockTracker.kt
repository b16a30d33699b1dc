/*
 * Counts consecutive blocked locations and keeps the time of the first one; reset clears both so
 * the next run starts fresh.
 */
package evlaria.location.locationreport.block

/**
 * This is for reporting only, not logic
 */
class LocationBlockTracker {

    var firstBlockedTimestamp: Long? = null
    var blockedCount: Int = 0

    fun onBlockedLocation() {
        if (firstBlockedTimestamp == null) {
            firstBlockedTimestamp = System.currentTimeMillis()
        }
        blockedCount++
    }

    fun reset() {
        firstBlockedTimestamp = null
        blockedCount = 0
    }
}
