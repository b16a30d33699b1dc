/*
 * Runnable that saves one message through the storage's MessageStorage; markRead queues it on the
 * disk executor.
 */
package evlaria.content.announcements

class PersistMessageTask(private val message: AdminMessage,
                         private val storage: AdminMessageStorage) : Runnable {
    override fun run() {
        storage.messageStorage.addMessage(message)
    }
}
