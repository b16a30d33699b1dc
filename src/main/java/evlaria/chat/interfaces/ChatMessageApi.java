package evlaria.chat.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.chat.models.ChatMessage;

import java.util.Collection;
import java.util.Date;

/**
 * Messages on the server. Every call blocks and gives null on failure; before and after return one
 * page of messages on that side of the date.
 */
public interface ChatMessageApi {

    @Nullable
    @WorkerThread
    Collection<ChatMessage> fetchAllMessages(long conversationId);

    @Nullable
    @WorkerThread
    Collection<ChatMessage> fetchMessagesBefore(long conversationId, @NonNull Date date);

    @Nullable
    @WorkerThread
    Collection<ChatMessage> fetchMessagesAfter(long conversationId, @NonNull Date date);

    /**
     * @return the messages as the server stored them
     */
    @Nullable
    @WorkerThread
    Collection<ChatMessage> sendMessages(@NonNull Collection<? extends ChatMessage> messages);
}
