package evlaria.controllers

import evlaria.models.configuration.Configuration
import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskActionsProviderTest {

    // rules: 0 allowed, 2 mandatory before checkout, 3 default from the next configuration level
    private val config = Configuration(JSONObject("""{
        "actions": [{"id": 5, "value": "form", "rule": 0}],
        "task_configurations": [{"id": 7, "action_data": [
            {"id": 4, "value": "take_note", "rule": 2}, {"id": 3, "value": "take_picture", "rule": 0},
            {"id": 5, "value": "form", "rule": 3}, {"id": 6, "value": "take_scan", "rule": 3},
            {"id": 9, "value": "take_cash", "rule": 3}]}],
        "tag_configurations": [{"tag_id": 8, "action_data": [
            {"id": 5, "value": "form", "rule": 3}, {"id": 6, "value": "take_scan", "rule": 2}]}]}"""))

    private val provider = TaskActionsProvider(object : ConfigProvider {
        override fun getConfiguration() = config
    }, object : LocalUserProvider {
        override fun getUserCredentials() = null
        override fun getCurrentUser() = null
    })

    private fun task(actions: String = "[]") = Task(1, JSONObject("""{"status": 6, "task_type_id": 5,
        "task_configuration_id": 7, "tag_id": 8, "action_data": $actions,
        "way_points": [{"id": 11}, {"id": 12}]}"""))

    private fun ids(actions: Collection<TaskActionItem>) = actions.map { it.id }.sorted()

    @Test
    fun actionsApplyByWaypointTypeTaskTypeAndTipAndFallbackRulesResolveLevelByLevel() {
        // the task's own actions: way_point_type 2 is the first waypoint, 3 the last; a tip action
        // needs tips enabled; an action of another task type does not apply
        val withActions = task("""[{"id": 1, "value": "take_note", "way_point_type": 2},
            {"id": 2, "value": "take_picture", "way_point_type": 3}, {"id": 3, "value": "take_tip"},
            {"id": 4, "value": "form", "task_type_id": 9}, {"id": 5, "value": "form", "task_type_id": 5}]""")
        assertEquals(listOf(1L, 5L), ids(provider.getAllActionsWithUpdatedRules(withActions.wayPoints[0], withActions)))
        assertEquals(listOf(2L, 5L), ids(provider.getAllActionsWithUpdatedRules(withActions.wayPoints[1], withActions)))

        // without own actions the task configuration's are used; a fallback rule is kept when the
        // next level has the action, and stays mandatory only when the last level found is not "allowed"
        val plain = task()
        assertEquals(listOf(3L, 4L, 5L, 6L), ids(provider.getAllActionsWithUpdatedRules(plain.wayPoints[0], plain)))
        val taskConfigActions = config.taskActionsConfig[7]!!.taskActionList
        assertEquals(listOf(4L, 6L), ids(provider.getRulesByTaskActionList(taskConfigActions, config, plain,
            TaskActionsProvider.TASK_CONFIGURATION_LEVEL)!!))
    }
}
