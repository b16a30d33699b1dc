package evlaria.logging.db

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class LogRoomDBTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db = LogRoomDB(context, "secret".toByteArray())

    /** Waits until the handler has run all that was queued before; gives the logged messages. */
    private fun loggedMessages(): List<String> {
        val latch = CountDownLatch(1)
        val result = arrayOfNulls<LogFile>(1)
        db.createLogFile(context, "status\n", object : LogFileCallback {
            override fun onResult(file: LogFile?) {
                result[0] = file
                latch.countDown()
            }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        val lines = GZIPInputStream(result[0]!!.bytes.inputStream()).reader().readLines()
        assertEquals("status", lines.first())
        return lines.drop(1).map { it.substringAfter(": ") }
    }

    private fun addLogs() {
        db.add(LogBringg(1_000, Log.INFO, "a", "first"))
        db.add(LogBringg(2_000, Log.WARN, "b", "second"))
        db.add(LogBringg(3_000, Log.ERROR, "c", "third"))
    }

    @Test
    fun deleteByTimeAndSizeRemovesOlderRowsOnlyWhenOverTheLimit() {
        addLogs()
        // 3 rows are estimated at 144 bytes: under a 1 kB limit nothing goes
        db.deleteByTimeMsAndSize(2_000, 1_024)
        assertEquals(listOf("first", "second", "third"), loggedMessages())

        // over a 100 byte limit, the rows created up to the given time go
        db.deleteByTimeMsAndSize(2_000, 100)
        assertEquals(listOf("third"), loggedMessages())
    }

    @Test
    fun clearDropsAllRows() {
        addLogs()
        db.clear()
        assertEquals(emptyList<String>(), loggedMessages())
    }
}
