/*
 * Exposes all messages and unread messages as observable lists, plus read-marking and deletion by
 * id.
 */
package evlaria.content.announcements

import androidx.lifecycle.LiveData

/**
 * Queries and manages admin messages.
 *
 */

interface AdminMessageRepository {
    val messages: LiveData<Collection<Message>>
    /**
     * Derived from the full list, so it changes whenever messages does.
     */
    val unreadMessages: LiveData<Collection<Message>>
    fun hasUnreadItems(): Boolean
    fun markRead(messageId: Long)
    fun delete(messageId: Long)
}
