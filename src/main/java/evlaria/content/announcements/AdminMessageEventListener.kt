/*
 * Entry point for incoming admin messages, with a single replaceable listener for new-message
 * notices.
 */
package evlaria.content.announcements

interface AdminMessageEventListener {
    fun onNewMessage(messageId: Long, author: String, message: String, time: Long)
    fun setOnNewMessageListener(listener: OnNewAdminMessageListener?)
}
