/*
 * Callback receiving a conversation id and its read-up-to timestamp.
 */
package evlaria.chat.managers.messages

import java.util.Date

interface OnMessageReadListener
{
    fun onMessageRead(conversationId: Long, timestamp: Date)
}
