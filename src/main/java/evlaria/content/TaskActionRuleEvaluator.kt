/*
 * Replaces USE_RULE_FACTORY action rules with rules computed by the JavaScript rule factory, for
 * both task actions and inventory actions. init must set the serializer, the factory and both
 * executors first. For each factory action, the task, waypoint and inventory data are serialized
 * on the worker executor and passed with the action's factory string to TaskActionRuleFactory, and
 * the returned rule id is parsed. Results gather in a shared list, and once it holds one entry per
 * input action the whole list is posted to the response executor. When no action uses a factory,
 * the input goes back unchanged on the caller's thread.
 */
package evlaria.content

import evlaria.logging.BringgLog
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.TaskActionItem
import evlaria.models.enums.ActionRule
import evlaria.util.ext.JSONObjectExtensions
import evlaria.util.ext.StringExtensions
import java.util.concurrent.Executor

/**
 * Evaluates the factory based rules of task and inventory actions
 */
object TaskActionRuleEvaluator {
    private val TAG = "ActionRuleInterpreter"

    /**
     * Reading any of these before init throws UninitializedPropertyAccessException; the path where
     * no action uses a factory reads none of them.
     */
    private lateinit var taskSerializer: TaskSerializer
    private lateinit var taskActionRuleFactory: TaskActionRuleFactory
    private lateinit var workerThreadExecutor: Executor
    private lateinit var responseThreadExecutor: Executor

    fun init(taskSerializer: TaskSerializer, taskActionRuleFactory: TaskActionRuleFactory, backgroundExecutor: Executor, mainThreadExecutor: Executor) {
        TaskActionRuleEvaluator.taskSerializer = taskSerializer
        this.taskActionRuleFactory = taskActionRuleFactory
        workerThreadExecutor = backgroundExecutor
        responseThreadExecutor = mainThreadExecutor
    }

    /**
     * Takes the task, waypoint and inventory ids from each item's inventoryItem; apart from that,
     * the collecting logic matches the task overload.
     */
    fun applyRuleUpdates(actions: Collection<InventoryActionItem>, callback: ResultCallback<Collection<InventoryActionItem>>) {
        val factoryActions = actions.filter { ActionRule.USE_RULE_FACTORY == it.rule }
        if (factoryActions.isEmpty()) {
            // no factory rules in data, return the actions as they are
            callback.onResult(actions)
        } else {
            // count covers all actions, not just factory ones, because every action adds exactly
            // one entry. For example, with 3 actions and 1 factory action, whichever add brings
            // the size to 3 posts the list.
            val count = actions.size
            val finalResultData: MutableList<InventoryActionItem> = ArrayList(count)
            actions.forEach { pair ->
                // if rule is factory rule, check with factory for actual action rules
                if (ActionRule.USE_RULE_FACTORY == pair.rule) {
                    val inventory = pair.inventoryItem()
                    getUpdatedRule(inventory.taskId, inventory.wayPointId, inventory.id, pair, ResultCallback { actualRule ->
                        synchronized(finalResultData) {
                            if (actualRule == null) { // failure option is to keep original rule
                                finalResultData.add(pair)
                            } else {
                                // Rebuilds the action with the computed rule, then wraps it again
                                // with the same inventory.
                                val finalizedActionItem = TaskActionItem(pair, actualRule)
                                finalResultData.add(InventoryActionItem(finalizedActionItem, inventory))
                            }

                            // The final list follows completion order, not input order, because
                            // factory results arrive asynchronously.
                            if (finalResultData.size == count) {
                                responseThreadExecutor.execute { callback.onResult(finalResultData) }
                            }
                        }
                    })
                } else {
                    synchronized(finalResultData) {
                        // no factory for this action, keep as is
                        finalResultData.add(pair)

                        if (finalResultData.size == count) {
                            responseThreadExecutor.execute { callback.onResult(finalResultData) }
                        }
                    }
                }
            }
        }
    }

    fun applyRuleUpdates(taskId: Long, waypointId: Long, actions: Collection<TaskActionItem>, callback: ResultCallback<Collection<TaskActionItem>>) {
        val factoryActions = actions.filter { ActionRule.USE_RULE_FACTORY == it.rule }
        if (factoryActions.isEmpty()) {
            // no factory rules in data, return the actions as they are
            callback.onResult(actions)
        } else {
            val count = actions.size
            val finalResultData: MutableList<TaskActionItem> = ArrayList(count)
            actions.forEach { actionItem ->
                // if rule is factory rule, check with factory for actual action rules
                if (ActionRule.USE_RULE_FACTORY == actionItem.rule) {
                    // Uses taskId and waypointId from the caller for every action in the
                    // collection.
                    getUpdatedRule(taskId, waypointId, 0L /* inventoryId is for inventory actions only */, actionItem, ResultCallback { actualRule ->
                        synchronized(finalResultData) {
                            if (actualRule == null) { // failure option is to keep original rule
                                finalResultData.add(actionItem)
                            } else {
                                finalResultData.add(TaskActionItem(actionItem, actualRule))
                            }

                            if (finalResultData.size == count) {
                                responseThreadExecutor.execute { callback.onResult(finalResultData) }
                            }
                        }
                    })
                } else {
                    synchronized(finalResultData) {
                        // no factory for this action, keep as is
                        finalResultData.add(actionItem)

                        if (finalResultData.size == count) {
                            responseThreadExecutor.execute { callback.onResult(finalResultData) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports null for a missing factory string or an unparsable result, and the caller then keeps
     * the original action. It reports the action's own rule when the serialized data is empty.
     */
    private fun getUpdatedRule(taskId: Long, waypointId: Long, inventoryId: Long, actionItem: TaskActionItem, callback: ResultCallback<ActionRule?>) {

        val ruleFactory = actionItem.ruleFactory
        if (StringExtensions.isNullOrEmpty(ruleFactory)) {
            BringgLog.error(TAG, "action evaluator called with invalid action, actionData=$actionItem")
            // This fires synchronously on the caller's thread, before anything is posted to an
            // executor.
            callback.onResult(null)
            return
        }

        // serializing the task is done on the worker thread
        workerThreadExecutor.execute {
            // get the latest task/waypoint/inventory data
            val taskToSerialize = taskSerializer.serializeToJson(taskId, waypointId, inventoryId)
            if (JSONObjectExtensions.isNullOrEmpty(taskToSerialize)) {
                // Returns the unchanged rule rather than null, so the caller wraps the action in a
                // new item with the same rule.
                callback.onResult(actionItem.rule)
                return@execute
            }

            // The evaluator decides which thread this runs on; the collecting lambdas lock the
            // result list, so any thread works.
            taskActionRuleFactory.evaluate(taskToSerialize.toString(), ruleFactory) { ruleString: String ->
                // the js function returns the action rule id as a quoted string
                val ruleId = ruleString.removeSurrounding("\"").toIntOrNull()
                if (ruleId == null) {
                    BringgLog.error(TAG, "can't get rule id from task action js evaluator, actionData=$actionItem")
                    callback.onResult(null)
                    return@evaluate
                }
                callback.onResult(ActionRule.getById(ruleId))
            }
        }
    }

}
