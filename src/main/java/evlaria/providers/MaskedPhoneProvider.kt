package evlaria.providers

import androidx.annotation.WorkerThread

interface MaskedPhoneProvider {
    /**
        If the sdk client uses their own masking service then please override this method.
     */
    @WorkerThread
    fun getMaskedPhoneNumber(taskId: Long, waypointId: Long): String?
}
