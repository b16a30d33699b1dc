/*
 * Carries the outcome of creating a conversation: the conversation, a creation state and an
 * optional error. The secondary constructors cover a created conversation, an in-progress or other
 * bare state, and a failure with an error.
 */
package evlaria.chat.result_receivers

import evlaria.chat.models.ChatConversation
import evlaria.util.annotations.Mockable

@Mockable
data class ConversationResult(val conversation: ChatConversation?, val state: CreateConversationState, val error: Error? = null)
{
    enum class CreateConversationState { CREATING, CREATED, FAILED_TO_CREATE }

    enum class Error
    {
        SERVER_ERROR
    }

    /**
     * True only when a conversation is present, whatever the state says.
     */
    val success: Boolean get() = conversation != null

    constructor(conversation: ChatConversation) : this(conversation, CreateConversationState.CREATED)
    constructor(state: CreateConversationState) : this(null, state)
    constructor(error: Error) : this(null, CreateConversationState.FAILED_TO_CREATE, error)
}
