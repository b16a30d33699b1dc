package evlaria.models.parsers

import evlaria.models.DoneQuestion
import org.json.JSONObject

/**
 * Reads the questions already answered on a waypoint from the waypoint JSON's "answers" array,
 * each entry {"question_id", "task_inventory_id"?, "way_point_id"?}.
 */
object DoneQuestionParser {

    /**
     * Entries without a question id are skipped. An entry without a waypoint id takes the
     * waypoint's own "id", and a missing or 0 task_inventory_id leaves it a waypoint question.
     */
    fun parse(wayPointJson: JSONObject): List<DoneQuestion> {
        val answers = wayPointJson.optJSONArray("answers") ?: return emptyList()
        val wayPointId = wayPointJson.optLong("id")
        return (0 until answers.length()).mapNotNull { i ->
            val answer = answers.optJSONObject(i) ?: return@mapNotNull null
            val questionId = answer.optLong("question_id")
            if (questionId == 0L) return@mapNotNull null
            val taskInventoryId = answer.optLong("task_inventory_id")
            DoneQuestion(
                questionId,
                if (taskInventoryId != 0L) taskInventoryId else null,
                answer.optLong("way_point_id", 0L).takeIf { it != 0L } ?: wayPointId
            )
        }
    }
}
