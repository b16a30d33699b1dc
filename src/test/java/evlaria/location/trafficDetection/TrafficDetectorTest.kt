package evlaria.location.trafficDetection

import com.google.android.gms.location.DetectedActivity
import evlaria.location.trafficDetection.AccelerationEvent.TYPE_NORMAL_ACCELERATION
import evlaria.location.trafficDetection.AccelerationEvent.TYPE_NORMAL_DECELERATION
import evlaria.location.trafficDetection.AccelerationEvent.TYPE_STRONG_ACCELERATION
import evlaria.models.configuration.TrafficDetectionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrafficDetectorTest {

    private val detected = mutableListOf<Int>()

    /** Defaults: bursts at 6 accelerations within 60 s, a jam at 3 stops within 180 s. */
    private fun detector(config: TrafficDetectionConfig = TrafficDetectionConfig()) =
        TrafficDetector(object : OnTrafficStatusChangeListener {
            override fun onTrafficDetected(trafficType: Int) { detected.add(trafficType) }
            override fun onTrafficSuspected() {}
            override fun onOutOfTraffic() {}
            override fun onTrafficSuspicionEnd() {}
        }, config)

    @Test
    fun enoughAccelerationsWithinTheFrameAreBursts() {
        val detector = detector()
        // six events, but the first two are over 60 s older than the last: they are dropped
        for (seconds in listOf(0L, 10, 20, 30, 40, 75)) {
            detector.onAccelerationEvent(AccelerationEvent(TYPE_STRONG_ACCELERATION, seconds * 1000))
        }
        assertEquals(4, detector.numOfAccelerationEvents)
        assertEquals(emptyList<Int>(), detected)

        // six within the frame make bursts, reported once while it lasts
        for (seconds in listOf(76L, 77, 78)) {
            detector.onAccelerationEvent(AccelerationEvent(TYPE_STRONG_ACCELERATION, seconds * 1000))
        }
        assertEquals(listOf(TrafficType.BURSTS), detected)
    }

    @Test
    fun enoughStopsWithinTheFrameAreAJam() {
        val detector = detector(TrafficDetectionConfig().apply { accelerationEventsNeededToDetermineBurstsTraffic = 100 })
        fun event(type: Int, seconds: Long) = detector.onAccelerationEvent(AccelerationEvent(type, seconds * 1000))

        // a deceleration followed by an acceleration at low speed is a stop; two accelerations are not
        for (start in listOf(0L, 100, 200)) {
            event(TYPE_NORMAL_DECELERATION, start)
            event(TYPE_NORMAL_ACCELERATION, start + 1)
        }
        event(TYPE_NORMAL_ACCELERATION, 202)
        // the stop at 0 s is over 180 s old: two stops are left, not enough for a jam
        assertEquals(2, detector.numOfStopEvents)
        assertEquals(emptyList<Int>(), detected)
        event(TYPE_NORMAL_DECELERATION, 210)
        event(TYPE_NORMAL_ACCELERATION, 211)
        assertEquals(listOf(TrafficType.JAM), detected)

        // STILL right after IN_VEHICLE is a stop too; activities under 75% confidence are ignored
        detected.clear()
        val byActivity = detector()
        byActivity.onActivityChangeEvent(DetectedActivity.IN_VEHICLE, 90)
        assertTrue(byActivity.isDriving)
        for (still in listOf(60, 90, 90)) byActivity.onActivityChangeEvent(DetectedActivity.STILL, still)
        assertEquals(1, byActivity.numOfStopEvents)
        byActivity.onActivityChangeEvent(DetectedActivity.IN_VEHICLE, 90)
        byActivity.onActivityChangeEvent(DetectedActivity.STILL, 80)
        byActivity.onActivityChangeEvent(DetectedActivity.IN_VEHICLE, 80)
        assertEquals(emptyList<Int>(), detected)
        byActivity.onActivityChangeEvent(DetectedActivity.STILL, 75)
        assertEquals(listOf(TrafficType.JAM), detected)
    }
}
