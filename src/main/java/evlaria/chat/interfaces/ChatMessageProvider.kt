package evlaria.chat.interfaces

import evlaria.chat.result_receivers.MessagesResultReceiver
import java.util.Date

/**
 * Loads a page of a conversation's messages older than [before]; the result comes to [receiver].
 */
interface ChatMessageProvider {
    fun getMessagesBefore(conversationId: Long, before: Date, receiver: MessagesResultReceiver)
}
