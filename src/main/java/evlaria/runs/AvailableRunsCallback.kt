/*
 * Callback that receives either the available runs or a failure code and message.
 */
package evlaria.runs

import evlaria.models.runs.Run

interface AvailableRunsCallback {
    fun onAvailableRunsSuccess(runs: List<Run>)
    fun onAvailableRunsFailure(responseCode: Int, message: String)
}
