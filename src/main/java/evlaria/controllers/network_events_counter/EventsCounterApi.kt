package evlaria.controllers.network_events_counter

/**
 * Reports how many realtime events, and how many payload bytes, arrived between two times.
 */
interface EventsCounterApi {
    fun reportEventsCount(totalEventCount: Long, payloadTotalLength: Long, secondFrom: Long, secondTo: Long)
}
