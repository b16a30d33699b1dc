/*
 * Turns server JSON into Task objects. It accepts either a wrapper holding a "task" object or the
 * task object itself, and requires a long "id". Each Task is paired with the JSON it was built
 * from. Batch parsing keeps array order and drops entries that fail to parse or whose Task is not
 * valid.
 */
package evlaria.connection;

import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.models.tasks.PendingTasksData;
import evlaria.models.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskResponseParser {

    @Nullable
    public static Task getTask(@Nullable JSONObject taskJSONObject) {
        final Pair<Task, JSONObject> openTask = TaskResponseParser.parseTaskResponse(taskJSONObject);

        return openTask == null ? null : openTask.getFirst();
    }

    @Nullable
    public static Pair<Task, JSONObject> parseTaskResponse(@Nullable JSONObject taskJsonWrapper) {
        if (taskJsonWrapper == null) {
            return null;
        }

        // Falls back to the wrapper itself when there is no "task" object.
        JSONObject taskJSONObject = taskJsonWrapper.optJSONObject("task");

        if (taskJSONObject == null) {
            taskJSONObject = taskJsonWrapper;
        }

        try {
            // getLong throws when "id" is missing or not numeric; that failure is logged as
            // non-fatal and the method returns null.
            Task mTask = new Task(taskJSONObject.getLong("id"), taskJSONObject);

            return new Pair<>(mTask, taskJSONObject);
        } catch (JSONException e) {
        	BringgLog.nonFatal("task creation", "can't parse task from json, json=" + taskJsonWrapper, e);
        }

        return null;
    }

	
	public PendingTasksData parsePendingTasksDataResponse(@Nullable JSONObject jsonObject) {
		PendingTasksData pendingTasksData = null;
		if (jsonObject != null) {
			// optInt yields 0 for missing keys, so an empty object gives all-zero counts; only
			// null input gives null.
			pendingTasksData = new PendingTasksData(jsonObject.optInt("preparing_tasks_count"),
					jsonObject.optInt("ready_tasks_count"), jsonObject.optInt("drivers_in_store"));
		}
		
		return pendingTasksData;
	}
	
	@Nullable
	public Map<Task, JSONObject> parseTasksResponse(@Nullable JSONArray jsonArray) {
		if (jsonArray == null) {
			return null;
		}
		
		Map<Task, JSONObject> tasksToRawJsonMapping = new LinkedHashMap<>();
		for (int i = 0; i < jsonArray.length(); i++) {

			try {
				// getJSONObject throws for non-object elements; the exception is caught per
				// element so the loop continues.
				Pair<Task, JSONObject> tasksAndRawJson = parseTaskResponse(jsonArray.getJSONObject(i));

				if (tasksAndRawJson != null && tasksAndRawJson.getFirst().isValid()) {
					tasksToRawJsonMapping.put(tasksAndRawJson.getFirst(), tasksAndRawJson.getSecond());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		return tasksToRawJsonMapping;
	}
	
	
}
