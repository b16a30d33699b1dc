/*
 * Read-only view of an admin message, including whether and when it was read.
 */
package evlaria.content.announcements

interface Message {
    fun getId(): Long
    fun getMessage(): String
    fun getTime(): String
    fun getAuthor(): String
    fun getReadAtTimestamp(): Long
    fun wasRead(): Boolean
}
