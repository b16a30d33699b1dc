package evlaria.connection.http.base

import evlaria.AsyncRequestCallback
import evlaria.connection.http.callbacks.HttpResponseCallback
import evlaria.connection.http.models.WrappedRequest
import evlaria.connection.http.models.WrappedResponse
import evlaria.connection.services.ApiServiceCallback
import evlaria.storage.cachestorage.Storeable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestQueueTest {

    private val sent = mutableListOf<Pair<WrappedRequest, HttpResponseCallback>>()
    private val scheduled = mutableListOf<Long>()
    private var cancels = 0
    private val stored = mutableListOf<WrappedRequest>()

    private val queue = RequestQueue(
        ApiServiceCallback { request, callback -> sent.add(request to callback) },
        object : RequestQueue.RequestQueueSchedulingCallback {
            override fun scheduleRetry(schedule: Long) { scheduled.add(schedule) }
            override fun cancelRetry() { cancels++ }
        },
        object : Storeable {
            override fun add(request: WrappedRequest) { stored.remove(request); stored.add(request) }
            override fun delete(request: WrappedRequest) { stored.remove(request) }
            override fun clear() = stored.clear()
            override fun getAllRequests(callback: Storeable.StoredRequestsCallback) = callback.onRequestsLoaded(stored.toList())
        },
        AsyncRequestCallback { _, _ -> },
        { it.run() }
    )

    /** Answers the request sent last with the given status. */
    private fun answer(status: Int): WrappedRequest {
        val (request, callback) = sent.last()
        callback.onReceive(WrappedResponse(status, "reason"))
        return request
    }

    /** Runs the head request and answers it. */
    private fun runHead(status: Int): WrappedRequest {
        queue.executeNext()
        return answer(status)
    }

    @Test
    fun failedWriteIsRetriedWithGrowingDelayUntilItsRetriesRunOut() {
        val answers = mutableListOf<WrappedResponse>()
        val write = WrappedRequest("https://host/api/tasks/5/notes", "POST")
        assertTrue(queue.add(write, HttpResponseCallback { answers.add(it) }))

        // four 503s: each is retried, the delay grows by 1.5-1.6 from 4 s, the caller hears nothing
        queue.executeNext()
        repeat(4) { answer(503); queue.retry() }
        assertEquals(4, write.retryCount)
        assertEquals(4000L, scheduled[0])
        for (i in 1..3) {
            val ratio = scheduled[i].toDouble() / scheduled[i - 1]
            assertTrue("ratio $ratio", ratio >= 1.49 && ratio < 1.61)
        }
        assertTrue(answers.isEmpty())

        // the fifth failure drops the request and reports the failure to the caller
        answer(503)
        assertEquals(5, sent.size)
        assertEquals(4, scheduled.size)
        assertEquals(listOf(503), answers.map { it.statusCode })
        assertTrue(queue.isEmpty)
        assertFalse(queue.hasPendingCalls("5"))
        assertTrue(stored.isEmpty())

        // a success resets the backoff to its base and cancels the pending retry
        queue.add(WrappedRequest("https://host/api/tasks/6/notes", "POST"))
        runHead(503)
        assertTrue(queue.delayTime > RequestQueue.BASE_DELAY_INTERVAL_MILLIS)
        queue.retry()
        answer(200)
        assertEquals(RequestQueue.BASE_DELAY_INTERVAL_MILLIS, queue.delayTime)
        assertTrue(cancels > 0)
        assertTrue(queue.isEmpty)

        // a failed GET is not retried, and its caller hears of the failure at once
        val readAnswers = mutableListOf<WrappedResponse>()
        queue.add(WrappedRequest("https://host/api/user", "GET"), HttpResponseCallback { readAnswers.add(it) })
        val scheduledBefore = scheduled.size
        runHead(503)
        assertEquals(scheduledBefore, scheduled.size)
        assertTrue(queue.isEmpty)
        assertEquals(listOf(503), readAnswers.map { it.statusCode })
    }

    @Test
    fun taskReadsWaitBehindPendingWritesOfTheirTasks() {
        val openRead = WrappedRequest("https://host/api/tasks/open", "GET")
        val byIdRead = WrappedRequest("https://host/api/tasks/5", "GET")
        val write = WrappedRequest("https://host/api/tasks/5/checkin", "POST")
        var readAnswer: WrappedResponse? = null
        queue.add(openRead)
        queue.add(byIdRead, HttpResponseCallback { readAnswer = it })
        queue.add(write)
        // a GET URL may be queued only once; task reads are not persisted
        assertFalse(queue.add(WrappedRequest("https://host/api/tasks/5", "GET")))
        assertEquals(listOf(write), stored)

        // both reads are moved behind the write of task 5, which runs first
        assertSame(write, runHead(200))
        assertFalse(queue.hasPendingCalls("5"))
        assertNull(readAnswer)

        // with the write done the reads run in their new order
        assertSame(openRead, runHead(200))
        assertSame(byIdRead, runHead(200))
        assertEquals(200, readAnswer!!.statusCode)
        assertTrue(queue.isEmpty)
    }
}
