/*
 * Calls a named JavaScript function from a bundled script, passing the task JSON and a query and
 * delivering the result through a callback.
 */
package evlaria.content.infrastracture

import android.content.Context

import evlaria.util.js.JavascriptEvaluator

open class JsEvaluator(private val context: Context, private val javascriptEvaluator: JavascriptEvaluator, private val functionName: String)
{
    /**
     * Read from scripts/<functionName>.js only on the first evaluate call; a missing asset throws
     * at that point.
     */
    private val scriptSource: String by lazy {
        context.assets.open("scripts/$functionName.js").bufferedReader().use { it.readText() }
    }

    fun evaluate(taskJson: String, query: String, callback: (String) -> Unit)
    {
        javascriptEvaluator.callJsFunction(scriptSource, functionName, listOf(taskJson, query), callback)
    }
}
