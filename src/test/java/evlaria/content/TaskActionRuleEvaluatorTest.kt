package evlaria.content

import com.google.gson.JsonObject
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.TaskActionItem
import evlaria.models.enums.ActionRule
import evlaria.util.js.JavascriptEvaluator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class TaskActionRuleEvaluatorTest {

    /** Rules evaluated for the actions of a task; the serializer knows no task data. */
    private fun evaluate(actions: List<TaskActionItem>): List<Collection<TaskActionItem>> {
        val noTaskData = object : TaskSerializer {
            override fun serializeToJson(taskId: Long): JsonObject? = null
            override fun serializeToJson(taskId: Long, waypointId: Long, taskInventoryId: Long): JsonObject? = null
        }
        val direct = Executor { it.run() }
        TaskActionRuleEvaluator.init(noTaskData,
            TaskActionRuleFactory(RuntimeEnvironment.getApplication(), JavascriptEvaluator()), direct, direct)
        val deliveries = mutableListOf<Collection<TaskActionItem>>()
        TaskActionRuleEvaluator.applyRuleUpdates(1, 2, actions) { deliveries.add(it) }
        return deliveries
    }

    private fun factoryAction(id: Long, ruleFactory: String?) = TaskActionItem(JSONObject()
        .put("id", id).put("value", "take_note").put("rule", ActionRule.USE_RULE_FACTORY.id)
        .put("rule_factory", ruleFactory ?: JSONObject.NULL))

    @Test
    fun factoryRulesAreReplacedOrKeptAndTheResultIsDeliveredOnce() {
        // without factory rules the actions are handed back as they are
        val plain = TaskActionItem(1, TaskAction.TAKE_PICTURE, ActionRule.MANDATORY_BEFORE_CHECKOUT)
        val actions = listOf(plain)
        assertSame(actions, evaluate(actions).single())

        // a factory action with no factory script, or without task data to run it on, keeps its rule;
        // the list comes once even when the last action's result is known at once
        for (factory in listOf(factoryAction(2, null), factoryAction(3, "script"))) {
            val result = evaluate(listOf(plain, factory)).single()
            assertEquals(listOf(plain, factory), result.toList())
            assertEquals(listOf(ActionRule.MANDATORY_BEFORE_CHECKOUT, ActionRule.USE_RULE_FACTORY), result.map { it.rule })
        }
    }
}
