/*
 * Checks that starting a new TaskPropertiesInjector chain does not overwrite the input of a chain
 * whose inject is still queued. Worker jobs wait in a list until the test runs them, and the
 * main-thread executor runs inline, so each result lands as soon as its job runs.
 */
package evlaria.content

import android.widget.TextView
import com.google.gson.JsonObject
import evlaria.util.js.JavascriptEvaluator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class TaskPropertiesInjectorTest {

    @Test
    fun aChainBegunWhileTheLastInjectRunsKeepsItsInput() {
        val noTaskData = object : TaskSerializer {
            override fun serializeToJson(taskId: Long): JsonObject? = null
            override fun serializeToJson(taskId: Long, waypointId: Long, taskInventoryId: Long): JsonObject? = null
        }
        val app = RuntimeEnvironment.getApplication()
        // Each job runs only when the test removes and runs it, which lets the second chain begin
        // between inject and the work.
        val worker = mutableListOf<Runnable>()
        TaskPropertiesInjector.init(noTaskData, TaskPropertiesJsExtractor(app, JavascriptEvaluator()),
            Executor { worker.add(it) }, Executor { it.run() })
        val view = TextView(app)
        TaskPropertiesInjector.with("Hello").into(view).inject()
        // the next chain starts before the worker runs the first
        TaskPropertiesInjector.ofTask(1).with("World")
        worker.removeAt(0).run()
        assertEquals("Hello", view.text.toString())

        var result: String? = null
        TaskPropertiesInjector.into(ResultCallback { result = it })
        worker.removeAt(0).run()
        assertEquals("World", result)
    }
}
