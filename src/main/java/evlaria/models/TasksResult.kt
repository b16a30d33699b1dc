/*
 * Builds a list of tasks from a JSON array, parsing each entry in the constructor.
 */
package evlaria.models

import evlaria.connection.TaskResponseParser
import evlaria.models.tasks.Task

import org.json.JSONArray

class TasksResult(jsonArray: JSONArray) {

    lateinit var tasks: List<Task>

    init {
        parseTasks( jsonArray )
    }

    fun parseTasks(jsonArray: JSONArray) {
        val len = jsonArray.length()
        val array = ArrayList<Task>(len)

        for(i in 0 until len) {
            val task = TaskResponseParser.getTask(
                    jsonArray.optJSONObject(i) )
            // Entries the parser returns null for are skipped, so tasks may be shorter than the
            // array.
            if (task != null) {
                array.add(task)
            }
        }

        // Assigning the field here replaces any earlier list, including on a repeated call.
        this.tasks = array
    }
}
