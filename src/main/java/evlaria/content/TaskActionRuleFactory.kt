/*
 * Binds JsEvaluator to a fixed function name, which TaskActionRuleEvaluator calls with serialized
 * task JSON.
 */
package evlaria.content

import android.content.Context
import evlaria.content.infrastracture.JsEvaluator
import evlaria.util.js.JavascriptEvaluator

class TaskActionRuleFactory(context: Context, javascriptEvaluator: JavascriptEvaluator) : JsEvaluator(context, javascriptEvaluator, "getActionRuleWithFactoryString")
