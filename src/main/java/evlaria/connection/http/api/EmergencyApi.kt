package evlaria.connection.http.api

import androidx.annotation.WorkerThread
import evlaria.connection.http.models.RapidSOSParams

interface EmergencyApi {

    /**
     * Send the given [params] to RapidSOS.
     *
     * The caller must expect a blocking call.
     *
     * @param params The relevant API parameters
     * @return Whether the server request was successful or not
     */
    @WorkerThread
    fun rapidSOS(params: RapidSOSParams?): Boolean
}
