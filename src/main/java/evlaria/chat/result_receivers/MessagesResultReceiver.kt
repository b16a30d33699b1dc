package evlaria.chat.result_receivers

import evlaria.chat.enums.error.DataAccessRequestError
import evlaria.chat.models.ChatMessage

/**
 * Gets the messages a request loaded, or why it failed.
 */
interface MessagesResultReceiver {
    fun onResult(data: Collection<ChatMessage>)

    fun onError(error: DataAccessRequestError)
}
