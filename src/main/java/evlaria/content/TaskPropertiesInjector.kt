/*
 * Fills #{...} placeholders in a string with values that a JsEvaluator computes from a JSON
 * serialization of a task, waypoint and task inventory. Chained calls store the ids, input,
 * default and target view in this singleton's shared fields, and inject() or into(callback) then
 * reads them. init must run first, because the collaborators are lateinit. Matching and evaluation
 * run on the worker executor, and the finished text is handed over through the response executor.
 */
package evlaria.content

import android.view.View
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.content.infrastracture.JsEvaluator
import evlaria.util.ext.isNullOrEmpty
import evlaria.util.ext.nonEmpty
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

object TaskPropertiesInjector {
    // Matches #{expression} placeholders; group 1 is the expression passed to the JS evaluator
    private val placeholderRegex = Regex("#\\{(.*?)\\}")

    private lateinit var taskSerializer: TaskSerializer
    private lateinit var jsEvaluator: JsEvaluator

    private lateinit var workerThreadExecutor: Executor
    private lateinit var responseThreadExecutor: Executor

    /**
     * Builder state is shared by every caller of this object, and only inject() resets it, so a
     * chain's values stay until then.
     */
    private var input = ""
    private var taskId: Long = 0
    private var waypointId: Long = 0
    private var taskInventoryId: Long = 0

    private var defaultValue = ""

    /**
     * Held weakly so a pending evaluation does not keep the view alive; if the view is collected,
     * the result is dropped.
     */
    private var targetView: WeakReference<View>? = null

    /**
     * Must be called before any inject or into, since reading an unset lateinit field throws.
     */
    fun init(taskSerializer: TaskSerializer, jsEvaluator: JsEvaluator, backgroundExecutor: Executor, mainThreadExecutor: Executor) {
        this.taskSerializer = taskSerializer
        this.jsEvaluator = jsEvaluator
        workerThreadExecutor = backgroundExecutor
        responseThreadExecutor = mainThreadExecutor
    }

    fun ofTask(taskId: Long): TaskPropertiesInjector {
        this.taskId = taskId
        return this
    }

    fun ofWaypoint(waypointId: Long): TaskPropertiesInjector {
        this.waypointId = waypointId
        return this
    }

    fun ofTaskInventory(taskInventoryId: Long): TaskPropertiesInjector {
        this.taskInventoryId = taskInventoryId
        return this
    }

    fun with(input: String): TaskPropertiesInjector {
        this.input = input
        return this
    }

    fun defaultValue(default: String): TaskPropertiesInjector {
        this.defaultValue = default
        return this
    }

    fun into(view: View): TaskPropertiesInjector {
        targetView = WeakReference(view)
        return this
    }

    fun inject() {
        "inject() called with: taskId = [$taskId], waypointId = [$waypointId], taskInventoryId = [$taskInventoryId], input = [$input]"


        // Copying the fields into locals lets the worker keep this chain's values after the reset
        // below.
        val view = targetView
        val taskId = taskId
        val waypointId = waypointId
        val taskInventoryId = taskInventoryId
        var text = input
        val defaultValue = defaultValue
        // Reset the builder here, on the caller's thread, so the next chain starts from empty
        // input, empty default and zero ids and the worker never clears a chain begun meanwhile.
        TaskPropertiesInjector.input = ""
        TaskPropertiesInjector.taskId = 0
        TaskPropertiesInjector.waypointId = 0
        TaskPropertiesInjector.taskInventoryId = 0
        TaskPropertiesInjector.defaultValue = ""

        workerThreadExecutor.execute {
            // Non-greedy matching keeps adjacent placeholders apart: #{a}#{b} yields two matches,
            // not one spanning both.
            val matches = placeholderRegex.findAll(text).toList()

            if (matches.isEmpty()) {
                // A null or collected reference gives null, which fails the TextView check, so
                // nothing is written; views that are not TextViews are skipped the same way.
                view?.get().let {
                    if (it is TextView) {
                        responseThreadExecutor.execute { it.text = text }
                    }
                }
                return@execute
            }

            // Serialization happens only when there is something to fill; a null or empty result
            // shows the input with its placeholders untouched.
            val json = taskSerializer.serializeToJson(taskId, waypointId, taskInventoryId)
            if (json.isNullOrEmpty) {
                view?.get().let {
                    if (it is TextView) {
                        responseThreadExecutor.execute { it.text = text }
                    }
                }
                return@execute
            }

            val jsonString = json.toString()
            // Counts evaluations still pending, so the view is updated once, when the last
            // callback brings the count to zero.
            var matchesSize = matches.size

            matches.map { match ->
                val placeHolder = match.groupValues[0]
                val jsonPath = match.groupValues[1]

                jsEvaluator.evaluate(jsonString, jsonPath) { value ->
                    text = text.replace(placeHolder, sanitize(value, defaultValue))
                    // String.replace swaps every copy of a placeholder, so for #{x}/#{x} the first
                    // callback fills both, the second only decrements, and the count still ends at
                    // zero.
                    matchesSize -= 1

                    if (matchesSize == 0) {
                        view?.get().let {
                            if (it is TextView) {
                                responseThreadExecutor.execute { it.text = text }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Runs the same pipeline as inject() but hands the text to a callback; the builder fields are
     * not reset here, and empty values become empty strings because no default is captured.
     */
    fun into(callback: ResultCallback<String>) {
        val taskId = taskId
        val waypointId = waypointId
        val taskInventoryId = taskInventoryId
        var text = input
        "get() called with: taskId = [$taskId], waypointId = [$waypointId], taskInventoryId = [$taskInventoryId], input = [$input]"

        workerThreadExecutor.execute {
            val matches = placeholderRegex.findAll(text).toList()

            if (matches.isEmpty()) {
                responseThreadExecutor.execute {
                    callback.onResult(text)
                }

                return@execute
            }

            val json = taskSerializer.serializeToJson(taskId, waypointId, taskInventoryId)
            // Without JSON the callback still fires, receiving the input with its placeholders
            // left in.
            if (json.isNullOrEmpty) {
                responseThreadExecutor.execute {
                    callback.onResult(text)
                }

                return@execute
            }

            val jsonString = json.toString()
            var matchesSize = matches.size
            matches.map {
                val placeHolder = it.groupValues[0]
                val jsonPath = it.groupValues[1]

                jsEvaluator.evaluate(jsonString, jsonPath) { value ->
                    text = text.replace(placeHolder, sanitize(value))
                    matchesSize -= 1

                    if (matchesSize == 0) {
                        responseThreadExecutor.execute {
                            callback.onResult(text)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns at once with an unset LiveData, and the value arrives later; setValue must be called
     * on the main thread, so this relies on the response executor running there.
     */
    fun asLiveData(): LiveData<String> {
        val data = MutableLiveData<String>()

        into(object : ResultCallback<String> {
            override fun onResult(result: String) {
                data.value = result
            }
        })

        return data
    }

    /**
     * Removes one pair of surrounding double quotes, as JSON string values carry: a quoted abc
     * becomes abc, and a bare pair of quotes becomes the default.
     */
    @VisibleForTesting
    internal fun sanitize(property: String, default: String = ""): String {
        val trimmed = property.removeSurrounding("\"")
        return if (trimmed.nonEmpty) trimmed else default
    }

}
