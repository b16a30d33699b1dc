package evlaria.content.announcements

/**
 * Notified with each admin message that onNewMessage newly stores.
 */
interface OnNewAdminMessageListener {
    fun onNewMessage(message: Message)
}
