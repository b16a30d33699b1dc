/*
 * Fetches runs and assigns them over HTTP, turning the JSON into Run objects. A lookup by id
 * merges the returned runs list with an optional started run, and both lookups sort by external
 * id, then title. The available-runs callback runs on the caller's thread. Assignment results are
 * posted to the main thread through the injected executors.
 */
package evlaria.connection.http.api

import com.google.android.gms.common.util.VisibleForTesting
import evlaria.ErrorCallback
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.content.ResultCallback
import evlaria.controllers.LastLocationProvider
import evlaria.driver.model.result.AcceptRunResult
import evlaria.models.ResponseData
import evlaria.models.runs.Run
import evlaria.runs.AvailableRunsCallback
import evlaria.util.Executors
import evlaria.util.annotations.Mockable
import org.json.JSONArray
import org.json.JSONObject

@Mockable
open class RunApiManager(
    connection: HttpConnectionManager,
    lastLocationProvider: LastLocationProvider,
    errorCallback: ErrorCallback,
    private val executors: Executors
) : BaseApiManager(connection, lastLocationProvider, errorCallback), RunsApi {

    /**
     * Returns an empty list, not null, when the response or both fields are missing. For ids [5,
     * 7] the path is /runs/batch_get_with_open?run_ids[]=5&run_ids[]=7.
     */
    override fun getRunsById(runIds: Collection<Long>): Collection<Run> {
        val queryParams = buildQueryParams(runIds)
        val path = "$PATH_GET_WITH_OPEN_RUNS_BY_IDS$queryParams"

        val response = connection.sendAPIGetRequest(path, 0L)
        val runsJson = response?.jsonContent

        val runsJsonArray = runsJson?.optJSONArray(PARAM_NAME_RUNS)
        val runs = runsJsonArray?.let { parseRuns(it) }

        val startedRunJson = runsJson?.optJSONObject(PARAM_NAME_STARTED_RUN)
        val startedRun = startedRunJson?.let { Run(it) }

        return mutableListOf<Run>().apply {
            runs?.also(this::addAll)
            // The started run is added after the listed runs, but the sort reorders it among them.
            // A run that also appears in the array is kept twice.
            startedRun?.also(this::add)
        }.also { it.sortRuns() }
    }

    override fun getAvailableRuns(callback: AvailableRunsCallback) {
        val response = connection.sendAPIGetRequest(PATH_AVAILABLE_RUNS, 0L)
        val json = response?.jsonContent
        val runsJsonArray = json?.optJSONArray(PARAM_NAME_RUNS)

        when {
            // An empty or missing array counts as failure. The failure callback then gets the code
            // and message read from the same JSON, which may itself be null.
            runsJsonArray != null && runsJsonArray.length() != 0 -> {
                val availableRuns = parseRuns(runsJsonArray)
                availableRuns.sortRuns()

                callback.onAvailableRunsSuccess(availableRuns)
            }
            else -> {
                val errorCode = getResultCode(json)
                val errorMessage: String = getErrorMessage(json)

                callback.onAvailableRunsFailure(errorCode, errorMessage)
            }
        }
    }

    override fun chooseRun(id: Long, callback: ResultCallback<AcceptRunResult?>) {
        val path = "$PATH_RUNS$id$ASSIGN"
        val response = connection.sendAPIPutRequest(path, null, 0L)

        val responseData = ResponseData(response, path, null)
        // No callback is passed here, so the outcome reaches the caller only through the
        // ResultCallback below.
        val json: JSONObject? = handleGeneralResponse(responseData, null)
        if (json != null) {
            executors.mainThread().execute { callback.onResult(AcceptRunResult()) }
            return
        }

        var resultCode = getResultCode(json)
        var errorMessage = getErrorMessage(json)
        // Generic error without a message: fall back to the raw response content
        if (resultCode == -1 && errorMessage.isNullOrBlank()) {
            val responseJson = response?.jsonContent
            resultCode = getResultCode(responseJson)
            errorMessage = getErrorMessage(responseJson)
        }
        executors.mainThread().execute {
            // A code with no matching AcceptRunResult.Error gives a null error value, but the
            // message is still passed on.
            val errorValue = AcceptRunResult.Error.values().find { it.errorCode == resultCode }
            callback.onResult(AcceptRunResult(errorValue, errorMessage))
        }
    }

    /**
     * Entries that are not JSON objects are skipped, so the list can be shorter than the array.
     * Order follows the array.
     */
    fun parseRuns(runsJsonArray: JSONArray): ArrayList<Run> {
        val runs = ArrayList<Run>()

        for (i in 0 until runsJsonArray.length()) {
            val runJson = runsJsonArray.optJSONObject(i)
            runJson?.run {
                runs.add(Run(this))
            }
        }

        return runs
    }

    companion object {
        const val PATH_RUNS = "/runs/"
        const val PATH_AVAILABLE_RUNS = "${PATH_RUNS}unassigned"
        const val PATH_GET_WITH_OPEN_RUNS_BY_IDS = "${PATH_RUNS}batch_get_with_open"
        const val ASSIGN = "/assign"

        const val PARAM_NAME_RUNS = "runs"
        const val PARAM_NAME_STARTED_RUN = "started_run"

        @VisibleForTesting
        @Suppress("SameParameterValue")
        fun buildQueryParams(runIds: Collection<Long>): String = StringBuilder("?").run {
            runIds.forEach { runId -> append("run_ids[]=$runId&") }
            dropLast(1).toString()
        }
    }
}
