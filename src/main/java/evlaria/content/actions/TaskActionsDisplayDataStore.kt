/*
 * Remembers, for each task id, which start-task action ids have been shown, and filters a list of
 * actions down to those not yet shown. onActionsShown turns actions into ids for
 * markStartTaskActionsShown, which adds them to the task's set, and getActionsHasToBeShown reads
 * that set later. Ids only accumulate, because nothing here removes them. The map is a plain
 * HashMap without synchronization.
 */
package evlaria.content.actions

import evlaria.actions.ActionData
import evlaria.logging.BringgLog

class TaskActionsDisplayDataStore {

    private val startTaskShownActions: MutableMap<Long, MutableCollection<Long>> = HashMap()

    fun getActionsHasToBeShown(taskId: Long, startTaskActions: Collection<ActionData>): Collection<ActionData> {
        if (startTaskActions.isEmpty()) {
            return listOf()
        }

        val actionDataIdsShown = startTaskShownActions[taskId]
        // If the task has no record yet, every action is returned unfiltered.
        if (actionDataIdsShown == null || actionDataIdsShown.isEmpty()) {
            BringgLog.warn("startTaskActionsBlocked", "all actions for taskId [$taskId] where not shown")
            return startTaskActions
        }

        // Keeps input order: with actions 1, 2 and 3 where 2 was shown, the result is 1, 3.
        val result = LinkedHashSet<ActionData>(startTaskActions.size)
        for (actionData in startTaskActions) {
            if (!actionDataIdsShown.contains(actionData.actionId)) {
                BringgLog.warn("startTaskActionsBlocked", "action $actionData was not shown for taskId $taskId")
                result.add(actionData)
            }
        }

        return result
    }

    fun markStartTaskActionsShown(taskId: Long, shownActionIds: Collection<Long>) {
        // Reuses the task's existing set, so repeated calls merge ids rather than replace them.
        val actionDataIdsShown = startTaskShownActions[taskId] ?: HashSet()
        actionDataIdsShown.addAll(shownActionIds)
        startTaskShownActions[taskId] = actionDataIdsShown
    }

    fun onActionsShown(taskId: Long, shownActions: Collection<ActionData>) {
        val actionsIds = ArrayList<Long>(shownActions.size)
        for (actionData in shownActions) {
            actionsIds.add(actionData.actionId)
        }
        markStartTaskActionsShown(taskId, actionsIds)
    }
}
