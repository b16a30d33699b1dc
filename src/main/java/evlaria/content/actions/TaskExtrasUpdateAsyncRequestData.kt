/*
 * Task request carrying a JSON object of extras to update.
 */
package evlaria.content.actions

import org.json.JSONObject

class TaskExtrasUpdateAsyncRequestData(taskId: Long, val extras:JSONObject): TaskActionAsyncRequestData(taskId)
