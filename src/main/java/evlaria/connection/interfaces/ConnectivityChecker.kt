package evlaria.connection.interfaces

import androidx.annotation.WorkerThread

/**
 * Implementations block the caller, so hasActiveConnection must run off the main thread.
 */
interface ConnectivityChecker {

    /**
     * Checks if there is an active network connection.
     *
     * **IMPORTANT** this method will run synchronously.
     *
     * */
    @WorkerThread
    fun hasActiveConnection(): Boolean

}
