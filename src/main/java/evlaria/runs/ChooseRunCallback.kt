/*
 * Callback told whether choosing a run succeeded or failed with a code and message.
 */
package evlaria.runs

interface ChooseRunCallback {
    fun onChooseRunSuccess()
    fun onChooseRunFailure(responseCode: Int, message: String)
}
