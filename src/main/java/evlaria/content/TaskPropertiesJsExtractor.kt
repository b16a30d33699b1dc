/*
 * Provides a JsEvaluator built from the given context and JavascriptEvaluator, fixed to the name
 * getTaskPropertiesWithQueryString.
 */
package evlaria.content

import android.content.Context
import evlaria.content.infrastracture.JsEvaluator
import evlaria.util.js.JavascriptEvaluator

class TaskPropertiesJsExtractor(context: Context, javascriptEvaluator: JavascriptEvaluator)
    : JsEvaluator(context,
        javascriptEvaluator,
        "getTaskPropertiesWithQueryString")
