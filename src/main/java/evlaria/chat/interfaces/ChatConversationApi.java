package evlaria.chat.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.chat.models.ChatConversation;

import java.util.Collection;
import java.util.Date;

/**
 * Conversations on the server. The fetch and create calls block and give null on failure.
 */
public interface ChatConversationApi {

    @Nullable
    @WorkerThread
    Collection<ChatConversation> fetchConversations(int page);

    @Nullable
    @WorkerThread
    ChatConversation fetchConversation(long conversationId);

    @Nullable
    @WorkerThread
    ChatConversation createTaskConversation(long taskId);

    @Nullable
    @WorkerThread
    ChatConversation createDispatcherConversation(long teamId);

    /**
     * Tells the server the conversation was read up to lastMessageRead; does not wait for it.
     */
    void onMessageRead(long conversationId, @NonNull Date lastMessageRead);
}
