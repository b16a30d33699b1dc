package evlaria.chat.interfaces;

import androidx.annotation.WorkerThread;

/**
 * Wipes all stored chat data, unlike the per-type deletes on the other storage interfaces.
 */
public interface ChatDataStorage {

    /**
     * This method will remove all the data stored on the storage.
     */
    @WorkerThread
    void clearAllData();
}
