package evlaria.content.announcements

/**
 * A message the merchant's admin sent to the driver. [time] is the localized send time. Unread
 * until [markRead], which stamps the read time; messages sort newest (highest id) first.
 */
class AdminMessage(
    private val id: Long,
    private val message: String,
    private val time: String,
    private val author: String
) : Message, Comparable<AdminMessage> {

    private var readAtTimestamp: Long = 0

    override fun getId(): Long = id
    override fun getMessage(): String = message
    override fun getTime(): String = time
    override fun getAuthor(): String = author
    override fun getReadAtTimestamp(): Long = readAtTimestamp
    override fun wasRead(): Boolean = readAtTimestamp > 0

    fun markRead() {
        readAtTimestamp = System.currentTimeMillis()
    }

    override fun compareTo(other: AdminMessage): Int = other.id.compareTo(id)

    override fun toString(): String =
        "AdminMessage(id=$id, time=$time, author=$author, read=${wasRead()}, message=$message)"
}
