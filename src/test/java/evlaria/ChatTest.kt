/*
 * Exercises the SDK's chat service and its local chat database against the local ApiServer after
 * an email sign-in. Each test fetches or creates data through ChatHttpService, checks what the
 * server returned, then stores it through ChatDbHelper and reads it back. Setup clears the
 * database before each test, so conversations, messages and users stored by one test never reach
 * the next, and teardown signs out. Paged loading is checked through ConversationMessageData,
 * whose background loads are waited for with idleUntil on the main looper.
 */
package evlaria

import com.google.gson.JsonParser
import evlaria.SdkHost.idleUntil
import evlaria.SdkHost.server
import evlaria.chat.database.ChatDbHelper
import evlaria.chat.enums.ChatMessageState
import evlaria.chat.enums.ConversationType
import evlaria.chat.enums.error.DataAccessRequestError
import evlaria.chat.managers.messages.ConversationMessageData
import evlaria.chat.models.ChatMessage
import evlaria.chat.models.LocalChatMessagePayload
import evlaria.chat.network.api.ChatHttpService
import evlaria.chat.result_receivers.MessagesResultReceiver
import evlaria.driver.infrastructure.DriverSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.UUID

/** The chat's jobs against the stand-in, with the chat parts of the SDK's hub, as Dana (chat enabled for her merchant). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var sdk: DriverSdk
    private lateinit var chat: ChatHttpService
    private lateinit var db: ChatDbHelper

    @Before
    fun start() {
        sdk = SdkHost.startSdk()
        SdkHost.signIn(sdk, "dana@example.com", "dana-pass-1")
        // The service comes from the client that DriverSdkProvider keeps after sign-in; the !!
        // makes setup fail at once if it is missing.
        chat = DriverSdkProvider.sdkClient!!.getChatService()!!
        db = DriverSdkProvider.sdkClient!!.getChatStorage()
        // Cleared on each start because the storage outlives the test instance, and the lists and
        // counts asserted below assume an empty database.
        db.clearAllData()
    }

    @After
    fun stop() = SdkHost.signOut(sdk)

    /**
     * Parses with the service's own dateFormat, so expected dates compare equal to the dates the
     * service builds from server timestamps.
     */
    private fun at(time: String): Date = chat.dateFormat.parse(time)!!

    @Test
    fun conversationsArePagedUntilAnEmptyPageAndKept() {
        val page = chat.fetchConversations(1)!!
        // Page 1 lists conversations 1 and 2 first and leaves out 3, which the failure test below
        // cannot fetch; page 2 is empty, which is where paging stops.
        assertEquals(listOf(1L, 2L), page.map { it.id }.take(2))
        assertTrue(page.none { it.id == 3L })
        assertEquals(1, page.first().unreadCount)
        assertTrue(chat.fetchConversations(2)!!.isEmpty())

        db.storeConversations(page)
        assertEquals(at("2024-05-01T09:05:00.000Z"), db.getConversation(1)!!.lastMessageRead)
        assertEquals(listOf(101L, 105L), db.getTaskConversation(1003)!!.userIds)
        db.storeMessages(chat.fetchAllMessages(1)!!)
        // The unread map is keyed by the stored conversation, so the lookup needs
        // getConversation(1) to return an equal object; only m-3 is expected, so m-2 lies at or
        // before the 09:05 read position.
        assertEquals(listOf("m-3"), db.getUnreadMessages()[db.getConversation(1)]!!.map { it.id })
        // Moving the read position to 09:10 covers m-3, so the count drops to 0 in both the
        // returned conversation and the stored one.
        assertEquals(0, db.updateLastMessageRead(1, at("2024-05-01T09:10:00.000Z"))!!.unreadCount)
        assertEquals(0, db.getConversation(1)!!.unreadCount)
    }

    @Test
    fun aConversationTaskAndDispatcherConversations() {
        assertEquals("Team 7 dispatchers", chat.fetchConversation(1)!!.title)

        val task = chat.createTaskConversation(1001)!!
        assertEquals(ConversationType.TASK, task.type)
        assertEquals(listOf(1001L, 101L, 105L), listOf(task.taskId) + task.userIds)
        // A second create for task 1001 returns the same id, so the server reuses the task's
        // conversation rather than making another.
        assertEquals(task.id, chat.createTaskConversation(1001)!!.id)
        // The dispatcher conversation of team 7 is conversation 1, the one titled above.
        assertEquals(1L, chat.createDispatcherConversation(7)!!.id)
        assertEquals(ConversationType.DRIVER_AND_TEAM_DISPATCHERS, chat.createDispatcherConversation(7)!!.type)

        db.storeConversations(listOf(task))
        assertEquals(task.id, db.getTaskConversation(1001)!!.id)
    }

    @Test
    fun messagesBeforeAndAfterADateAreKept() {
        val before = chat.fetchMessagesBefore(1, at("2024-05-01T09:10:00.000Z"))!!
        assertEquals(listOf("m-1", "m-2"), before.map { it.id })
        val after = chat.fetchMessagesAfter(1, at("2024-05-01T09:00:00.000Z"))!!
        // The before query at 09:10 and the after query at 09:00 both return m-2.
        assertEquals(listOf("m-2", "m-3"), after.map { it.id })

        // m-2 is stored twice, yet the read below lists it once, so storing a message with an
        // existing id does not add a row.
        db.storeMessages(before + after)
        assertEquals(listOf("m-1", "m-2"), db.getMessagesBefore(1, at("2024-05-01T09:10:00.000Z")).map { it.id })
        assertEquals("Gate B today", db.getMessage("m-3")!!.payload.text)
        // Messages fetched from the server are not counted as unsent.
        assertTrue(db.getUnSentMessages().isEmpty())
    }

    @Test
    fun aSentMessageComesBackSyncedWithTheServersTime() {
        val message = ChatMessage(UUID.randomUUID().toString(), 2, 101, LocalChatMessagePayload("At the door"), Date(), null,
            ChatMessageState.CREATED_LOCALLY)
        db.storeMessages(listOf(message))
        // Stored in state CREATED_LOCALLY, the new message is the only unsent one.
        assertEquals(listOf(message.id), db.getUnSentMessages().map { it.id })

        // The server answers with one message in state SYNCED_TO_SERVER whose date is the
        // server_timestamp it recorded, not the device's Date().
        val sent = chat.sendMessages(listOf(message))!!.single()
        assertEquals(ChatMessageState.SYNCED_TO_SERVER, sent.state)
        // The last message the server keeps for conversation 2 is the one just sent, under the id
        // made on the device.
        val kept = server.chat().messages(2, null, null, 0).last()
        assertEquals(listOf(message.id, "At the door"), listOf(kept["id"].asString, kept["payload"].asJsonObject["text"].asString))
        assertEquals(at(kept["server_timestamp"].asString), sent.date)
        // The synced copy replaces the local one under the same id, so nothing is left unsent.
        db.storeMessages(listOf(sent))
        assertTrue(db.getUnSentMessages().isEmpty())
    }

    @Test
    fun chatUsersAreFetchedAndKept() {
        // Three ids are asked for, but user 999 yields nothing; the other two come back in request
        // order.
        val users = chat.fetchUsers(listOf(101L, 105L, 999L))!!
        assertEquals(listOf("Dana Driver", "Ada Dispatcher"), users.map { it.displayName })
        assertTrue(users.all { it.isUpToDate })
        db.storeUsers(users)
        // Compared as sets because the order in which the storage returns users is not asserted.
        assertEquals(users.toSet(), db.getAllUsers().toSet())
    }

    @Test
    fun conversationMessageDataPagesBackAndReportsTheReadPosition() {
        val id = chat.createTaskConversation(1002)!!.id
        // 55 messages one minute apart, p-0 at 10:00 through p-54 at 10:54, by author 105, put
        // into the server directly without the SDK.
        for (minute in 0 until 55) server.chat().putMessage(JsonParser.parseString(
            """{"id": "p-$minute", "chat_conversation_id": $id, "author_id": 105, "payload": {"text": "$minute"},
               "server_timestamp": "2024-05-02T10:${"%02d".format(minute)}:00.000Z"}""").asJsonObject)
        val conversation = chat.fetchConversation(id)!!
        val data = ConversationMessageData(id, conversation.firstMessageDate, conversation.lastMessageRead, chat, chat)
        // The observer keeps the LiveData active for the whole test, as a screen showing it would.
        data.messages.observeForever { }

        data.loadMore()
        idleUntil { data.messages.value!!.size == 50 }
        // The first load brings the newest 50 of 55, leaving p-0 to p-4 out, so the oldest loaded
        // is p-5.
        assertEquals("p-5", data.messages.value!!.first().id)
        idleUntil { server.chat().lastRead(id, 101) != null }
        // Loading also reports the read position of user 101 to the server: the time of the newest
        // message, p-54 at 10:54.
        assertEquals("2024-05-02T10:54:00.000Z", server.chat().lastRead(id, 101))

        data.loadMore()
        idleUntil { data.messages.value!!.size == 55 }
        // The second load brings the remaining five, and the list stays ordered oldest first, p-0
        // through p-54.
        assertEquals((0 until 55).map { "p-$it" }, data.messages.value!!.map { it.id })
        val requests = server.requestCount
        data.loadMore()
        // With the first message reached, another loadMore sends no request, so the server's
        // request count stays the same.
        assertEquals(requests, server.requestCount)
    }

    @Test
    fun anotherDriversConversationAndASignedOutCallFail() {
        // Conversation 3 and task 1005 are out of reach for this driver, and both calls return
        // null rather than throwing.
        assertNull(chat.fetchConversation(3))
        assertNull(chat.createTaskConversation(1005))
        val errors = mutableListOf<DataAccessRequestError>()
        // The callback form reports failure through onError, after the request has run, so the
        // test waits for the error to arrive.
        chat.getMessagesBefore(3, Date(), object : MessagesResultReceiver {
            override fun onResult(data: Collection<ChatMessage>) = Unit
            override fun onError(error: DataAccessRequestError) {
                errors += error
            }
        })
        idleUntil { errors.isNotEmpty() }
        assertEquals(listOf(DataAccessRequestError.ERROR_FETCHING_MESSAGES), errors)

        SdkHost.signOut(sdk)
        // After sign-out the same service instance returns null for a list call; teardown's
        // signOut then finds nothing left to end.
        assertNull(chat.fetchConversations(1))
    }
}
