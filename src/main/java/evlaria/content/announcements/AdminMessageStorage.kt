/*
 * Keeps admin messages in an in-memory map keyed by id, mirrors changes to MessageStorage on the
 * disk executor, and publishes sorted snapshots through LiveData. init loads stored messages into
 * the map in the background. onNewMessage, markRead and delete change the map, queue a disk write,
 * then post a new snapshot. The unread view is mapped from the full list, so each post updates
 * both. The map lock is held only around map access, never around disk work, posting or listener
 * calls.
 */
package evlaria.content.announcements

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import evlaria.SDKExecutors
import evlaria.logging.BringgLog
import evlaria.storage.db.MessageStorage
import evlaria.util.TimeUtil
import evlaria.util.ext.isNullOrEmpty
import java.util.TreeMap

class AdminMessageStorage(internal val messageStorage: MessageStorage,
                          private val executors: SDKExecutors) : AdminMessageRepository, AdminMessageEventListener {

    private val logTag: String = "AdminMessageStorage"
    /**
     * Guarded by synchronizing on itself; every read and write in this class takes that lock.
     */
    private val messageMap: TreeMap<Long, AdminMessage> = TreeMap()
    private val mutableMessages = MutableLiveData<Collection<Message>>(emptyList())
    override val messages: LiveData<Collection<Message>> = mutableMessages
    /**
     * Recomputed from each value posted to mutableMessages, so it needs no separate notify.
     */
    override val unreadMessages: LiveData<Collection<Message>> =
            mutableMessages.map { UnreadMessagesFilter.unreadFilter.apply(it) }
    private var onNewMessageListener: OnNewAdminMessageListener? = null

    fun init() {
        executors.disk().execute {
            val storedMessages = messageStorage.messages
            // Ids already present are kept over the stored copy, for example one added by
            // onNewMessage before the load finished.
            synchronized(messageMap) {
                storedMessages.forEach { message ->
                    if (!messageMap.containsKey(message.getId())) {
                        messageMap[message.getId()] = message
                    }
                }
            }
            notifyMessagesChanged()
        }
    }

    override fun delete(messageId: Long) {
        // Only an id that was present triggers the disk delete and a notify; an unknown id does
        // nothing.
        val value = synchronized(messageMap) { messageMap.remove(messageId) }
        if (value != null) {
            executors.disk().execute { messageStorage.removeMessageById(messageId) }

            notifyMessagesChanged()
        }
    }

    override fun hasUnreadItems(): Boolean {
        synchronized(messageMap) {
            for (o in messageMap.values) {
                if (!o.wasRead()) {
                    return true
                }
            }
        }
        return false
    }

    override fun markRead(messageId: Long) {
        val message = synchronized(messageMap) { messageMap[messageId] }
        // Unknown or already-read messages return without a disk write or notify, so repeated
        // calls have no effect.
        if (message != null && !message.wasRead()) {
            message.markRead()
            // Rewrites the whole message through addMessage so the stored copy gets the new read
            // state.
            executors.disk().execute(PersistMessageTask(message, this))
            notifyMessagesChanged()
        }
    }

    override fun onNewMessage(messageId: Long, author: String, message: String, time: Long) {
        val localeTime: String

        if (TextUtils.isEmpty(message)) {
            BringgLog.error(logTag, "message is empty")
            return
        } else {
            localeTime = TimeUtil.getLocalizedDateAndTimeFormat(time)
            // A time that formats to null or empty drops the message.
            if (localeTime.isNullOrEmpty()) {
                BringgLog.error(logTag, "time is empty, time=" + time)
                return
            }
        }

        val newMessage = AdminMessage(messageId, message, localeTime, author)
        // An id of -1 is logged and the message is neither stored, persisted nor announced.
        if (messageId == -1L) {
            BringgLog.error(logTag, "invalid announcement message id, message=$newMessage")
        } else {
            val existingMessage: AdminMessage? = synchronized(messageMap) { messageMap[messageId] }
            // A repeat with the same id, text and formatted time is ignored. If the text or time
            // differs, the new message replaces the stored one under the same id.
            if (existingMessage != null &&
                    existingMessage.getMessage() == message &&
                    existingMessage.getTime() == newMessage.getTime()) {
                BringgLog.warn(logTag, "announcement already exist, message=$newMessage")
                return
            }

            synchronized(messageMap) { messageMap[newMessage.getId()] = newMessage }
            executors.disk().execute { messageStorage.addMessage(newMessage) }
            notifyMessagesChanged()
            // Called after the snapshot is posted, outside the lock; nothing happens if no
            // listener is set.
            onNewMessageListener?.onNewMessage(newMessage)
        }
    }

    override fun setOnNewMessageListener(listener: OnNewAdminMessageListener?) {
        onNewMessageListener = listener
    }

    internal fun notifyMessagesChanged() {
        // postValue allows calls from the disk thread. The snapshot is a new list copied under the
        // lock and sorted by AdminMessage's natural order.
        mutableMessages.postValue(synchronized(messageMap) { messageMap.values.sorted() })
    }
}
