/*
 * Function that keeps only unread messages and returns them as an unmodifiable list. The companion
 * holds one shared instance, which is used to derive the unread view.
 */
package evlaria.content.announcements

import androidx.arch.core.util.Function
import java.util.Collections

class UnreadMessagesFilter : Function<Collection<Message>, Collection<Message>> {
    companion object {
        val unreadFilter = UnreadMessagesFilter()
    }

    override fun apply(input: Collection<Message>): Collection<Message> {
        // Input order is preserved, and an empty input gives an empty list.
        return Collections.unmodifiableList(input.filter { !it.wasRead() })
    }
}
