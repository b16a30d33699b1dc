package evlaria.chat.managers.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.chat.enums.error.DataAccessRequestError
import evlaria.chat.interfaces.ChatMessageProvider
import evlaria.chat.models.ChatMessage
import evlaria.chat.result_receivers.MessagesResultReceiver
import evlaria.logging.BringgLog
import evlaria.util.SortDirection
import java.util.Collections
import java.util.Date

/**
 * Holds one conversation's messages, deduplicated by id, and reports read progress to the
 * listener.
 */
internal class ConversationMessageData(
        private val conversationId: Long,
        private var firstMessageDate: Date?,
        private var lastReadTimestamp: Date?,
        private val onMessageReadListener: OnMessageReadListener,
        private val messageProvider: ChatMessageProvider
) : MessagesResultReceiver
{
    private val mutableMessages = MutableLiveData<List<ChatMessage>>(emptyList())
    val messages: LiveData<List<ChatMessage>> = mutableMessages

    // Keyed by message id, so a re-delivered message replaces its earlier copy instead of
    // duplicating it.
    private val messagesById = mutableMapOf<String, ChatMessage>()

    private var oldestMessageDate: Date? = null

    fun loadMore()
    {
        // No request is made once oldestMessageDate is on or before firstMessageDate; if either is
        // null, loading proceeds.
        if (firstMessageDate!= null && oldestMessageDate!= null && (oldestMessageDate!!.before(firstMessageDate) || firstMessageDate == oldestMessageDate)) return

        // With nothing loaded yet, asks for messages before the current time.
        val before = oldestMessageDate ?: Date()
        // Results come back asynchronously through onResult or onError on this object.
        messageProvider.getMessagesBefore(conversationId, before, this)
    }

    fun upsert(messageList: List<ChatMessage>)
    {
        // Returning early also keeps messages[lastIndex] below from running on an empty list.
        if (messageList.isEmpty()) return

        messageList.forEach { message -> messagesById[message.id] = message }

        val messages = ChatMessage.sortMessages(messagesById.values, SortDirection.ASCENDING)

        // The newest message drives read marking; the oldest one, where the next page starts, the
        // date bookkeeping.
        val lastMessage = messages[messages.lastIndex]

        val lastMessageDate = lastMessage.date

        val firstLoadedDate = messages[0].date

        if (oldestMessageDate != null)
        {
            // oldestMessageDate only ever moves earlier.
            if (oldestMessageDate!!.after(firstLoadedDate))
                oldestMessageDate = firstLoadedDate
        }
        else
            oldestMessageDate = firstLoadedDate

        // if there are observers, marks the messages up to the last message date as read
        if (mutableMessages.hasActiveObservers())
            // The read timestamp only advances, and the listener fires only when it moves forward.
            if (lastReadTimestamp != null)
            {
                if (lastReadTimestamp!!.before(lastMessageDate))
                {
                    lastReadTimestamp = lastMessageDate
                    onMessageReadListener.onMessageRead(lastMessage.conversationId, lastMessageDate)
                }
            }
            else
            {
                lastReadTimestamp = lastMessageDate
                onMessageReadListener.onMessageRead(lastMessage.conversationId, lastMessageDate)
            }

        // postValue may coalesce quick updates, so observers can see only the latest list.
        mutableMessages.postValue(Collections.unmodifiableList(messages))
    }

    // firstMessageDate is kept, so the loadMore cutoff survives a clear.
    fun clear()
    {
        messagesById.clear()
        mutableMessages.postValue(emptyList())
        oldestMessageDate = null
        lastReadTimestamp = null
    }

    // The returned page joins the messages; an empty page means nothing older is left, so the
    // oldest loaded message is the first one.
    override fun onResult(data: Collection<ChatMessage>)
    {
        BringgLog.info("chatData", "get conversation [$conversationId messages returned ${data.size} messages")
        upsert(data.toList())
        if (data.isEmpty())
            firstMessageDate = oldestMessageDate
    }

    override fun onError(error: DataAccessRequestError)
    {
        BringgLog.error("chatData", "get conversation [$conversationId messages returned error=$error")
    }
}
